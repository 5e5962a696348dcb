/*
 * Edits a redaction mark's quads, fill, outline and overlay-text appearance through native calls.
 * Each setter returns false on a 0 handle or a required null argument, and otherwise first
 * snapshots the attributes via onAttrWillChange(). Reading the quads gives null when the
 * annotation is closed.
 */
package com.bririzo.core.annotation;

import android.graphics.RectF;

/**
 * Redaction mark: an area (or text quads) to be removed, with fill and outline colours and the
 * appearance of its overlay text.
 */
public class CPDFRedactAnnotation extends CPDFAnnotation {

    public CPDFRedactAnnotation(long pagePtr, long annotPtr) {
        super(Type.REDACT, pagePtr, annotPtr);
    }

    public RectF[] getQuadRects() {
        if (annotPtr == 0L) {
            return null;
        }
        return nativeGetQuadRects(annotPtr);
    }

    public boolean setQuadRects(RectF[] quadRects) {
        if (annotPtr == 0L || quadRects == null) {
            return false;
        }
        onAttrWillChange();
        return nativeSetQuadRects(annotPtr, quadRects);
    }

    public boolean setFillColor(int color) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetFillColor(annotPtr, color);
    }

    public boolean setOutlineColor(int color) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetOutlineColor(annotPtr, color);
    }

    /**
     * A null attribute is refused before any snapshot is taken, so a rejected call leaves the undo
     * state untouched.
     */
    public boolean setTextDa(CPDFTextAttribute textAttribute) {
        if (annotPtr == 0L || textAttribute == null) {
            return false;
        }
        onAttrWillChange();
        // Flattens the text attribute into font name, size and colour for the engine; for example,
        // a 12-point font becomes the call (name, 12f, colour).
        return nativeSetTextDa(annotPtr, textAttribute.getFontName(), textAttribute.getFontSize(), textAttribute.getColor());
    }

    private native RectF[] nativeGetQuadRects(long annotPtr);

    private native boolean nativeSetQuadRects(long annotPtr, RectF[] quadRects);

    private native boolean nativeSetFillColor(long annotPtr, int color);

    private native boolean nativeSetOutlineColor(long annotPtr, int color);

    private native boolean nativeSetTextDa(long annotPtr, String fontName, float fontSize, int color);
}
