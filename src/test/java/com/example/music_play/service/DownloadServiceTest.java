/*
 * Runs DownloadService's intent handling through Robolectric and checks which files end up under
 * the public Music folder. download() builds the intent with the extras url, bit, title and total,
 * then calls handleIntent on the calling thread. So every assertion sees the finished outcome of
 * the download.
 */
package com.example.music_play.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Environment;

import com.example.music_play.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

    private void download(String title, String song) throws Exception {
        Intent intent = new Intent().putExtra("url", Host.startServer() + "/audio/" + song + "/128.mp3")
                .putExtra("bit", "128").putExtra("title", title).putExtra("total", "1520000");
        Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
    }

    @Test
    public void anExistingFileIsNotFetchedAgain() throws Exception {
        // Downloads are stored in a subfolder named by the bit rate, _128 here, with the title
        // plus .mp3 as file name.
        File existing = new File(music, "_128/晚风来信.mp3");
        existing.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(existing);
        out.write("old".getBytes());
        out.close();
        download("晚风来信", "1001");
        // Three is the length of "old"; a fresh download would have replaced it with the fetched
        // audio.
        assertEquals(3, existing.length());
    }

    @Test
    public void aTitleThatLeavesTheMusicFolderIsRefused() throws Exception {
        download("../../逃出", "1001");
        // The title ../../逃出 would resolve above the Music folder. The test checks that nothing
        // was written at that place.
        assertFalse(new File(music.getParentFile(), "逃出.mp3").exists());
    }

    @Test
    public void aFailedDownloadLeavesNoFileThatWouldBeSkippedLater() throws Exception {
        download("无歌", "none");
        // Song none gives a failing url. A partial file left here would later count as existing
        // and be skipped by the check the first test covers.
        assertFalse(new File(music, "_128/无歌.mp3").exists());
    }
}
