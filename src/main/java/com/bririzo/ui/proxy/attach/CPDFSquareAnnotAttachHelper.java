/*
 * Lets the user drag out a rectangle on a page view and, on release, turns it into a square
 * annotation on the bound page. onInit must run first to take the reader view, the page view and
 * the square attributes, and setPDFPage must supply the page; onTouchEvent declines every event
 * until all three are set. ACTION_DOWN records the start point and loads the border and fill
 * paints from the attributes. ACTION_MOVE updates the end point and requests a redraw, so onDraw
 * previews the clamped rectangle. ACTION_UP creates the annotation in page coordinates and hands
 * it to the page view.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.attribute.CPDFSquareAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

public class CPDFSquareAnnotAttachHelper implements IAnnotAttachHelper {

    protected CPDFReaderView readerView;

    protected CPDFPageView pageView;

    protected CPDFReaderAttribute readerAttribute;

    protected CPDFSquareAttr squareAttr;


    /**
     * Border width in unzoomed units; it is multiplied by the page view's scale to get the
     * on-screen stroke.
     */
    private float lineWidth;

    /**
     * Read at ACTION_DOWN and applied to the annotation at ACTION_UP, so the style in force at the
     * press is the one saved.
     */
    protected CPDFBorderStyle borderStyle;

    protected CPDFPage tpdfPage;

    /**
     * Press point in page-view pixels; end holds the latest move point that passed the drag
     * threshold.
     */
    private PointF start = new PointF();

    private PointF end = new PointF();

    private Paint linePaint = new Paint();

    private Paint fillPaint = new Paint();

    /**
     * Reused for every preview frame so that drawing allocates no rectangle.
     */
    private  RectF drawRect = new RectF();

    /**
     * Becomes true only after a move passes the 10px threshold on both axes; it gates both the
     * preview and annotation creation on release.
     */
    private boolean isDragging = false;

    /**
     * drawRect inset by half the stroke width, so the border stroke stays inside the dragged area.
     */
    private RectF displayRect = new RectF();

    @Override
    public void onDraw(Canvas canvas) {

        if(!isDragging) {
            return;
        }

        // Normalises the corners for any drag direction: start (300,50) and end (100,200) give
        // left 100, right 300, top 50, bottom 200.
        if (start.x < end.x){
            drawRect.left = start.x;
            drawRect.right = end.x;
        }else {
            drawRect.left = end.x;
            drawRect.right = start.x;
        }
        if (start.y < end.y){
            drawRect.top = start.y;
            drawRect.bottom = end.y;
        }else {
            drawRect.top = end.y;
            drawRect.bottom = start.y;
        }

        // Clamps the preview to the page view so dragging past an edge never draws outside the
        // page.
        if (drawRect.left <= 0){
            drawRect.left = 0;
        }
        if (drawRect.top <= 0){
            drawRect.top = 0;
        }
        if (drawRect.right >= pageView.getWidth()){
            drawRect.right = pageView.getWidth();
        }
        if (drawRect.bottom >= pageView.getHeight()){
            drawRect.bottom = pageView.getHeight();
        }
        // A stroke is centred on the rectangle's edge, so insetting by half keeps its outer edge
        // on drawRect: a 4px stroke gives a 2px inset.
        float half = linePaint.getStrokeWidth() / 2;
        displayRect.set(drawRect.left + half,
                drawRect.top + half,
                drawRect.right - half,
                drawRect.bottom - half);

        // The fill is drawn first so the border is painted on top of it.
        canvas.drawRect(displayRect, fillPaint);
        canvas.drawRect(displayRect, linePaint);
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
        this.squareAttr = readerAttribute.getAnnotAttribute().getSquareAttr();

        // The styles are set here once; ACTION_DOWN sets the stroke style again together with the
        // dash effect.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false declines the gesture until onInit and setPDFPage have both run.
        if(readerView == null || pageView == null || tpdfPage == null) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                // Paint.setColor also replaces the alpha, so the separate border alpha must be
                // applied after it.
                linePaint.setColor(squareAttr.getBorderColor());
                linePaint.setAlpha(squareAttr.getBorderAlpha());
                lineWidth = squareAttr.getBorderWidth();

                borderStyle = squareAttr.getBorderStyle();
                // With no border style, the attribute's border width is used and the path effect
                // stays as it was.
                if (borderStyle != null) {
                    switch (borderStyle.getStyle()) {
                        case Border_Solid:
                            linePaint.setStyle(Paint.Style.STROKE);
                            linePaint.setPathEffect(null);
                            break;
                        case Border_Dashed:
                            float[] dashArr = borderStyle.getDashArr();
                            // DashPathEffect needs an even number of intervals, at least two,
                            // alternating on and off lengths.
                            if (dashArr.length > 0 && dashArr.length % 2 == 0) {
                                linePaint.setStyle(Paint.Style.STROKE);
                                linePaint.setPathEffect(new DashPathEffect(dashArr, 0));
                            } else {
                                // an unusable dash array falls back to a solid line
                                linePaint.setStyle(Paint.Style.STROKE);
                                linePaint.setPathEffect(null);
                            }
                            break;
                    }
                    // The border style's own width overrides the width read from the attributes.
                    lineWidth = borderStyle.getBorderWidth();
                }
                // Converts to view pixels: a width of 2 at scale 1.5 gives a 3px stroke.
                linePaint.setStrokeWidth(lineWidth * pageView.getScaleValue());

                fillPaint.setColor(squareAttr.getFillColor());
                fillPaint.setAlpha(squareAttr.getFillAlpha());
                break;
            case MotionEvent.ACTION_MOVE:
                float curEndX = event.getX();
                float curEndY = event.getY();
                // Both axes must move more than 10px, so a purely horizontal or vertical drag
                // never starts the preview.
                if(Math.abs(curEndX - start.x) > 10 && Math.abs(curEndY - start.y) > 10) {
                    end.set(curEndX, curEndY);
                    isDragging = true;
                    // if can draw, draw ui
                    pageView.invalidate();
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
            case MotionEvent.ACTION_UP:
                // A tap or short drag creates nothing and declines the event.
                if(!isDragging) return false;
                isDragging = false;
                // The annotation is added to the page before its rectangle is known, which is why
                // the empty-page branch below deletes it.
                CPDFSquareAnnotation annot = (CPDFSquareAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.SQUARE);
                if(annot != null && annot.isValid()) {
                    annot.setBorderColor(squareAttr.getBorderColor());
                    annot.setBorderAlpha(squareAttr.getBorderAlpha());
                    annot.setFillColor(squareAttr.getFillColor());
                    annot.setFillAlpha(squareAttr.getFillAlpha());
                    annot.setBorderStyle(borderStyle);
                } else {
                    return false;
                }
                // The rectangle from start to the last move's end, clamped to the page view as
                // onDraw clamps it; drawRect may not have been drawn since the last move.
                RectF rect = new RectF(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.max(start.x, end.x), Math.max(start.y, end.y));
                rect.intersect(0, 0, pageView.getWidth(), pageView.getHeight());
                // Dividing by the scale gives unzoomed coordinates: at scale 2, 200px becomes 100.
                TMathUtils.scaleRectF(rect, rect, 1 / pageView.getScaleValue());
                RectF pageRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
                // An empty unzoomed page size would give a meaningless conversion, so the new
                // annotation is removed instead of being left without a rectangle.
                if (pageRectF.isEmpty()) {
                    tpdfPage.deleteAnnotation(annot);
                    return false;
                }
                // Converts from unzoomed view-layout coordinates to the page's own coordinate
                // space, taking crop mode into account.
                RectF annotRectCorrect = tpdfPage.convertRectToPage(readerView.isCropMode(), pageRectF.width(), pageRectF.height(), rect);
                rect.set(annotRectCorrect);
                annot.setRect(rect);

                // Rebuilds the appearance after the colours, style and rectangle are set, so it
                // matches them.
                annot.updateAp();

                pageView.addAnnotation(annot, true);
                return true;

        }
        // Down, move and cancel return true so that later events of the same gesture keep
        // arriving.
        return true;
    }

    @Override
    public void setPDFPage(CPDFPage pdfPage) {
        this.tpdfPage = pdfPage;
    }
}
