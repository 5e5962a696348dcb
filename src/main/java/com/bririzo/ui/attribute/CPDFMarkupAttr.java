package com.bririzo.ui.attribute;

/**
 * Colour and alpha (0-255) of a text markup (highlight, underline, strikeout, squiggly).
 */
public class CPDFMarkupAttr {

    private final int color;

    private final int alpha;

    public CPDFMarkupAttr(int color, int alpha) {
        this.color = color;
        this.alpha = alpha;
    }

    public int getColor() {
        return color;
    }

    public int getAlpha() {
        return alpha;
    }
}
