/*
 * Checks that page views get their bitmaps through Glide and that zooming in adds a sharp layer
 * covering just the part of the page on screen. It counts dark pixels in screenshots inside the
 * box where the text should land, which is worked out from page points and the zoom. The reader is
 * driven through the Viewer helper.
 */
package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReaderRenderTest {

    /** Dark pixels of the bitmap inside the rect. */
    static int dark(Bitmap bitmap, Rect rect) {
        // Dark means the three channels sum below 300. The rect is clipped to the bitmap, so a box
        // partly off screen counts only what was drawn.
        int count = 0;
        for (int y = Math.max(0, rect.top); y < Math.min(bitmap.getHeight(), rect.bottom); y++) {
            for (int x = Math.max(0, rect.left); x < Math.min(bitmap.getWidth(), rect.right); x++) {
                int c = bitmap.getPixel(x, y);
                count += Color.red(c) + Color.green(c) + Color.blue(c) < 300 ? 1 : 0;
            }
        }
        return count;
    }

    /** Where "Hello" (24pt at 72,700 on a 612x792 page) lands on a page view drawn at the zoom. */
    static Rect text(float zoom) {
        // Pixels per page point: a 612 pt page drawn 320 px wide, times the zoom. At zoom 1 the
        // box comes to 35,37 to 73,51.
        float s = 320f / 612 * zoom;
        // Page y counts up from the bottom, so the baseline sits 92 pt from the top. The box
        // reaches 20 pt above the baseline and 6 pt below it, with 2 px spare on the left.
        return new Rect((int) (72 * s) - 2, (int) ((792 - 700 - 20) * s), (int) (140 * s), (int) ((792 - 700 + 6) * s));
    }

    @Test
    public void pagesGetTheirBitmapsThroughGlideAndZoomReloadsTheShownPartSharp() throws Exception {
        Viewer v = Viewer.open("Hello", "World");
        Bitmap shot = Viewer.screenshot(v.reader);
        Rect all = new Rect(0, 0, shot.getWidth(), shot.getHeight());
        assertTrue(dark(shot, text(1)) > 20);
        // Every dark pixel on screen falls inside that box.
        assertEquals(dark(shot, all), dark(shot, text(1)));
        assertNull(v.layer(0, "hqTarget"));   // at zoom 1 the whole-page layer is sharp enough

        v.reader.setScale(3);
        v.settle(500);
        CPDFPageView page = v.page(0);
        // The reader's visible area, shifted into the page view's own coordinates.
        RectF shown = new RectF(-page.getLeft(), -page.getTop(), v.reader.getWidth() - page.getLeft(), v.reader.getHeight() - page.getTop());
        v.waitFor(() -> v.layer(0, "hqTarget") != null);
        assertEquals(shown, ReflectionHelpers.getField(page, "hqRect"));
        // The sharp layer is only as wide as the reader, not as wide as the page at three times
        // its size.
        assertEquals(v.reader.getWidth(), v.layer(0, "hqTarget").getWidth());

        v.drag(10, 200, -page.getLeft(), 0, false);   // back to the page's left edge, where the text is
        v.waitFor(() -> ReflectionHelpers.<RectF>getField(page, "hqRect").left == 0);
        shot = Viewer.screenshot(v.reader);
        // At zoom 3 the text covers about nine times the area, so the bar is raised tenfold.
        assertTrue(dark(shot, text(3)) > 200);
        assertEquals(dark(shot, all), dark(shot, text(3)));
    }
}
