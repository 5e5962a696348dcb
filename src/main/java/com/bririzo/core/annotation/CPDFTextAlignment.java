package com.bririzo.core.annotation;

/**
 * Text alignment of a form field (PDF /Q).
 */
public enum CPDFTextAlignment {
    ALIGNMENT_LEFT(0),
    ALIGNMENT_CENTER(1),
    ALIGNMENT_RIGHT(2);

    public final int id;

    CPDFTextAlignment(int id) {
        this.id = id;
    }

    /**
     * An unmatched id returns ALIGNMENT_LEFT.
     */
    public static CPDFTextAlignment valueOf(int id) {
        for (CPDFTextAlignment alignment : CPDFTextAlignment.values()) {
            if (alignment.id == id) {
                return alignment;
            }
        }
        return ALIGNMENT_LEFT;
    }
}
