package com.bririzo.core.utils;

import android.graphics.Color;

/**
 * Colour conversions between Android ints and the engine's float components (0..1).
 */
public class ColorUtils {

    /**
     * The RGB of color with the given alpha (0..255) put in its top byte.
     */
    public static int argbToRGB(int color, int alpha) {
        return (alpha & 0xFF) << 24 | (color & 0x00FFFFFF);
    }

    /**
     * {r, g, b} or {r, g, b, a} in 0..1 to a colour int; fully opaque without a fourth component.
     * null or fewer than three components give 0.
     */
    public static int parseColor(float[] components) {
        if (components == null || components.length < 3) {
            return 0;
        }
        int alpha = components.length > 3 ? toByte(components[3]) : 0xFF;
        return Color.argb(alpha, toByte(components[0]), toByte(components[1]), toByte(components[2]));
    }

    /**
     * A colour int to {r, g, b, a} in 0..1.
     */
    public static float[] toFloatArray(int color) {
        return new float[]{
                Color.red(color) / 255f,
                Color.green(color) / 255f,
                Color.blue(color) / 255f,
                Color.alpha(color) / 255f};
    }

    private static int toByte(float component) {
        return Math.max(0, Math.min(255, Math.round(component * 255f)));
    }
}
