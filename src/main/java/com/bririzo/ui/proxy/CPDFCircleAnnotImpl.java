/*
 * Shows an oval annotation on a PDF page view and lets the user move or resize it by touch. onInit
 * sets up the paints and sizes, onAnnotAttrChange copies the annotation's rect, colors and border
 * style into view-space state, and onDraw scales that state by zoom to draw the oval and, when
 * focused, a dashed frame with four corner handles. A tap sets focus; a press inside the focused
 * bounds picks a drag mode, each move shifts the shared area rect, and release queues a background
 * job that writes area back to the page and then refreshes from the stored rect. onInit must run
 * before drawing. The handle rects used for hit testing are filled only by a focused onDraw.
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
import com.bririzo.core.annotation.CPDFCircleAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFCircleAnnotImpl extends CPDFAnnotImpl<CPDFCircleAnnotation> {
    private CPDFCircleAnnotation circleAnnotation;
    private Paint linePaint = new Paint();
    private Paint fillPaint = new Paint();
    private RectF drawRect = new RectF();
    private RectF fillRect = new RectF();
    /**
     * Bounds of the annotation in view space at zoom 1. onAnnotAttrChange fills it from the page
     * rect, the drag helper changes it during a gesture, and updateAnnotAttr converts it back to
     * page space.
     */
    private RectF area = new RectF();
    private CPDFBorderStyle borderStyle;
    /**
     * Border width in page units. It keeps its earlier value, starting at 0, when the annotation
     * has no border style, and it is multiplied by zoom for the stroke and the insets.
     */
    private float lineWidth;
    /**
     * Only the latest write-back job is kept, and any queued one is cancelled before a new job is
     * queued or a new touch starts.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;
    /**
     * Set on ACTION_DOWN and read by each ACTION_MOVE. TAP_RECT selects the drag magnifier flag,
     * and any other mode selects the zoom magnifier flag.
     */
    private CPDFAnnotationDragHelper.DragMode dragMode;
    /**
     * Used as 8 on, 8 off for the focus frame and as the fallback pattern for dashed borders.
     */
    public static float[] DefaultDashArr = new float[]{8, 8};

    private Paint framePaint;
    private float frameLineWidth;
    private float TOUCHBOUNDS;
    private Paint nodePaint;
    private float RADIUS;
    private int frameColor = Color.parseColor("#48B7F7");

    /**
     * Raw screen position of the previous touch event. Each move measures its delta from here and
     * then resets it, so movement is applied step by step.
     */
    private float oldRawX;
    private float oldRawY;

    /**
     * Annotation bounds plus a touchBounds margin, from the last focused draw. It stays empty
     * until then, so ACTION_DOWN matches nothing before the annotation has been drawn focused.
     */
    private RectF focusedAnnotationDrawArea = new RectF();
    private RectF focusedDrawRect = new RectF();
    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();
    /**
     * These flags are static, so they apply to every instance, and both default to false.
     */
    public static boolean enableZoomShowMagnifier;
    public static boolean enableDragShowMagnifier;

    public CPDFCircleAnnotImpl() {
    }

    @Override
    public CPDFCircleAnnotation onGetAnnotation() {
        return circleAnnotation;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFCircleAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        this.circleAnnotation = annotation;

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
            // Cancelling first means that rapid edits leave at most one pending write.
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    // Any missing or invalid object, or an empty area, makes the job return false,
                    // so onPostExecute skips the refresh.
                    if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() || area == null || area.isEmpty() || circleAnnotation == null || !circleAnnotation.isValid()) {
                        return false;
                    }
                    // This uses the same no-zoom page size as onAnnotAttrChange, so the conversion
                    // here is the inverse of the one that filled area.
                    RectF pageRectf = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageRectf.isEmpty()) {
                        return false;
                    }
                    RectF rectF = pdfPage.convertRectToPage(readerView.isCropMode(), pageRectf.width(), pageRectf.height(),
                            area);
                    // updateAp runs only if setRect succeeded. Re-reading the stored rect then, on
                    // the UI thread, keeps area in step with what the page holds.
                    if (circleAnnotation.setRect(rectF) && circleAnnotation.updateAp()) {
                        return true;
                    }
                    return false;
                }

                @Override
                public void onPostExecute(Boolean result) {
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
            RectF pageRectf = readerView.getPageNoZoomSize(pageView.getPageNum());
            if (pageRectf.isEmpty()) {
                return;
            }
            // Convert the annotation rect from page coordinates to view coordinates.
            if (readerView == null) {
                return;
            }
            area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageRectf.width(), pageRectf.height(),
                    circleAnnotation.getRect()));
            int borderColor = circleAnnotation.getBorderColor();
            // A border color of 0 means no visible border: only the alpha is cleared, so the oval
            // is still stroked but draws nothing, and the old color stays in the paint.
            if (borderColor != 0) {
                linePaint.setColor(borderColor);
                linePaint.setAlpha(circleAnnotation.getBorderAlpha());
            } else {
                linePaint.setAlpha(0);
            }
            borderStyle = circleAnnotation.getBorderStyle();
            if (borderStyle != null) {
                // Only the solid and dashed styles change the paint. Any other style keeps the
                // previous style and path effect.
                switch (borderStyle.getStyle()) {
                    case Border_Solid:
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setPathEffect(null);
                        break;
                    case Border_Dashed:
                        float[] dashArr = borderStyle.getDashArr();
                        linePaint.setStyle(Paint.Style.STROKE);
                        // DashPathEffect needs an even number of intervals, so an odd array such
                        // as {4, 2, 1}, or an empty one, falls back to {8, 8}.
                        if (dashArr.length > 0 && dashArr.length % 2 == 0) {
                            linePaint.setPathEffect(new DashPathEffect(dashArr, 0));
                        } else {
                            linePaint.setPathEffect(new DashPathEffect(DefaultDashArr, 0));
                        }
                        break;
                }
                lineWidth = borderStyle.getBorderWidth();
            }
            int fillColor = circleAnnotation.getFillColor();
            if (fillColor != 0) {
                fillPaint.setColor(fillColor);
                fillPaint.setAlpha(circleAnnotation.getFillAlpha());
            } else {
                fillPaint.setAlpha(0);
            }
        }
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float zoom) {
        // Scales the zoom-1 area to screen size; for example, a 100-wide area at zoom 2 becomes
        // 200 wide.
        TMathUtils.scaleRectF(area, drawRect, zoom);
        float halfLineW = lineWidth * zoom / 2;
        // Insets by half the stroke so the centered stroke stays inside the scaled bounds. With
        // lineWidth 4 and zoom 2, halfLineW is 4 and the 200-wide rect shrinks to 192.
        drawRect.set(drawRect.left + halfLineW, drawRect.top + halfLineW, drawRect.right - halfLineW, drawRect.bottom - halfLineW);

        // Each corner node's touch area extends TOUCHBOUNDS plus the scaled line width.
        float touchBounds = TOUCHBOUNDS + lineWidth * zoom;
        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            focusedAnnotationDrawArea.set(focusedDrawRect.left - touchBounds, focusedDrawRect.top - touchBounds,
                    focusedDrawRect.right + touchBounds, focusedDrawRect.bottom + touchBounds);
            // Each handle is a touchBounds square touching one corner of the oval's box from
            // outside. With touchBounds 40 and drawRect left 100, top 50, the top-left handle
            // spans 60 to 100 by 10 to 50, and its dot is drawn at 80, 30.
            left_top_node.set(focusedDrawRect.left - touchBounds, focusedDrawRect.top - touchBounds,
                    focusedDrawRect.left, focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - touchBounds,
                    focusedDrawRect.right + touchBounds, focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - touchBounds, focusedDrawRect.bottom,
                    focusedDrawRect.left, focusedDrawRect.bottom + touchBounds);
            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom,
                    focusedDrawRect.right + touchBounds, focusedDrawRect.bottom + touchBounds);
            // The frame runs through the handle centers, so it sits touchBounds / 2 outside the oval.
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());
            canvas.drawRect(focusedDrawRect, framePaint);
            canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
        }
        // The stroke width is reset on each draw because zoom can change between draws.
        linePaint.setStrokeWidth(lineWidth * zoom);
        // The fill is inset another half stroke so it ends at the stroke's inner edge, 8 px in
        // from the scaled bounds in the example above. It is drawn before the border so the border
        // lies on top.
        fillRect.set(drawRect.left + halfLineW, drawRect.top + halfLineW, drawRect.right - halfLineW, drawRect.bottom - halfLineW);
        canvas.drawOval(fillRect, fillPaint);
        canvas.drawOval(drawRect, linePaint);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            if (!checkFocusable()) {
                return false;
            }
            this.setFocused(true);
            showContextMenu(readerView, pageView, area);
        } else {
            this.setFocused(false);
        }
        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float zoom = pageView != null ? pageView.getScaleValue() : 1.0f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The press is claimed only inside the focused bounds. Otherwise it returns false
                // so other handlers can take it.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    dragMode = CPDFAnnotationDragHelper.touchOnNode(
                            event.getX(), event.getY(),
                            left_top_node, right_top_node, left_bottom_node, right_bottom_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    dismissContextMenu(readerView);
                    if (readerView != null) {
                        // This stops a job from an earlier gesture from reading area while this
                        // drag is changing it.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier ||
                            dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // Raw pixel deltas are divided by zoom to reach area's zoom-1 units; for example,
                // a 30 px move at zoom 1.5 gives 20.
                float diff_x = (event.getRawX() - oldRawX) / zoom;
                float diff_y = (event.getRawY() - oldRawY) / zoom;
                // The helper applies the delta to area according to dragMode, bounded by the page
                // view's size, and invalidate then redraws from the changed area.
                CPDFAnnotationDragHelper.translateAnnotation(circleAnnotation, area, dragMode, diff_x, diff_y, zoom, pageView.getWidth(), pageView.getHeight());
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier ||
                        dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                    updateMagnifier(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Only ACTION_UP writes the new rect back and reopens the menu. Both UP and CANCEL
                // close the magnifier.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    updateAnnotAttr();
                    showContextMenu(readerView, pageView, area);
                }
                dismissMagnifierWindow();
                return true;

        }
        // Any other action is consumed as well, so touch events stay with this annotation.
        return true;
    }
}
