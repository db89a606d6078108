/*
 * Feeds MusicModel.parseLrc one LRC text and checks the map it returns. Keys are mm:ss with the
 * fraction dropped, a line with two tags gives two keys, and text is trimmed. The [ti:] header, an
 * untagged line and a tag with a letter give no entry.
 */
package com.example.music_play.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MusicModelTest {
    @Test
    public void lrcTimeTagsBecomeMinuteSecondKeysAndLinesWithoutOneAreSkipped() {
        HashMap<String, String> lrc = MusicModel.parseLrc("[ti:晚风来信]\n[00:01.50]第一句\n"
                + "[00:10.00][01:05.20] 副歌 \r\n没有时间标签\n[0a:12]坏标签\n[02:03]最后一句\n");
        assertEquals("第一句", lrc.get("00:01"));
        assertEquals("副歌", lrc.get("00:10"));
        assertEquals("副歌", lrc.get("01:05"));
        assertEquals("最后一句", lrc.get("02:03"));
        assertEquals(4, lrc.size());
    }
}
