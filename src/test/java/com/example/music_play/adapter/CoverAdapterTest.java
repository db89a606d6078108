/*
 * Checks that the two list adapters fill a ListView's rows with cover pictures fetched over HTTP.
 * setUp gives every test a live Activity whose content is a ListView, plus two songs whose picture
 * urls start with the address Host.startServer returns. Each test attaches or calls an adapter and
 * polls with Host.waitFor until rows and drawables appear. Only then does it assert, and it ends
 * by calling stopThread on every adapter it made.
 */
package com.example.music_play.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.music_play.Host;
import com.example.music_play.entity.Music;
import com.example.music_play.util.BitmapUtils;
import com.example.music_player.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoverAdapterTest {
    private Activity activity;
    private ListView list;
    private List<Music> musics;

    @Before
    public void setUp() throws Exception {
        String server = Host.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListView(activity);
        activity.setContentView(list);
        // Row 0 is song 1001, whose cover the first test expects cached as image/1001.png. Row 1
        // points at none.png, a picture the tests expect to fail to load, leaving the placeholder.
        musics = Arrays.asList(new Music("1001", "晚风来信", "林一舟", server + "/pic/small/1001.png"),
                new Music("0", "无图", "无名", server + "/pic/small/none.png"));
    }

    private ImageView cover(int row) {
        return list.getChildAt(row).findViewById(R.id.iv_pic);
    }

    /** A downloaded picture, not a resource such as the placeholder. */
    private static boolean downloaded(ImageView cover) {
        // A drawable decoded from downloaded bytes has no resource id in its shadow. The
        // placeholder may itself be a BitmapDrawable, so comparing against ic_launcher is what
        // tells the two apart.
        return cover.getDrawable() instanceof BitmapDrawable
                && shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.ic_launcher;
    }

    @Test
    public void musicAdapter2DownloadsCoversKeepsThemOnDiskAndShowsThePlaceholderOnFailure() throws Exception {
        MusicAdapter2 adapter = new MusicAdapter2(musics, activity, list);
        list.setAdapter(adapter);
        // Polling is needed because rows appear only after layout and covers only after background
        // downloads. Row 1 just needs some drawable here; the next assertion checks that it is the
        // placeholder.
        Host.waitFor(() -> list.getChildCount() == 2 && downloaded(cover(0))
                && cover(1).getDrawable() != null);
        assertEquals(R.drawable.ic_launcher, shadowOf(cover(1).getDrawable()).getCreatedFromResId());
        // The adapter keeps each cover in the cache directory as image/<song id>.png.
        assertTrue(new File(activity.getCacheDir(), "image/1001.png").exists());
        adapter.stopThread();

        // a new adapter, as after a restart, takes the cover from the disk without waiting
        MusicAdapter2 again = new MusicAdapter2(musics, activity, list);
        // getView with no recycled view builds row 0 at once, and the check just after has no
        // wait. So the cover must come synchronously from the cache file the first adapter wrote.
        ImageView cover = again.getView(0, null, list).findViewById(R.id.iv_pic);
        assertTrue(downloaded(cover));
        again.stopThread();
    }

    @Test
    public void musicAapterShowsRowsWhoseCoversTheImageLoaderFetches() throws Exception {
        MusicAapter adapter = new MusicAapter(musics, activity, list);
        list.setAdapter(adapter);
        Host.waitFor(() -> list.getChildCount() == 2 && downloaded(cover(0)));
        // Checks that row text is bound too, not only the cover: row 0's singer is the first
        // song's.
        assertEquals("林一舟", ((TextView) list.getChildAt(0).findViewById(R.id.tv_singer)).getText());
        adapter.stopThread();
    }

    @Test
    public void aRowReboundToACachedSongKeepsItsCoverWhenItsOldDownloadEnds() throws Exception {
        MusicAdapter2 adapter;
        // A bound socket that never accepts: connections queue without an answer, so the slow
        // song's download hangs until this socket closes at the end of the try block.
        try (ServerSocket silent = new ServerSocket(0)) {
            // A 50x50 bitmap is put in song 1001's cache file beforehand, so that song's row can
            // be filled from disk.
            BitmapUtils.save(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), new File(activity.getCacheDir(), "image/1001.png"));
            Music slow = new Music("9", "慢图", "无名", "http://localhost:" + silent.getLocalPort() + "/pic/small/9.png");
            adapter = new MusicAdapter2(Arrays.asList(slow, musics.get(0)), activity, list);
            list.setAdapter(adapter);
            // Once both rows exist, row 0's cover download is stuck on the silent socket.
            Host.waitFor(() -> list.getChildCount() == 2);
            // the first row, still waiting for its cover, is reused for the cached song
            adapter.getView(1, list.getChildAt(0), list);
        }
        // The worker is read from the adapter's private field workThread. Once the socket has
        // closed, a worker in WAITING is taken to mean it has finished the failed old download.
        Thread worker = ReflectionHelpers.getField(adapter, "workThread");
        Host.waitFor(() -> worker.getState() == Thread.State.WAITING);
        Host.idle();
        // Row 0 was rebound to the cached song. The late end of its old download must not have
        // replaced that cover with the placeholder.
        assertTrue(downloaded(cover(0)));
        adapter.stopThread();
    }
}
