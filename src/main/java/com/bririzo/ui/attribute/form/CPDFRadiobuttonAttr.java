package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.core.annotation.form.CPDFWidget;

/**
 * A new radio button: checked, a red circle mark inside a solid black border of width 10 on
 * white, named by the engine.
 */
public class CPDFRadiobuttonAttr {

    private final boolean checked = true;
    private final CPDFWidget.CheckStyle checkStyle = CPDFWidget.CheckStyle.CK_Circle;
    private final CPDFWidget.BorderStyle borderStyle = CPDFWidget.BorderStyle.BS_Solid;
    private final int fillColor = Color.WHITE;
    private final int borderColor = Color.BLACK;
    private final int color = Color.RED;
    private final float borderWidth = 10;

    public boolean isChecked() {
        return checked;
    }

    public CPDFWidget.CheckStyle getCheckStyle() {
        return checkStyle;
    }

    public CPDFWidget.BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    /**
     * Colour of the check mark.
     */
    public int getColor() {
        return color;
    }

    public float getBorderWidth() {
        return borderWidth;
    }
}
