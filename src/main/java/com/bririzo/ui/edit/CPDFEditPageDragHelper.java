package com.bririzo.ui.edit;

import android.graphics.RectF;

/**
 * Hit-testing of the handles that edit areas draw: the four corner nodes, the two width nodes on
 * the edge centres, the cursor handle and the area body.
 */
public class CPDFEditPageDragHelper {

    /**
     * The part of an edit area a touch landed on. Sides and corners are screen sides, not page
     * sides; callers map them through the page rotation.
     */
    public enum EditDragMode {
        NONE,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM,
        TAP_RECT,
        TAP_CURSOR
    }

    /**
     * Tests a touch against an area frame in view pixels. The cursor handle wins while it is shown,
     * then the corners, then the edge centres, then the body. On pages rotated 90 or 270 the width
     * nodes sit on the top and bottom centres, otherwise on the left and right centres.
     *
     * @param x touch x in view pixels
     * @param y touch y in view pixels
     * @param frame the area frame in view pixels
     * @param radius the node radius in view pixels
     * @param tolerance extra pixels added around every node and the cursor handle
     * @param magnifierShown whether the cursor handle is shown
     * @param magnifierRect the cursor handle in view pixels
     * @param pageRotation page rotation in degrees
     * @param pageSize the unzoomed page size, or null to test without the page bounds
     * @param scale the zoom that maps pageSize to view pixels
     * @param cropMode whether the reader shows crop boxes (pageSize already reflects it)
     */
    public static EditDragMode touchNode(float x, float y, RectF frame, float radius, int tolerance,
                                         boolean magnifierShown, RectF magnifierRect, int pageRotation,
                                         RectF pageSize, float scale, boolean cropMode) {
        if (magnifierShown && magnifierRect != null && !magnifierRect.isEmpty()) {
            RectF handle = new RectF(magnifierRect);
            handle.inset(-tolerance, -tolerance);
            if (handle.contains(x, y)) {
                return EditDragMode.TAP_CURSOR;
            }
        }
        if (frame == null || frame.isEmpty()) {
            return EditDragMode.NONE;
        }
        // Touches off the page cannot grab a handle.
        if (pageSize != null && !pageSize.isEmpty()) {
            RectF page = new RectF(0, 0, pageSize.width() * scale, pageSize.height() * scale);
            page.inset(-radius - tolerance, -radius - tolerance);
            if (!page.contains(x, y)) {
                return EditDragMode.NONE;
            }
        }
        float reach = radius + tolerance;
        if (near(x, y, frame.left, frame.top, reach)) {
            return EditDragMode.LEFT_TOP;
        }
        if (near(x, y, frame.right, frame.top, reach)) {
            return EditDragMode.RIGHT_TOP;
        }
        if (near(x, y, frame.left, frame.bottom, reach)) {
            return EditDragMode.LEFT_BOTTOM;
        }
        if (near(x, y, frame.right, frame.bottom, reach)) {
            return EditDragMode.RIGHT_BOTTOM;
        }
        if (pageRotation == 90 || pageRotation == 270) {
            if (near(x, y, frame.centerX(), frame.top, reach)) {
                return EditDragMode.TOP;
            }
            if (near(x, y, frame.centerX(), frame.bottom, reach)) {
                return EditDragMode.BOTTOM;
            }
        } else {
            if (near(x, y, frame.left, frame.centerY(), reach)) {
                return EditDragMode.LEFT;
            }
            if (near(x, y, frame.right, frame.centerY(), reach)) {
                return EditDragMode.RIGHT;
            }
        }
        if (frame.contains(x, y)) {
            return EditDragMode.TAP_RECT;
        }
        return EditDragMode.NONE;
    }

    private static boolean near(float x, float y, float nodeX, float nodeY, float reach) {
        float dx = x - nodeX;
        float dy = y - nodeY;
        return dx * dx + dy * dy <= reach * reach;
    }
}
