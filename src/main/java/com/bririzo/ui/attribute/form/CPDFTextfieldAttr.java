/*
 * Fixed, read-only defaults for a new text field: every field is final with only a getter, so a
 * caller wanting other values must set them on the widget it creates rather than here.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.core.annotation.CPDFTextAlignment;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;

/**
 * A new text field: named by the engine, single-line, left-aligned black 12-point Helvetica on
 * white, solid black border of width 0, and not a date field.
 */
public class CPDFTextfieldAttr {

    private final String fontName = "Helvetica";
    private final float fontSize = 12;
    /**
     * false keeps the field to one line of text.
     */
    private final boolean multiline = false;
    private final int fontColor = Color.BLACK;
    private final int fillColor = Color.WHITE;
    private final int borderColor = Color.BLACK;
    /**
     * Left alignment applies to the single line of black 12-point text defined above.
     */
    private final CPDFTextAlignment textAlignment = CPDFTextAlignment.ALIGNMENT_LEFT;
    /**
     * TextField_Normal is stored, so by the rule on the getter below a new field is a plain text
     * field and not a date field.
     */
    private final CPDFTextWidget.TextFiledSpecial textFiledSpecial = CPDFTextWidget.TextFiledSpecial.TextField_Normal;
    /**
     * Zero width, as for the push button default; the solid style and black border colour are
     * still stored.
     */
    private final float borderWidth = 0;
    private final CPDFWidget.BorderStyle borderStyle = CPDFWidget.BorderStyle.BS_Solid;

    public String getFontName() {
        return fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public boolean isMultiline() {
        return multiline;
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

    public CPDFTextAlignment getTextAlignment() {
        return textAlignment;
    }

    /**
     * Only TextField_Date makes a date field.
     */
    public CPDFTextWidget.TextFiledSpecial getTextFiledSpecial() {
        return textFiledSpecial;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public CPDFWidget.BorderStyle getBorderStyle() {
        return borderStyle;
    }
}
