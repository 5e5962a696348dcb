/*
 * Robolectric test that opens a reader already in content editing and taps an area to select it.
 * It then drags in view pixels and checks the area's frame in page units. Each expected frame is
 * the drag divided by the page view's scale, with y negated, so a drag of (20, 30) at scale 2
 * moves the frame by (10, -15).
 */
package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditTextArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Area frames and image operations in the reader's content editing, begun behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ReaderEditAreaTest {

    /**
     * Each edge may differ by half a page unit, since view pixels and page units pass through a
     * float scale.
     */
    private static void assertFrame(RectF expected, RectF actual) {
        assertEquals(expected.left, actual.left, 0.5f);
        assertEquals(expected.top, actual.top, 0.5f);
        assertEquals(expected.right, actual.right, 0.5f);
        assertEquals(expected.bottom, actual.bottom, 0.5f);
    }

    @Test
    public void draggingTheFrameMovesAnAreaAndItsEdgesAndCornersResizeIt() throws Exception {
        EditReader r = EditReader.editing();
        float s = r.page(0).getScaleValue();   // view pixels per page unit
        CPDFEditTextArea text = (CPDFEditTextArea) r.area(0, 0);
        RectF page = text.getFrame(false);
        RectF view = r.viewFrame(0, text);
        r.tap(view.centerX(), view.centerY());
        r.drag(view.centerX(), view.centerY(), 20, 30);   // page y grows upward
        page.offset(20 / s, -30 / s);
        assertFrame(page, text.getFrame(false));
        view = r.viewFrame(0, text);
        r.drag(view.right, view.centerY(), 30, 0);   // the right edge: text areas only change width
        page.right += 30 / s;
        assertFrame(page, text.getFrame(false));

        CPDFEditImageArea image = (CPDFEditImageArea) r.area(0, 1);
        view = r.viewFrame(0, image);
        r.tap(view.centerX(), view.centerY());
        r.drag(view.right, view.bottom, 20, 10);   // a corner keeps the 8:5 aspect ratio
        float grow = (float) Math.hypot(20, 10) / s;
        // The frame starts at 200..520 by 400..200, 320 by 200 units, so 8:5. The corner drag's
        // length in page units, hypot(20, 10) / s, goes 8/13 to the width and 5/13 to the height,
        // while left and top stay put.
        assertFrame(new RectF(200, 400, 520 + grow * 8 / 13, 200 - grow * 5 / 13), image.getFrame(false));
        // The clip rect is read before the move so the next checks show it moves with the frame.
        page = image.getClipRect();
        view = r.viewFrame(0, image);
        r.drag(view.centerX(), view.centerY(), -20, 10);
        page.offset(-20 / s, -10 / s);
        assertFrame(page, image.getFrame(false));
        assertFrame(page, image.getClipRect());
    }
}
