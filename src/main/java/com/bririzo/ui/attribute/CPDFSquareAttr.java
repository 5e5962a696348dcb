package com.bririzo.ui.attribute;

import android.graphics.Color;

import com.bririzo.core.annotation.CPDFBorderStyle;

/**
 * Look of a drawn rectangle: a red 5-unit solid border and no fill. Widths are in unzoomed
 * page-view units; alphas are 0-255. The width reaches the annotation only through the border
 * style, the one width setter of the core.
 */
public class CPDFSquareAttr {

    private final int borderColor = Color.RED;

    private final int borderAlpha = 255;

    private final float borderWidth = 5f;

    private final CPDFBorderStyle borderStyle = new CPDFBorderStyle(CPDFBorderStyle.Style.Border_Solid, borderWidth, null);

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
