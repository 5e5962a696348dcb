package com.bririzo.ui.attribute;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Look settings of a reader view: annotation defaults, the bookmark mark and the search
 * highlight paints.
 */
public class CPDFReaderAttribute {

    /**
     * Drawn at the top right of a bookmarked page; none by default.
     */
    public Bitmap bookmarkImage;

    /**
     * Source rect of bookmarkImage.
     */
    public Rect bookmarkImageRect;

    /**
     * Paints the current search hit.
     */
    public Paint searchtextfocusedPaint = new Paint();

    /**
     * Paints the other search hits.
     */
    public Paint searchtextNormalPaint = new Paint();

    private final CPDFAnnotAttribute annotAttribute = new CPDFAnnotAttribute();

    public CPDFReaderAttribute() {
        searchtextfocusedPaint.setStyle(Paint.Style.FILL);
        searchtextfocusedPaint.setColor(0x80FF9800);
        searchtextNormalPaint.setStyle(Paint.Style.FILL);
        searchtextNormalPaint.setColor(0x60FFEB3B);
    }

    public CPDFAnnotAttribute getAnnotAttribute() {
        return annotAttribute;
    }
}
