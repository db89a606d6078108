/*
 * Checks BitmapUtils' two asynchronous loaders through a method-reference callback. keep stores
 * the bitmap and sets answered, and each test polls answered with Host.waitFor before asserting.
 */
package com.example.music_play.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.example.music_play.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
    private Bitmap answer;
    private boolean answered;

    private void keep(Bitmap bitmap) {
        answer = bitmap;
        answered = true;
    }

    @Test
    public void aFailedDownloadAnswersNull() throws Exception {
        // Preset to a non-null bitmap, so a null answer proves the callback really passed null.
        answer = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        BitmapUtils.loadBitmap(Host.startServer() + "/pic/small/none.png", this::keep);
        Host.waitFor(() -> answered);
        assertNull(answer);
    }

    @Test
    public void theBlurredCopyMixesNeighbouringPixels() throws Exception {
        // A 20x4 image whose left ten columns are black and right ten white, so only columns near
        // the middle border can change under a blur.
        int[] colors = new int[20 * 4];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = i % 20 < 10 ? Color.BLACK : Color.WHITE;
        }
        BitmapUtils.loadBlurBitmap(Bitmap.createBitmap(colors, 20, 4, Bitmap.Config.ARGB_8888), this::keep);
        Host.waitFor(() -> answered);
        // Column 9 is the last black one; its red channel must now lie strictly between 0 and 255,
        // while the far corners stay pure black and white.
        int edge = Color.red(answer.getPixel(9, 2));
        assertTrue(edge > 0 && edge < 255);
        assertEquals(Color.BLACK, answer.getPixel(0, 0));
        assertEquals(Color.WHITE, answer.getPixel(19, 3));
    }
}
