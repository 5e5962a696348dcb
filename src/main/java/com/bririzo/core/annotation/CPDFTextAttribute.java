package com.bririzo.core.annotation;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Default appearance of annotation text (PDF /DA): font name, font size and colour.
 */
public class CPDFTextAttribute {
    private final String fontName;
    private final float fontSize;
    private final int color;

    public CPDFTextAttribute(String fontName, float fontSize, int color) {
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.color = color;
    }

    public String getFontName() {
        return fontName;
    }

    public float getFontSize() {
        return fontSize;
    }

    public int getColor() {
        return color;
    }

    /**
     * Maps a PDF font name (standard 14 names and their common aliases) to a platform typeface.
     */
    public static class FontNameHelper {

        /**
         * Returns null when the name matches no known family.
         */
        public static Typeface getTypeface(Context context, String fontName) {
            if (fontName == null || fontName.isEmpty()) {
                return null;
            }
            String name = fontName.toLowerCase();
            Typeface family;
            if (name.startsWith("courier")) {
                family = Typeface.MONOSPACE;
            } else if (name.startsWith("times")) {
                family = Typeface.SERIF;
            } else if (name.startsWith("helvetica") || name.startsWith("arial")) {
                family = Typeface.SANS_SERIF;
            } else {
                return null;
            }
            boolean bold = name.contains("bold");
            boolean italic = name.contains("italic") || name.contains("oblique");
            int style = bold ? (italic ? Typeface.BOLD_ITALIC : Typeface.BOLD) : (italic ? Typeface.ITALIC : Typeface.NORMAL);
            return Typeface.create(family, style);
        }
    }
}
