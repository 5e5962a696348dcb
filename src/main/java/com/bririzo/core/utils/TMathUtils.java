package com.bririzo.core.utils;

import android.graphics.PointF;
import android.graphics.RectF;

public class TMathUtils {

    /**
     * Writes src scaled by scale into dst; dst may be src.
     */
    public static void scaleRectF(RectF src, RectF dst, float scale) {
        if (src == null || dst == null) {
            return;
        }
        dst.set(src.left * scale, src.top * scale, src.right * scale, src.bottom * scale);
    }

    /**
     * Writes src scaled by scale into dst; dst may be src.
     */
    public static void scalePointF(PointF src, PointF dst, float scale) {
        if (src == null || dst == null) {
            return;
        }
        dst.set(src.x * scale, src.y * scale);
    }
}
