package com.bririzo.ui.attribute.form;

import android.graphics.Color;

/**
 * A new listbox: named by the engine, black 12-point Helvetica on white, black border of width 10.
 */
public class CPDFListboxAttr {

    private final float fontSize = 12;
    private final int fontColor = Color.BLACK;
    private final String fontName = "Helvetica";
    private final int fillColor = Color.WHITE;
    private final int borderColor = Color.BLACK;
    private final float borderWidth = 10;

    public float getFontSize() {
        return fontSize;
    }

    public int getFontColor() {
        return fontColor;
    }

    /**
     * Empty means Helvetica.
     */
    public String getFontName() {
        return fontName;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }
}
