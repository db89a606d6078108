package com.example.music_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.music_play.Host;
import com.example.music_play.application.MusicApplication;
import com.example.music_play.entity.Music;
import com.example.music_play.entity.SongInfo;
import com.example.music_play.service.DownloadService;
import com.example.music_play.service.PlayMusicService;
import com.example.music_play.util.Consts;
import com.example.music_player.main.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced in the not-yet-loaded test by a second activity built there.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Starts the server, pauses frame callbacks, gives every song a 10 second length and binds
        // the play service before building the activity.
        activity = Host.launch().get();
    }

    @After
    public void tearDown() throws Exception {
        // Also joins the service's progress thread, so its posts cannot reach the next test.
        Host.stopService();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private Fragment fragment(int page) {
        // The tag follows FragmentPagerAdapter's naming, e.g. page 1 is "android:switcher:" +
        // pager id + ":1"; this returns null until the pager has created that page.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPaper + ":" + page);
    }

    private ListView list(int page) throws Exception {
        ListView[] list = new ListView[1];
        // Waits for the fragment, its list, an adapter and at least one laid-out row, so
        // getChildAt(row) works in play.
        Host.waitFor(() -> {
            Fragment fragment = fragment(page);
            list[0] = fragment == null ? null : fragment.getView().findViewById(R.id.listView);
            return list[0] != null && list[0].getAdapter() != null && list[0].getChildCount() > 0;
        });
        return list[0];
    }

    private static int resource(ImageView v) {
        // Robolectric records the resource a drawable came from, which tells a placeholder apart
        // from a downloaded bitmap.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private MediaPlayer player() {
        // Reads the service's private field named "player"; renaming the field breaks every test
        // using this.
        return ReflectionHelpers.getField(Host.service, "player");
    }

    private DataSource audio(String id, int bitrate) throws Exception {
        // e.g. song 1003 at 128 gives <server>/audio/1003/128.mp3.
        return DataSource.toDataSource(Host.startServer() + "/audio/" + id + "/" + bitrate + ".mp3");
    }

    private boolean playing(String id) throws Exception {
        // True when the player was given song id's 128 kbps URL; whether it is running is checked
        // separately.
        return audio(id, 128).equals(shadowOf(player()).getDataSource());
    }

    /** Taps the row and waits until the screen shows the song as started. */
    private Music play(ListView list, int row) throws Exception {
        // Position and id are both the row index.
        list.performItemClick(list.getChildAt(row), row, row);
        Music music = (Music) list.getItemAtPosition(row);
        // Waiting for both playback and the title means later assertions see the screen already
        // updated for this song.
        Host.waitFor(() -> player().isPlaying() && text(R.id.tv_title).equals(music.getTitle()));
        return music;
    }

    private void scrollToBottom(ListView list) {
        // The listener is the one the app set on the list, read from the private AbsListView field
        // by reflection.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // Reports the last five rows as visible out of count rows, then an idle state, as a scroll
        // that stops at the bottom would.
        scroll.onScroll(list, list.getCount() - 5, 5, list.getCount());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void startShowsTwoTabsThatTheRadioButtonsAndSwipesSwitch() {
        ViewPager pager = view(R.id.viewPaper);
        RadioButton rbNew = view(R.id.radioNew);
        // One page each for the new and hot lists.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(rbNew.isChecked());
        // The hot radio button moves the pager, and moving the pager back checks the new radio
        // button again.
        view(R.id.radioHot).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertTrue(rbNew.isChecked());
    }

    @Test
    public void bothListsShowTheFirstTwentySongsWithTitleSingerAndCover() throws Exception {
        // Expected first rows of page 0 and page 1 from the stub catalogue.
        String[][] first = {{"晚风来信", "林一舟"}, {"白鸽日记", "Mara Lane"}};
        for (int page = 0; page < 2; page++) {
            ListView list = list(page);
            // One page of 20 songs is loaded at start.
            assertEquals(20, list.getCount());
            View row = list.getChildAt(0);
            assertEquals(first[page][0], ((TextView) row.findViewById(R.id.tv_name)).getText());
            assertEquals(first[page][1], ((TextView) row.findViewById(R.id.tv_singer)).getText());
            ImageView cover = row.findViewById(R.id.iv_pic);
            // The cover starts as the ic_launcher placeholder and counts as loaded once
            // ImageLoader has replaced it.
            Host.waitFor(() -> cover.getDrawable() != null && resource(cover) != R.drawable.ic_launcher);
        }
    }

    @Test
    public void scrollingToTheBottomAppendsTheNextPageUntilAnEmptyOne() throws Exception {
        ListView list = list(1);
        scrollToBottom(list);
        // The next page holds five songs, 20 + 5 = 25, and row 20 is the first of them.
        Host.waitFor(() -> list.getCount() == 25);
        assertEquals("2021", ((Music) list.getItemAtPosition(20)).getSong_id());
        scrollToBottom(list);
        // The second scroll gets an empty page, which ends paging with a toast and adds no rows.
        Host.waitFor(() -> "没有数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(25, list.getCount());
    }

    @Test
    public void aPageTheServerFailsToAnswerEndsPagingTheSameWay() throws Exception {
        ListView list = list(0);
        // The server URL is read on every request, so this path makes the next page request fail,
        // and MusicModel then answers with an empty list.
        System.setProperty("music.server", Host.startServer() + "/gone");
        scrollToBottom(list);
        Host.waitFor(() -> "没有数据了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20, list.getCount());
    }

    @Test
    public void aTappedSongPlaysAndTheScreenShowsItsDetailsPicturesAndLyrics() throws Exception {
        // the third song has no artist pictures, so the background falls back to the small picture
        Music music = play(list(0), 2);
        MusicApplication app = MusicApplication.getApp();
        // The application holds the list item object itself, not a copy.
        assertSame(music, app.getCurrentMusic());
        // Song 1003 is the third row, played at 128 kbps.
        assertTrue(playing("1003"));
        // The panel shows the album title and singer from the loaded detail record.
        assertEquals("城南旧事集", text(R.id.tv_pm_title));
        assertEquals("陈小禾", text(R.id.tv_pm_singer));
        // Both play buttons show pause icons while the song plays.
        assertEquals(R.drawable.player_btn_pause_pressed, resource(view(R.id.iv_parper_play)));
        assertEquals(R.drawable.player_btn_pause_normal, resource(view(R.id.iv_main_player)));
        ImageView cover = view(R.id.iv_cm_music), album = view(R.id.iv_pm_bg), background = view(R.id.iv_bg);
        // The rotations start, the background leaves its placeholder and the lyrics arrive, each
        // at its own time, so all are awaited together.
        Host.waitFor(() -> cover.getAnimation() != null && album.getAnimation() != null
                && resource(background) != R.drawable.player_btn_bg && music.getLrc() != null);
        // The album picture is shown at its full 500 pixel width, without sampling.
        assertEquals(500, album.getDrawable().getIntrinsicWidth());
        // The background must be a down-sampled bitmap, narrower than 90 / 4 = 22 pixels.
        assertTrue(background.getDrawable().getIntrinsicWidth() < 90 / 4);
        // The lyric map is keyed by mm:ss, so the line tagged at five seconds sits under "00:05".
        assertEquals("海边之歌 第2句", music.getLrc().get("00:05"));
    }

    @Test
    public void picturesThatFailToLoadShowThePlaceholders() throws Exception {
        // The server does not serve this path, so every picture load fails and its callback gets
        // null.
        String gone = Host.startServer() + "/pic/none/0.png";
        Music music = new Music("0", "无图", "无名", gone);
        // Only two keys are set; the other detail fields come back as empty strings.
        music.setSongInfo(new SongInfo(new JSONObject().put("artist_480_800", gone).put("album_500_500", gone)));
        MusicApplication.getApp().setMusicList(Arrays.asList(music));
        ImageView album = view(R.id.iv_pm_bg), background = view(R.id.iv_bg);
        // Real bitmaps are set first, so the placeholders can only come from the failure path and
        // not from the initial layout.
        album.setImageBitmap(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
        background.setImageBitmap(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
        // The activity reacts to this action by redrawing the current song.
        activity.sendBroadcast(new Intent(Consts.ACTION_CONTSTA_MUSIC));
        Host.waitFor(() -> resource(album) == R.drawable.default_music_pic && resource(background) == R.drawable.player_btn_bg);
    }

    @Test
    public void progressUpdatesTheSeekBarTimesAndLyricLine() throws Exception {
        Music music = play(list(0), 0);
        Host.waitFor(() -> music.getLrc() != null);
        // Moves the main clock five seconds into the ten second song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A 1 ms step leaves the timing to the service's progress thread, which posts the
        // position.
        Host.waitFor(1, () -> text(R.id.tv_CurrentTime).equals("00:05"));
        SeekBar seekBar = view(R.id.seekBar);
        // The seek bar maximum is the song length in milliseconds from Host's media info.
        assertEquals(10000, seekBar.getMax());
        assertEquals(5, seekBar.getProgress() / 1000);
        assertEquals("00:10", text(R.id.tv_totalTime));
        // The lyric line at five seconds and the album title from the detail record.
        assertEquals("晚风来信 第2句", text(R.id.tv_lrc));
        assertEquals("第一张专辑", text(R.id.tv_pm_title));
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() throws Exception {
        play(list(0), 0);
        SeekBar seekBar = view(R.id.seekBar);
        // The listener is called directly with fromUser true, as a drag would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 8000, true);
        Host.idle();
        // 8000 ms is eight seconds into the song.
        assertEquals(8, player().getCurrentPosition() / 1000);
    }

    @Test
    public void playAndPauseFromTheMiniBarAndThePanelSwitchTheIcons() throws Exception {
        play(list(0), 0);
        // The mini bar's button pauses, and both buttons must then show play icons.
        view(R.id.iv_main_player).performClick();
        Host.waitFor(() -> resource(view(R.id.iv_main_player)) == R.drawable.main_btn_play);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.player_btn_play_normal, resource(view(R.id.iv_parper_play)));
        // The panel's button resumes, and both buttons show pause icons again.
        view(R.id.iv_parper_play).performClick();
        Host.waitFor(() -> resource(view(R.id.iv_parper_play)) == R.drawable.player_btn_pause_normal);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.player_btn_pause_normal, resource(view(R.id.iv_main_player)));
    }

    @Test
    public void nextLoadsUrlsAndWrapsWhilePreviousStopsAtTheFirstSong() throws Exception {
        // With no song chosen yet, previous only shows a toast.
        view(R.id.iv_main_pre).performClick();
        assertEquals("您尚未选择歌曲", ShadowToast.getTextOfLatestToast());
        ListView list = list(0);
        play(list, 0);
        MusicApplication app = MusicApplication.getApp();
        view(R.id.iv_parper_next).performClick();
        // Next loads the urls of song 1002, which had none, before playing it.
        Host.waitFor(() -> text(R.id.tv_title).equals("星河日记"));
        assertEquals(1, app.getPosition());
        assertTrue(playing("1002"));
        // Row 19 is the last of the 20 loaded songs, so next wraps round to row 0.
        app.setPosition(19);
        view(R.id.iv_main_next).performClick();
        Host.waitFor(() -> text(R.id.tv_title).equals("晚风来信"));
        assertEquals(0, app.getPosition());
        assertTrue(playing("1001"));
        view(R.id.iv_parper_pre).performClick();
        // Previous from the first song stays at position 0 on both the panel and the mini bar.
        view(R.id.iv_main_pre).performClick();
        assertEquals(0, app.getPosition());
    }

    @Test
    public void theEndOfATrackPlaysTheNext() throws Exception {
        play(list(0), 0);
        // Eleven seconds pass the ten second length, so the song completes and the next one
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Host.waitFor(() -> playing("1002"));
        assertEquals(1, MusicApplication.getApp().getPosition());
    }

    @Test
    public void backClosesThePlayPanelThenTheSearchPanelThenAsksToQuit() {
        // Both panels are opened first, and back closes them one at a time, the play panel first.
        View playPanel = view(R.id.rl_play_music), searchPanel = view(R.id.rl_search_music);
        view(R.id.iv_cm_music).performClick();
        view(R.id.btn_search).performClick();
        assertEquals(View.VISIBLE, playPanel.getVisibility());
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, playPanel.getVisibility());
        assertEquals(View.VISIBLE, searchPanel.getVisibility());
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, searchPanel.getVisibility());
        // No dialog appears until both panels are closed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void searchListsMatchesSkipsAnEmptyKeywordAndATappedResultPlays() throws Exception {
        ListView results = view(R.id.lv_search_music);
        View searchPanel = view(R.id.rl_search_music);
        view(R.id.btn_search).performClick();
        assertEquals(View.VISIBLE, searchPanel.getVisibility());
        // An empty keyword must start no search; the sleep and idle let any answer arrive, and the
        // adapter stays unset.
        view(R.id.btn_search_music).performClick();
        Thread.sleep(300);
        Host.idle();
        assertNull(results.getAdapter());
        view(R.id.btn_cancel).performClick();
        assertEquals(View.INVISIBLE, searchPanel.getVisibility());

        view(R.id.btn_search).performClick();
        ((EditText) view(R.id.et_search_music)).setText("晚风");
        view(R.id.btn_search_music).performClick();
        Host.waitFor(() -> results.getAdapter() != null);
        // Four catalogue songs contain the keyword in the title.
        assertEquals(4, results.getCount());
        for (int i = 0; i < 4; i++) {
            assertTrue(((Music) results.getItemAtPosition(i)).getTitle().contains("晚风"));
        }
        Music chosen = (Music) results.getItemAtPosition(3);
        // No row view is passed, so the app has to take the song from the position alone.
        results.performItemClick(null, 3, 3);
        Host.waitFor(() -> player().isPlaying() && text(R.id.tv_title).equals(chosen.getTitle()));
        assertTrue(playing(chosen.getSong_id()));
        // Choosing a result closes the search panel and opens the play panel.
        assertEquals(View.INVISIBLE, searchPanel.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_play_music).getVisibility());
    }

    @Test
    public void downloadListsTheSizesAndSavesTheChosenOneUnderItsBitRate() throws Exception {
        play(list(0), 0);
        view(R.id.btn_downLoad).performClick();
        ShadowAlertDialog sizes = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog lists each download variant by size.
        assertEquals(Arrays.asList("1.44M", "2.17M", "3.62M"), Arrays.asList(sizes.getItems()));
        // Item 2 is the 320 kbps variant, which decides the folder checked below.
        sizes.clickOnItem(2);
        Host.idle();
        Intent intent = shadowOf(activity).getNextStartedService();
        while (intent.getComponent().getClassName().equals(PlayMusicService.class.getName())) {
            intent = shadowOf(activity).getNextStartedService(); // the binding made at the start
        }
        // Runs the download service's work on the test thread, so the file is complete when this
        // returns.
        Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
        // Saved under the public music folder, in a folder named after the bit rate with the title
        // as file name.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "_320/晚风来信.mp3");
        assertEquals(3800000, file.length());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1111 is the id under which the download notification is posted.
        assertEquals("音乐下载完成", shadowOf(shadowOf(manager).getNotification(1111)).getContentText());
    }

    @Test
    public void downloadWithoutACurrentSongIsNotSupported() {
        // No current song, so download only shows a toast.
        view(R.id.btn_downLoad).performClick();
        assertEquals("不支持下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensTheSystemChooserWithTitleTextAndUrl() {
        ((ViewGroup) view(R.id.btn_downLoad).getParent()).getChildAt(1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent as its extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("我是分享文本\nhttp://sharesdk.cn", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theQuitDialogCancelsGoesHomeOrStopsTheServiceAndFinishes() throws Exception {
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only closes the dialog.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        // The neutral button goes to the home screen without finishing.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // a released player throws, as on a device; the progress thread must not reach it
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The service's progress thread is found by its class name; get throws if it is not
        // running.
        Thread progress = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("UpdateProgressThread")).findFirst().get();
        Throwable[] error = new Throwable[1];
        // Records any exception from that thread, which would otherwise not fail the test.
        progress.setUncaughtExceptionHandler((t, e) -> error[0] = e);
        activity.onBackPressed();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Quitting released the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        // Joining first makes sure the thread has ended before its error slot is read.
        progress.join();
        assertNull(error[0]);
    }

    @Test
    public void listsThatHaveNotLoadedYetIgnoreScrollingAndQuitting() throws Exception {
        // The socket listens but is never accepted, so the first page requests stay unanswered
        // while the socket is open.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("music.server", "http://localhost:" + silent.getLocalPort());
            // A second activity with its own lists; Host's service from setUp is still the one
            // tearDown stops.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            Host.waitFor(() -> fragment(1) != null);
            for (int page = 0; page < 2; page++) {
                // Scrolling a list that has no data yet must not fail.
                scrollToBottom(fragment(page).getView().findViewById(R.id.listView));
            }
            controller.destroy();
        }
        // the unanswered first pages now fail, and their answers reach the destroyed lists
        Thread.sleep(300);
        // The test passes if running the late answers throws nothing.
        Host.idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets the posted click handling run.
        Host.idle();
    }

    @Test
    public void theOptionsMenuIsMenuMain() {
        RoboMenu menu = new RoboMenu(activity);
        // The menu is filled from the activity's own options menu resource.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("设置", menu.findItem(R.id.action_settings).getTitle());
    }
}
