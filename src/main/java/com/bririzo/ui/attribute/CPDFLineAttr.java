package com.bririzo.ui.attribute;

import android.graphics.Color;

import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFLineAnnotation;

/**
 * Look of a drawn line: a red 5-unit solid stroke (its width given through the border style),
 * an open arrow at the tail and no ending fill. Widths are in unzoomed page-view units; alphas
 * are 0-255.
 */
public class CPDFLineAttr {

    private final int borderColor = Color.RED;

    private final int borderAlpha = 255;

    private final float borderWidth = 5f;

    private final int fillColor = 0;

    private final int fillAlpha = 255;

    private final CPDFBorderStyle borderStyle = new CPDFBorderStyle(CPDFBorderStyle.Style.Border_Solid, borderWidth, null);

    private final CPDFLineAnnotation.LineType headType = CPDFLineAnnotation.LineType.LINETYPE_NONE;

    private final CPDFLineAnnotation.LineType tailType = CPDFLineAnnotation.LineType.LINETYPE_ARROW;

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
     * 0 leaves closed endings unfilled.
     */
    public int getFillColor() {
        return fillColor;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    /**
     * May be null; when set, its width replaces getBorderWidth.
     */
    public CPDFBorderStyle getBorderStyle() {
        return borderStyle;
    }

    public CPDFLineAnnotation.LineType getHeadType() {
        return headType;
    }

    public CPDFLineAnnotation.LineType getTailType() {
        return tailType;
    }
}
