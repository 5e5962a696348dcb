/*
 * Checks that setScale clamps to the reader's limits, that turning the minimum off makes the
 * minimum 1, and that a pinch scales the pages around the fingers' focus and stops at the minimum.
 */
package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderZoomTest {

    @Test
    public void setScaleAndPinchZoomWithinTheLimits() throws Exception {
        Viewer v = Viewer.open("one", "two");
        ReaderView r = v.reader;
        float w = r.getWidth();

        // 100 and 0.01 both lie outside the limits, so each lands on the nearer limit.
        r.setScale(100);
        assertEquals(r.getScaleMax(), r.getScale(), 0);
        r.setScale(0.01f);
        assertEquals(r.getScaleMin(), r.getScale(), 0);
        v.settle(300);
        assertEquals(w * r.getScaleMin(), r.getPageRect(0).width(), 0.5f);
        r.setMinScaleEnable(false);
        r.setScale(0.2f);
        // With the minimum off it is 1, so 0.2 comes up to 1.
        assertEquals(1, r.getScaleMin(), 0);
        assertEquals(1, r.getScale(), 0);
        r.setMinScaleEnable(true);
        v.settle(300);

        // the factor counts from where the span left the slop, so the end scale lies between
        v.pinch(w / 2, 150, 100, 300);
        v.settle(300);
        float scale = r.getScale();
        assertTrue(scale > 1.5f && scale < 3);
        assertEquals(w * scale, r.getPageRect(0).width(), 0.5f);
        assertEquals(r.getPageRect(0).width(), v.page(0).getWidth(), 2);
        // the page point under the fingers stays under them
        assertEquals(w / 2 * (scale - 1), r.getOffsetHorizontal(), 0.5f);
        assertEquals(150 * (scale - 1), r.getOffsetVertical(), 0.5f);

        v.pinch(w / 2, 150, 300, 20);
        v.settle(300);
        // Closing to a span of 20 asks for a scale far below the minimum, so the scale stops at
        // the minimum.
        assertEquals(r.getScaleMin(), r.getScale(), 0);
    }
}
