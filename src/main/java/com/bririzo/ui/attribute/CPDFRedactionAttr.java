package com.bririzo.ui.attribute;

import android.graphics.Color;

import com.bririzo.core.annotation.CPDFTextAttribute;

/**
 * Look of a redaction mark: black fill, red outline, and the overlay text's attribute.
 */
public class CPDFRedactionAttr {

    private final int fillColor = Color.BLACK;

    private final int outlineColor = Color.RED;

    private final CPDFTextAttribute textAttribute = new CPDFTextAttribute("Helvetica", 12, Color.RED);

    public int getFillColor() {
        return fillColor;
    }

    public CPDFTextAttribute getTextAttribute() {
        return textAttribute;
    }

    public int getOutlineColor() {
        return outlineColor;
    }
}
