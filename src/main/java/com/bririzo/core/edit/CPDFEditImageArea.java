/*
 * Wraps one native image block of an edit page and forwards frame, crop, rotation, mirror,
 * transparency and bitmap requests to the engine with both the page and area handles. Every native
 * call is guarded by isValid, so once the area is removed or released, reads return null and edits
 * return false, while isEmptyArea reports true. The two display frames are plain Java fields that
 * no native call receives.
 */
package com.bririzo.core.edit;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * An image block of an edit page. The display frames are view-side state used while dragging and
 * never reach the PDF.
 */
public class CPDFEditImageArea extends CPDFEditArea {
    /**
     * Read and written only through the getters and setters below; null until a caller sets them.
     */
    private RectF displayFrame;
    private RectF displayClipFrame;

    public CPDFEditImageArea(long editPagePtr, long areaPtr) {
        super(editPagePtr, areaPtr);
    }

    /**
     * Frame in page space; isLoadPDFPage re-reads it from the page.
     */
    public RectF getFrame(boolean isLoadPDFPage) {
        // isLoadPDFPage goes to the engine unchanged; null here means the page or area handle is
        // 0.
        if (!isValid()) {
            return null;
        }
        return nativeGetFrame(editPagePtr, areaPtr, isLoadPDFPage);
    }

    public boolean setFrame(RectF frame, boolean isMouseUp) {
        // A null frame is rejected before the native call; isMouseUp is passed through unchanged.
        if (!isValid() || frame == null) {
            return false;
        }
        return nativeSetFrame(editPagePtr, areaPtr, frame, isMouseUp);
    }

    /**
     * The visible (cropped) part of the image in page space.
     */
    public RectF getClipRect() {
        if (!isValid()) {
            return null;
        }
        return nativeGetClipRect(editPagePtr, areaPtr);
    }

    public RectF getDisplayFrame() {
        return displayFrame;
    }

    public void setDisplayFrame(RectF displayFrame) {
        this.displayFrame = displayFrame;
    }

    public RectF getDisplayClipFrame() {
        return displayClipFrame;
    }

    public void setDisplayClipFrame(RectF displayClipFrame) {
        this.displayClipFrame = displayClipFrame;
    }

    public boolean isEmptyArea() {
        if (!isValid()) {
            // A removed or released area counts as empty, so no native call is made for it.
            return true;
        }
        return nativeIsEmptyArea(editPagePtr, areaPtr);
    }

    public boolean rotate(float degrees) {
        if (!isValid()) {
            return false;
        }
        return nativeRotate(editPagePtr, areaPtr, degrees);
    }

    public boolean horizontalMirror() {
        if (!isValid()) {
            return false;
        }
        return nativeHorizontalMirror(editPagePtr, areaPtr);
    }

    public boolean verticleMirror() {
        if (!isValid()) {
            return false;
        }
        return nativeVerticalMirror(editPagePtr, areaPtr);
    }

    /**
     * @param alpha 0 (transparent) to 1 (opaque)
     */
    public boolean setTransparency(float alpha) {
        // alpha is passed without clamping, so values outside 0 to 1 reach the engine as given.
        if (!isValid()) {
            return false;
        }
        return nativeSetTransparency(editPagePtr, areaPtr, alpha);
    }

    /**
     * Crops the image to the page-space rectangle.
     */
    public boolean cutWithRect(float left, float top, float right, float bottom) {
        // The four edges reach the engine without any order or bounds check here.
        if (!isValid()) {
            return false;
        }
        return nativeCutWithRect(editPagePtr, areaPtr, left, top, right, bottom);
    }

    public Bitmap getImage() {
        if (!isValid()) {
            return null;
        }
        return nativeGetImage(editPagePtr, areaPtr);
    }

    private native RectF nativeGetFrame(long editPagePtr, long areaPtr, boolean isLoadPDFPage);

    private native boolean nativeSetFrame(long editPagePtr, long areaPtr, RectF frame, boolean isMouseUp);

    private native RectF nativeGetClipRect(long editPagePtr, long areaPtr);

    private native boolean nativeIsEmptyArea(long editPagePtr, long areaPtr);

    private native boolean nativeRotate(long editPagePtr, long areaPtr, float degrees);

    private native boolean nativeHorizontalMirror(long editPagePtr, long areaPtr);

    private native boolean nativeVerticalMirror(long editPagePtr, long areaPtr);

    private native boolean nativeSetTransparency(long editPagePtr, long areaPtr, float alpha);

    private native boolean nativeCutWithRect(long editPagePtr, long areaPtr, float left, float top, float right, float bottom);

    private native Bitmap nativeGetImage(long editPagePtr, long areaPtr);
}
