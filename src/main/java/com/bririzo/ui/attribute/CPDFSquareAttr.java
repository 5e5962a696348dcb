package com.bririzo.ui.attribute;

import android.graphics.Color;

import com.bririzo.core.annotation.CPDFBorderStyle;

/**
 * Look of a drawn rectangle: a red 5-unit border with no border style and no fill. Widths are
 * in unzoomed page-view units; alphas are 0-255.
 */
public class CPDFSquareAttr {

    private final int borderColor = Color.RED;

    private final int borderAlpha = 255;

    private final float borderWidth = 5f;

    private final CPDFBorderStyle borderStyle = null;

    private final int fillColor = Color.TRANSPARENT;

    private final int fillAlpha = 0;

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderAlpha() {
        return borderAlpha;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * May be null; when set, its width replaces getBorderWidth.
     */
    public CPDFBorderStyle getBorderStyle() {
        return borderStyle;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }
}
