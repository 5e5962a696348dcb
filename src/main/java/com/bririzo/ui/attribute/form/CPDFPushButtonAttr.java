/*
 * Fixed, read-only defaults for a new push button: every field is final with only a getter, and
 * the title and font fields together describe the caption drawn on it.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.core.annotation.form.CPDFWidget;

/**
 * A new push button: named by the engine, titled "Button" in black 12-point Helvetica on white,
 * black solid border of width 0.
 */
public class CPDFPushButtonAttr {

    private final String fontName = "Helvetica";
    /**
     * The caption text; fontName, fontSize and fontColor style it.
     */
    private final String buttonTitle = "Button";
    private final float fontSize = 12;
    private final int fontColor = Color.BLACK;
    private final int fillColor = Color.WHITE;
    private final int borderColor = Color.BLACK;
    /**
     * Zero width, while checkbox and radio button defaults use 10; the black border colour and
     * solid style are still stored.
     */
    private final float borderWidth = 0;
    private final CPDFWidget.BorderStyle borderStyle = CPDFWidget.BorderStyle.BS_Solid;

    public String getFontName() {
        return fontName;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public float getFontSize() {
        return fontSize;
    }

    public int getFontColor() {
        return fontColor;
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

    public CPDFWidget.BorderStyle getBorderStyle() {
        return borderStyle;
    }
}
