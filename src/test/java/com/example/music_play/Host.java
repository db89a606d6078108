package com.example.music_play;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.example.music_play.activity.MainActivity;
import com.example.music_play.service.PlayMusicService;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.Callable;

import musicserver.MusicServer;

/**
 * The host's part of a run: the music server stand-in, media info for its urls, the play service
 * bound as the system would bind it, and waiting for the app's worker threads.
 */
public class Host {
    private static HttpServer server;
    public static PlayMusicService service;
    private static ServiceController<PlayMusicService> controller;

    public static String startServer() throws Exception {
        if (server == null) {
            server = MusicServer.start(0, "stubs/server/catalogue.tsv");
        }
        String address = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("music.server", address);
        return address;
    }

    /** Starts the server and the launcher activity, with every song ten seconds long. */
    public static ActivityController<MainActivity> launch() throws Exception {
        startServer();
        // the rotating covers ask for frames without end: the clock moves only when a test moves it
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        controller = Robolectric.buildService(PlayMusicService.class).create();
        service = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayMusicService.class), service.onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Lets what a test left posted run out, then ends the play service and waits for its progress
     * thread, so that nothing of one test reaches the next.
     */
    public static void stopService() throws Exception {
        for (int i = 0; i < 5; i++) {
            idle();
        }
        controller.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("UpdateProgressThread")) {
                thread.join();
            }
        }
    }

    /**
     * Runs what is due on the main looper over one frame: a pending layout holds back everything
     * else that was posted until its frame has run.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds, a frame at a time. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(17, condition);
    }

    /** The same, moving the clock by clockMillis a round; 1 leaves the time to the app's own threads. */
    public static void waitFor(long clockMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMillis));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
