/*
 * Stand-in for the native engine behind CPDFEditImageArea: a Robolectric shadow of its natives over
 * the area's EditImageModel; each change goes through its EditPageModel (undo, page content).
 */
package pdfengine;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.bririzo.core.edit.CPDFEditImageArea;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Robolectric runs these methods in place of the natives of CPDFEditImageArea, acting on the
 * EditImageModel that Engine holds under the area handle. Reads return the model's frame, clip or
 * bitmap directly. Each edit runs through the page model's change call, and a frame change is
 * recorded only when dragStep allows it.
 */
@Implements(value = CPDFEditImageArea.class, isInAndroidSdk = false)
public class ShadowCPDFEditImageArea extends ShadowCPDFEditArea {

    /** Runs a change of the area as one undo step; false when it fails. */
    private static boolean change(long editPagePtr, long areaPtr, boolean record, EditPageModel.Body<Boolean> body) {
        Boolean done = ShadowCPDFEditPage.model(editPagePtr).change(areaPtr, record, body);
        return done != null && done;
    }

    private static EditImageModel area(long areaPtr) {
        return Engine.get(areaPtr);
    }

    @Implementation
    protected RectF nativeGetFrame(long editPagePtr, long areaPtr, boolean isLoadPDFPage) {
        return area(areaPtr).frame();
    }

    @Implementation
    protected boolean nativeSetFrame(long editPagePtr, long areaPtr, RectF frame, boolean isMouseUp) {
        boolean record = ShadowCPDFEditPage.model(editPagePtr).dragStep(isMouseUp);
        return change(editPagePtr, areaPtr, record, () -> {
            area(areaPtr).setFrame(frame);
            return true;
        });
    }

    @Implementation
    protected RectF nativeGetClipRect(long editPagePtr, long areaPtr) {
        return area(areaPtr).clipRect();
    }

    @Implementation
    protected boolean nativeIsEmptyArea(long editPagePtr, long areaPtr) {
        RectF clip = area(areaPtr).clip;
        return clip.width() <= 0 || EditAreaModel.height(clip) <= 0;
    }

    @Implementation
    protected boolean nativeRotate(long editPagePtr, long areaPtr, float degrees) {
        return change(editPagePtr, areaPtr, true, () -> {
            area(areaPtr).rotate(degrees);
            return true;
        });
    }

    @Implementation
    protected boolean nativeHorizontalMirror(long editPagePtr, long areaPtr) {
        return change(editPagePtr, areaPtr, true, () -> {
            area(areaPtr).mirror(true);
            return true;
        });
    }

    @Implementation
    protected boolean nativeVerticalMirror(long editPagePtr, long areaPtr) {
        return change(editPagePtr, areaPtr, true, () -> {
            area(areaPtr).mirror(false);
            return true;
        });
    }

    @Implementation
    protected boolean nativeSetTransparency(long editPagePtr, long areaPtr, float alpha) {
        return change(editPagePtr, areaPtr, true, () -> {
            EditImageModel a = area(areaPtr);
            a.alpha = Math.max(0, Math.min(1, alpha));
            a.changed = true;
            return true;
        });
    }

    @Implementation
    protected boolean nativeCutWithRect(long editPagePtr, long areaPtr, float left, float top, float right, float bottom) {
        return change(editPagePtr, areaPtr, true, () -> area(areaPtr).cut(new RectF(left, top, right, bottom)));
    }

    @Implementation
    protected Bitmap nativeGetImage(long editPagePtr, long areaPtr) {
        try {
            return area(areaPtr).bitmap();
        } catch (IOException e) {
            return null;
        }
    }
}
