/*
 * Fixed defaults for a newly created checkbox widget; every field is final and has only a getter,
 * so none can be changed through this object.
 */
package com.bririzo.ui.attribute.form;

import android.graphics.Color;

import com.bririzo.core.annotation.form.CPDFCheckboxWidget;
import com.bririzo.core.annotation.form.CPDFWidget;

/**
 * A new checkbox: ticked, a black tick and solid black border of width 10 on white, named by
 * the engine.
 */
public class CPDFCheckboxAttr {

    /**
     * A new checkbox starts checked, so its tick is visible as soon as it is placed.
     */
    private final boolean checked = true;
    private final CPDFCheckboxWidget.CheckboxStyle checkboxStyle = CPDFCheckboxWidget.CheckboxStyle.CHECKBOX_TICK;
    private final CPDFWidget.CheckStyle checkStyle = CPDFWidget.CheckStyle.CK_Check;
    private final CPDFWidget.BorderStyle borderStyle = CPDFWidget.BorderStyle.BS_Solid;
    private final int fillColor = Color.WHITE;
    private final int borderColor = Color.BLACK;
    private final int color = Color.BLACK;
    /**
     * Width 10, against 0 for the push button and text field defaults.
     */
    private final float borderWidth = 10;

    public boolean isChecked() {
        return checked;
    }

    public CPDFCheckboxWidget.CheckboxStyle getCheckboxStyle() {
        return checkboxStyle;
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
