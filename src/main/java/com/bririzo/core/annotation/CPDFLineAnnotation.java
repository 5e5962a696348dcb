/*
 * Edits a line annotation: border colour, opacity and style, the fill of closed endings, the two
 * end points and the ending styles. Each setter returns false without native work when the handle
 * is 0 or a required argument is null. Otherwise it calls onAttrWillChange(), so the first edit
 * since the last appearance update is snapshotted. The listener hears only after updateAp()
 * succeeds, so several setters followed by one updateAp() give one report holding the state from
 * before the first of them.
 */
package com.bririzo.core.annotation;

import android.graphics.PointF;

public class CPDFLineAnnotation extends CPDFAnnotation {

    public CPDFLineAnnotation(long pagePtr, long annotPtr) {
        super(Type.LINE, pagePtr, annotPtr);
    }

    public boolean setBorderColor(int color) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetBorderColor(annotPtr, color);
    }

    public boolean setBorderAlpha(int alpha) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetBorderAlpha(annotPtr, alpha);
    }

    public boolean setBorderStyle(CPDFBorderStyle borderStyle) {
        // A border style whose Style is null is refused too, since that Style's id is what the
        // engine receives.
        if (annotPtr == 0L || borderStyle == null || borderStyle.getStyle() == null) {
            return false;
        }
        onAttrWillChange();
        // For example, Border_Dashed with width 2 and dash array {3, 1} is sent as 1, 2 and that
        // same array.
        return nativeSetBorderStyle(annotPtr, borderStyle.getStyle().id, borderStyle.getBorderWidth(), borderStyle.getDashArr());
    }

    /**
     * Fill of the closed line endings; 0 means no fill.
     */
    public boolean setFillColor(int color) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetFillColor(annotPtr, color);
    }

    public boolean setFillAlpha(int alpha) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        return nativeSetFillAlpha(annotPtr, alpha);
    }

    /**
     * Start and end point in page space.
     */
    public boolean setLinePoints(PointF start, PointF end) {
        if (annotPtr == 0L || start == null || end == null) {
            return false;
        }
        onAttrWillChange();
        // The points are flattened to four floats, start first and then end.
        return nativeSetLinePoints(annotPtr, start.x, start.y, end.x, end.y);
    }

    public boolean setLineType(LineType headType, LineType tailType) {
        if (annotPtr == 0L) {
            return false;
        }
        onAttrWillChange();
        // A null ending falls back to LINETYPE_NONE, so setLineType(LINETYPE_ARROW, null) sends 1
        // and 0.
        return nativeSetLineType(annotPtr,
                (headType == null ? LineType.LINETYPE_NONE : headType).id,
                (tailType == null ? LineType.LINETYPE_NONE : tailType).id);
    }

    private native boolean nativeSetBorderColor(long annotPtr, int color);

    private native boolean nativeSetBorderAlpha(long annotPtr, int alpha);

    private native boolean nativeSetBorderStyle(long annotPtr, int style, float borderWidth, float[] dashArr);

    private native boolean nativeSetFillColor(long annotPtr, int color);

    private native boolean nativeSetFillAlpha(long annotPtr, int alpha);

    private native boolean nativeSetLinePoints(long annotPtr, float startX, float startY, float endX, float endY);

    private native boolean nativeSetLineType(long annotPtr, int headType, int tailType);

    /**
     * Line ending style (PDF /LE).
     */
    public enum LineType {
        LINETYPE_NONE(0),
        LINETYPE_ARROW(1),
        LINETYPE_CLOSEDARROW(2),
        LINETYPE_SQUARE(3),
        LINETYPE_CIRCLE(4),
        LINETYPE_DIAMOND(5),
        LINETYPE_BUTT(6),
        LINETYPE_ROPENARROW(7),
        LINETYPE_RCLOSEDARROW(8),
        LINETYPE_SLASH(9);

        /**
         * Value passed to the engine; the ids 0 to 9 follow the declaration order.
         */
        public final int id;

        LineType(int id) {
            this.id = id;
        }
    }
}
