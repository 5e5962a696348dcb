/*
 * Draws a square annotation on a page view, lets the user move or resize it by touch, and writes
 * the changed rectangle back to the PDF in a background job. onAnnotAttrChange loads the
 * annotation's rectangle into the view-space `area` and its border and fill into the paints.
 * onDraw scales `area` by the zoom and, while focused, draws a dashed frame with four corner
 * handles and stores their hit boxes. onTouchEvent relies on those stored hit boxes, so a drag can
 * only start after a focused draw. Each move passes `area` to
 * CPDFAnnotationDragHelper.translateAnnotation, and lifting the finger queues updateAnnotAttr,
 * which converts `area` back to page space, sets the rect, rebuilds the appearance and then
 * re-reads the attributes on the UI thread.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFSquareAnnotImpl extends CPDFAnnotImpl<CPDFSquareAnnotation> {

    private CPDFBorderStyle borderStyle;

    private Paint linePaint = new Paint();

    private Paint fillPaint = new Paint();

    private RectF drawRect = new RectF();

    private RectF fillRect = new RectF();

    /**
     * Rectangle in view coordinates at the unzoomed page size. The worker job in updateAnnotAttr
     * reads it off the UI thread.
     */
    private volatile RectF area = new RectF();

    /**
     * Shared by every instance. The first flag controls the magnifier for handle (resize) drags,
     * and the second controls it for whole-body (TAP_RECT) drags.
     */
    public static boolean enableZoomShowMagnifier = false;
    public static boolean enableDragShowMagnifier = false;

    /**
     * Dash pattern for the focus frame. It is also the fallback for dashed borders whose own dash
     * array is empty or odd in length.
     */
    public static float[] DefaultDashArr = new float[]{8, 8};

    /**
     * Border width in unzoomed units. It changes only when the annotation has a border style, and
     * onDraw multiplies it by the zoom.
     */
    private float lineWidth;

    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    private CPDFSquareAnnotation squareAnnotation;

    /**
     * Chosen on ACTION_DOWN by which corner handle was hit. TAP_RECT means the body was hit, so
     * the drag moves the annotation instead of resizing it.
     */
    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;

    private int frameColor = Color.parseColor("#48B7F7");

    private Paint framePaint;

    private Paint nodePaint;

    private float frameLineWidth;

    /**
     * These hit boxes are rewritten on every focused onDraw, and the touch handling reads them as
     * they were last drawn.
     */
    private RectF focusedAnnotationDrawArea = new RectF();
    private RectF focusedDrawRect = new RectF();
    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();
    /**
     * Handle hit-box size (20dp) and drawn handle radius (4dp), both set in onInit.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;

    /**
     * Raw pointer position of the previous event. Each move uses only the difference from it.
     */
    private float oldRawX, oldRawY;

    @Override
    public CPDFSquareAnnotation onGetAnnotation() {
        return squareAnnotation;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFSquareAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        this.squareAnnotation = annotation;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        frameLineWidth = CPDFScreenUtils.dp2px(readerView.getContext(), 1);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(readerView.getContext(), 20);
        RADIUS = CPDFScreenUtils.dp2px(readerView.getContext(), 4);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        framePaint.setPathEffect(new DashPathEffect(DefaultDashArr, 0));

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    private void updateAnnotAttr() {
        if (readerView != null) {
            // Only the newest area is written, so a write still pending from an earlier lift is
            // dropped.
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    // The page or annotation can become invalid between enqueue and run, so
                    // everything is checked again on the worker.
                    if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() || area == null || area.isEmpty() || squareAnnotation == null || !squareAnnotation.isValid()) {
                        return false;
                    }

                    RectF size = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (size.isEmpty()) {
                        return false;
                    }

                    // Maps the view-space area at the unzoomed page size into PDF page space,
                    // honouring crop mode.
                    RectF rect = pdfPage.convertRectToPage(readerView.isCropMode(), size.width(), size.height(), area);

                    // updateAp runs only when setRect succeeds. A false result skips the UI
                    // refresh in onPostExecute.
                    if (squareAnnotation.setRect(rect) && squareAnnotation.updateAp()) {
                        return true;
                    }

                    return false;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // The area and paints that onDraw and the touches read are re-read on the UI
                    // thread.
                    if (result) {
                        onAnnotAttrChange();
                    }
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    @Override
    public void onAnnotAttrChange() {
        if (readerView != null && pageView != null) {
            RectF size = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (size.isEmpty()) {
                return;
            }
            // Reverse of the conversion in updateAnnotAttr: the page rect becomes unzoomed view
            // coordinates.
            area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), size.width(), size.height(), squareAnnotation.getRect()));

            int color = squareAnnotation.getBorderColor();
            // A colour of 0 means no border. The stroke is still drawn, but with alpha 0.
            if (color != 0) {
                linePaint.setColor(color);
                linePaint.setAlpha(squareAnnotation.getBorderAlpha());
            } else {
                linePaint.setAlpha(0);
            }

            this.borderStyle = squareAnnotation.getBorderStyle();
            if (borderStyle != null) {
                // For styles other than these two, the previous path effect is kept.
                switch (borderStyle.getStyle()) {
                    case Border_Dashed: {
                        float[] dashArr = borderStyle.getDashArr();
                        linePaint.setStyle(Paint.Style.STROKE);
                        // DashPathEffect needs an even number of intervals, at least two. For
                        // example, a dash array of {3} falls back to {8, 8}.
                        if (dashArr.length > 0 && dashArr.length % 2 == 0) {
                            linePaint.setPathEffect(new DashPathEffect(dashArr, 0));
                        } else {
                            linePaint.setPathEffect(new DashPathEffect(DefaultDashArr, 0));
                        }
                        break;
                    }
                    case Border_Solid:
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setPathEffect(null);
                        break;
                }

                lineWidth = borderStyle.getBorderWidth();
            }

            color = squareAnnotation.getFillColor();
            if (color != 0) {
                fillPaint.setColor(color);
                fillPaint.setAlpha(squareAnnotation.getFillAlpha());
            } else {
                fillPaint.setAlpha(0);
            }
        }
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        super.onDraw(canvas, scale);

        TMathUtils.scaleRectF(area, drawRect, scale);

        float lw = lineWidth * scale;
        // The handle hit boxes grow with the zoomed stroke so they stay outside it.
        float touchBounds = TOUCHBOUNDS + lw;
        // Android centres strokes on the path, so the rect is inset by half a stroke to keep the
        // border inside the annotation. For example, lineWidth 2 at scale 1.5 gives lw 3 and
        // offset 1.5, so edges 100..200 become 101.5..198.5 and the stroke still covers 100..200.
        float offset = lw / 2.0f;
        drawRect.set(drawRect.left + offset, drawRect.top + offset, drawRect.right - offset, drawRect.bottom - offset);
        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            focusedAnnotationDrawArea.set(focusedDrawRect.left - touchBounds, focusedDrawRect.top - touchBounds, focusedDrawRect.right + touchBounds, focusedDrawRect.bottom + touchBounds);
            // Each node is a touchBounds-sized square lying just outside its corner of the border.
            left_top_node.set(focusedDrawRect.left - touchBounds, focusedDrawRect.top - touchBounds, focusedDrawRect.left, focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - touchBounds, focusedDrawRect.right + touchBounds, focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - touchBounds, focusedDrawRect.bottom, focusedDrawRect.left, focusedDrawRect.bottom + touchBounds);
            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom, focusedDrawRect.right + touchBounds, focusedDrawRect.bottom + touchBounds);

            // The frame runs through the handle centres, which is half of touchBounds outside the
            // border. With touchBounds 20, that is 10 px out.
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());
            canvas.drawRect(focusedDrawRect, framePaint);
            canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
        }

        linePaint.setStrokeWidth(lw);

        // The fill is inset by another half stroke, so it ends at the stroke's inner edge and does
        // not sit under a translucent border. The fill is drawn first so the border is painted
        // over it.
        fillRect.set(drawRect.left + offset, drawRect.top + offset, drawRect.right - offset, drawRect.bottom - offset);
        canvas.drawRect(fillRect, fillPaint);
        canvas.drawRect(drawRect, linePaint);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // A tap outside clears focus. A tap inside focuses only if checkFocusable allows it, and
        // the return value reports the resulting focus.
        if (area != null && area.contains(x, y)) {
            if (!checkFocusable()) {
                return false;
            }
            setFocused(true);

            showContextMenu(readerView, pageView, area);
        }else {
            setFocused(false);
        }

        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if(pageView == null){
            return false;
        }
        float scale = pageView.getScaleValue();
        switch (e.getAction()){
            case MotionEvent.ACTION_DOWN:
                // If no focused draw has happened yet, this rect is still empty, so contains is
                // false and the event is not taken.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(e.getX(), e.getY())) {
                    dragMode = CPDFAnnotationDragHelper.touchOnNode(e.getX(), e.getY(), left_top_node, right_top_node, left_bottom_node, right_bottom_node);
                    oldRawX = e.getRawX();
                    oldRawY = e.getRawY();
                    dismissContextMenu(readerView);
                    if (readerView != null) {
                        // A write queued by an earlier lift is cancelled so it cannot land in the
                        // middle of this drag.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    // show magnifier
                    if ((dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                            || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                        updateMagnifier(e.getX(), e.getY());
                        showMagnifierWindow();
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Raw screen deltas are divided by the zoom to get unzoomed units. For example, 30
                // px at scale 2 moves `area` by 15.
                float deltaX = (e.getRawX() - oldRawX) / scale;
                float deltaY = (e.getRawY() - oldRawY) / scale;
                CPDFAnnotationDragHelper.translateAnnotation(squareAnnotation, area, dragMode, deltaX, deltaY, scale, pageView.getWidth(), pageView.getHeight());
                // Saving the position on every move keeps each delta incremental rather than
                // measured from the down point.
                oldRawX = e.getRawX();
                oldRawY = e.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }

                if ((dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                        || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(e.getX(), e.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
            // ACTION_UP has no break, so after queuing the write it also runs this branch and
            // hides the magnifier.
            case MotionEvent.ACTION_CANCEL:
                // hide magnifier
                dismissMagnifierWindow();
                return true;

        }
        // Every other action is reported as consumed.
        return true;
    }

}
