/*
 * Value holder with final fields for one border; the square and line setters unpack it into a
 * style id, a width and a dash array for the engine.
 */
package com.bririzo.core.annotation;

/**
 * Border of a square, circle or line annotation (PDF /BS): style, width and dash pattern.
 */
public class CPDFBorderStyle {
    private final Style style;
    private final float borderWidth;
    /**
     * The array passed in is kept as it is, not copied, so later writes to it show through
     * getDashArr().
     */
    private final float[] dashArr;

    public CPDFBorderStyle(Style style, float borderWidth, float[] dashArr) {
        this.style = style;
        this.borderWidth = borderWidth;
        this.dashArr = dashArr;
    }

    public Style getStyle() {
        return style;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public float[] getDashArr() {
        return dashArr;
    }

    public enum Style {
        Border_Solid(0),
        Border_Dashed(1),
        Border_Beveled(2),
        Border_Inset(3),
        Border_Underline(4);

        /**
         * Code that the setters send to the engine for this style.
         */
        public final int id;

        Style(int id) {
            this.id = id;
        }
    }
}
