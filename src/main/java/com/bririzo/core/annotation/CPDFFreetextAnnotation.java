/*
 * Wraps a free-text annotation. Its getters read opacity, text and default appearance, and fall
 * back to 0, an empty string or null once the handle is 0. setContentAndRect changes the text and
 * the box in one native call, so a single snapshot taken before either change covers both.
 */
package com.bririzo.core.annotation;

import android.graphics.RectF;

public class CPDFFreetextAnnotation extends CPDFAnnotation {

    public CPDFFreetextAnnotation(long pagePtr, long annotPtr) {
        super(Type.FREETEXT, pagePtr, annotPtr);
    }

    /**
     * Opacity 0..255.
     */
    public int getAlpha() {
        if (annotPtr == 0L) {
            return 0;
        }
        return nativeGetAlpha(annotPtr);
    }

    public String getContent() {
        if (annotPtr == 0L) {
            return "";
        }
        return nativeGetContent(annotPtr);
    }

    /**
     * Default appearance of the text (font name, size, colour).
     */
    public CPDFTextAttribute getFreetextDa() {
        if (annotPtr == 0L) {
            return null;
        }
        return nativeGetFreetextDa(annotPtr);
    }

    public boolean setContentAndRect(String content, RectF rect) {
        if (annotPtr == 0L || rect == null) {
            return false;
        }
        // Snapshots the attributes before the engine edits them, so a listener gets the state from
        // before the edit once updateAp() succeeds. A failed native call still leaves that
        // snapshot pending.
        onAttrWillChange();
        return nativeSetContentAndRect(annotPtr, content, rect.left, rect.top, rect.right, rect.bottom);
    }

    private native int nativeGetAlpha(long annotPtr);

    private native String nativeGetContent(long annotPtr);

    private native CPDFTextAttribute nativeGetFreetextDa(long annotPtr);

    private native boolean nativeSetContentAndRect(long annotPtr, String content, float left, float top, float right, float bottom);

    /**
     * Text alignment (PDF /Q).
     */
    public enum Alignment {
        ALIGNMENT_LEFT,
        ALIGNMENT_CENTER,
        ALIGNMENT_RIGHT
    }
}
