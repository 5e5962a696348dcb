/*
 * Renders a free-text PDF annotation on a page view and lets the user move or resize it by touch.
 * onAnnotAttrChange maps the annotation's page rect into unzoomed view coordinates in area, and
 * onDraw scales that area, requests an appearance bitmap through Glide, draws the dashed focus
 * frame with four mid-edge handles and then paints the bitmap turned to the page rotation.
 * onTouchEvent picks a drag mode on down, feeds scale-corrected deltas to the drag helper on move,
 * and on up writes area back to the page through updateAnnotAttrNow, while updateAnnotAttr does
 * the same write as a background job. onInit must run before drawing or touch handling, since it
 * creates the frame and node paints and sets TOUCHBOUNDS.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFTextAttribute;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.proxy.CPDFAnnotationDragHelper.DragMode;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

import unnamed.AnnotAppearanceModel;

public class CPDFFreetextAnnotImpl extends CPDFAnnotDefaultImpl {
    private int lineColor = Color.BLACK;

    private int lineAlpha = 255;
    private CPDFTextAttribute textAttribute;
    private CPDFFreetextAnnotation.Alignment alignment;
    private String freetextContent;
    private CPDFFreetextAnnotation freetextAnnotation;
    /**
     * Last raw screen position of the gesture; each move measures its delta from here and then
     * overwrites it, so deltas never add up twice.
     */
    private float oldRawX;
    private float oldRawY;
    private RectF tmpArea = new RectF();
    private TextPaint textPaint = new TextPaint();
    private float minWidth = 10;
    /**
     * Mid-edge handle rects, rebuilt on every focused draw as squares of side 2 * TOUCHBOUNDS
     * centred on each edge midpoint, then read on touch down for hit testing.
     */
    private RectF leftCenter_node = new RectF();
    private RectF rightCenter_node = new RectF();
    private RectF topCenter_node = new RectF();
    private RectF bottomCenter_node = new RectF();
    /**
     * Page rotation minus appearance rotation, folded into the range 0 to 359.
     */
    private volatile int drawRotation = 0;
    /**
     * Working copy of area taken on touch down; while a mid-edge handle is dragged the helper
     * edits this copy instead of area until the finger lifts.
     */
    protected RectF areaCur = new RectF();
    // 1 while resizing from a center node, 2 right after such a resize ends
    int rectType = 0;
    /**
     * Static, so these magnifier switches apply to every instance at once.
     */
    public static boolean enableZoomShowMagnifier = false;
    public static boolean enableDragShowMagnifier = false;


    /**
     * The cast requires pdfAnnotation to be a CPDFFreetextAnnotation, which onInit receives; any
     * other type throws ClassCastException.
     */
    @Override
    public CPDFFreetextAnnotation onGetAnnotation() {
        return (CPDFFreetextAnnotation) pdfAnnotation;
    }


    /**
     * Marks the annotation dirty so the next draw fetches a new bitmap, then re-reads its rect and
     * rotation from the page.
     */
    @Override
    public void onAnnotAttrChange() {
        if(readerView == null || pageView == null) return;
        isDirty = true;
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        // With an empty page size, area and rotation keep their old values, but isDirty is already
        // set.
        if(pageSize.isEmpty()) return;
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), pdfAnnotation.getRect()));
        this.rotation = pdfPage.getRotation();
        int drawRotate = pdfPage.getRotation();
        // Without an appearance stream, apRotate equals the page rotation, so drawRotation comes
        // out as 0.
        int apRotate = drawRotate;
        if (pdfAnnotation.hasAp()) {
            apRotate = pdfAnnotation.getApRotation();
        }
        // Adding 360 keeps the difference non-negative, and % 360 folds it back into range; for
        // example page 90 and appearance 270 give 450 - 270 = 180.
        if (drawRotate < apRotate) {
            drawRotate += 360;
        }
        drawRotation = drawRotate - apRotate;
        drawRotation %= 360;
    }


    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        if (pdfPage == null || !pdfPage.isValid()) return;
        apDestRect.set(area.left * scale, area.top * scale, area.right * scale, area.bottom * scale);
        // The bitmap is built unrotated and the canvas is rotated later, so on quarter turns its
        // width and height are swapped against the on-screen rect.
        if (rotation == 90 || rotation == 270) {
            tmpApDestRect.set(0, 0, apDestRect.height(), apDestRect.width());
        } else {
           tmpApDestRect.set(0, 0, apDestRect.width(), apDestRect.height());
        }
        RectF currentHqRect = pageView.getCurrentHqRect();
        // Refetch when dirty and attached, or when visible and the page's high-quality region
        // moved since the last fetch.
        if ((isDirty && !isDetached) || (pageView.containsInDisplay(apDestRect) && !lastApRect.equals(currentHqRect))){
            // Estimates bitmap bytes at 4 per pixel; if over budget, both sides are divided by the
            // square root of the excess, e.g. 2000x1000 (8,000,000 bytes) against 2,000,000 gives
            // shrink 2 and a 1000x500 request.
            if(tmpApDestRect.width() * tmpApDestRect.height() * 4 > maxDrawPixel){
                float shrink = (float) Math.sqrt((tmpApDestRect.width() * tmpApDestRect.height()*4 / maxDrawPixel));
                tmpGetApRect.set(tmpApDestRect.left, tmpApDestRect.top, tmpApDestRect.left + tmpApDestRect.width() / shrink, tmpApDestRect.top + tmpApDestRect.height() / shrink);
            }else {
                tmpGetApRect.set(tmpApDestRect);
            }

            // Remembering the region stops repeated fetches on later frames until it changes
            // again.
            lastApRect.set(currentHqRect);
            if(pageView.containsInDisplay(apDestRect)){
                // Memory and disk caching are turned off, so each request renders the appearance
                // afresh.
                AnnotAppearanceModel appearanceModel = new AnnotAppearanceModel(context, pdfAnnotation, tmpGetApRect, appearanceType);
                Glide
                        .with(context)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(appearanceModel)
                        .priority(Priority.HIGH)
                        .load(appearanceModel)
                        .into(this);
            }else {
                // This local shadows the apDestRect field, which stays as set above; off-screen,
                // the size is area times scale, capped at 3x once scale reaches 10.
                RectF apDestRect;
                if(scale < 10){
                    apDestRect = new RectF(0,0, area.width() * scale, area.height() * scale);
                }else {
                    apDestRect = new RectF(0,0, area.width() * 3, area.height() * 3);
                }

                AnnotAppearanceModel appearanceModel = new AnnotAppearanceModel(context, pdfAnnotation, apDestRect, appearanceType);
                Glide
                        .with(context)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(appearanceModel)
                        .priority(Priority.HIGH)
                        .load(appearanceModel)
                        .into(this);
            }

            // With no usable bitmap the method returns here, so neither the focus frame nor the
            // appearance is drawn.
            if(apperence == null || apperence.isRecycled()){
                return;
            }
        }
        if(isFocused()){
            float left, top, right, bottom;
            // rectType picks the source rect: 1 follows the live resize copy, 2 draws that copy
            // one last time and resets, and otherwise area is used.
            if(rectType == 1) {
                TMathUtils.scaleRectF(areaCur, focusedDrawRect, scale);
            }else if (rectType == 2){
                TMathUtils.scaleRectF(areaCur, focusedDrawRect, scale);
                rectType = 0;
            }else {
                TMathUtils.scaleRectF(area, focusedDrawRect, scale);
            }
            // The touch zone reaches TOUCHBOUNDS beyond the frame on every side.
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.left,
                    focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right,
                    focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS,
                    focusedDrawRect.bottom,
                    focusedDrawRect.left,
                    focusedDrawRect.bottom + TOUCHBOUNDS);
            right_bottom_node.set(focusedDrawRect.right,
                    focusedDrawRect.bottom,
                    focusedDrawRect.right + TOUCHBOUNDS,
                    focusedDrawRect.bottom + TOUCHBOUNDS);

            // The corner nodes sit outside the corners, so their centres push the frame out by
            // TOUCHBOUNDS / 2; with TOUCHBOUNDS 20 and left 100, the node spans 80 to 100 and the
            // frame is drawn at 90.
            left = left_top_node.centerX();
            top = left_top_node.centerY();
            right = right_bottom_node.centerX();
            bottom = right_bottom_node.centerY();
            focusedDrawRect.set(left, top, right, bottom);

            // Handles are centred on the edges of the widened frame, half inside and half outside
            // it.
            leftCenter_node.set(focusedDrawRect.left - TOUCHBOUNDS, (focusedDrawRect.top + focusedDrawRect.bottom) / 2 - TOUCHBOUNDS,
                    focusedDrawRect.left + TOUCHBOUNDS, (focusedDrawRect.top + focusedDrawRect.bottom) / 2 + TOUCHBOUNDS);

            rightCenter_node.set(focusedDrawRect.right - TOUCHBOUNDS, (focusedDrawRect.top + focusedDrawRect.bottom) / 2 - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS, (focusedDrawRect.top + focusedDrawRect.bottom) / 2 + TOUCHBOUNDS);

            topCenter_node.set((focusedDrawRect.left + focusedDrawRect.right) / 2 - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS,
                    (focusedDrawRect.left + focusedDrawRect.right) / 2 + TOUCHBOUNDS, focusedDrawRect.top + TOUCHBOUNDS);

            bottomCenter_node.set((focusedDrawRect.left + focusedDrawRect.right) / 2 - TOUCHBOUNDS, focusedDrawRect.bottom - TOUCHBOUNDS,
                    (focusedDrawRect.left + focusedDrawRect.right) / 2 + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);

            canvas.drawRect(focusedDrawRect, framePaint);
            if (needDrawNode) {
                canvas.drawCircle(topCenter_node.centerX(), topCenter_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(bottomCenter_node.centerX(), bottomCenter_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(leftCenter_node.centerX(), leftCenter_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(rightCenter_node.centerX(), rightCenter_node.centerY(), RADIUS, nodePaint);
            }

        }
        // The appearance bitmap is drawn last, over the frame.
        if(apperence == null || apperence.isRecycled()) return;
        canvas.save();
        float drawLeft = 0, drawTop = 0;
        // Moves the origin to the corner of apDestRect where the bitmap's top-left lands after
        // rotating; at 90 degrees clockwise, x runs downward and y runs leftward, so the origin
        // sits at the top-right.
        switch (rotation) {
            case 90:
                drawLeft = apDestRect.right;
                drawTop = apDestRect.top;
                break;
            case 180:
                drawLeft = apDestRect.right;
                drawTop = apDestRect.bottom;
                break;
            case 270:
                drawLeft = apDestRect.left;
                drawTop = apDestRect.bottom;
                break;
            default:
                drawLeft = apDestRect.left;
                drawTop = apDestRect.top;
                break;
        }
        canvas.translate(drawLeft, drawTop);
        canvas.rotate(rotation);
        apperenceRect.set(0, 0, apperence.getWidth(), apperence.getHeight());
        drawBitmap(canvas, apperenceRect, tmpApDestRect, bitmapPaint);
        canvas.restore();
    }

    /**
     * Must be called before use: it keeps the typed annotation and sets up the dashed 1 dp frame
     * paint, the filled node paint and the 20 dp touch margin.
     */
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFFreetextAnnotation freetextAnnotation) {
        super.onInit(readerView, pageView, pdfPage, freetextAnnotation);
        this.freetextAnnotation = freetextAnnotation;
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        frameLineWidth = CPDFScreenUtils.dp2px(readerView.getContext(), 1);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(readerView.getContext(), 20);
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dash pattern of 10 pixels drawn and 8 skipped, starting at phase 0.
        DashPathEffect effects = new DashPathEffect(new float[]{10, 8}, 0);
        framePaint.setPathEffect(effects);

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);

    }

    /**
     * Scale falls back to 1 when there is no page view, so deltas are then taken as raw pixels.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float scale = 1.0f;
        if(pageView != null) {
            scale = pageView.getScaleValue();
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only touches inside the widened frame start a gesture; any other down breaks out
                // and returns false, leaving the event unconsumed.
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    RectF leftCenterHit = new RectF(leftCenter_node.left, leftCenter_node.top, leftCenter_node.right, leftCenter_node.bottom);
                    RectF rightCenterHit = new RectF(rightCenter_node.left, rightCenter_node.top, rightCenter_node.right, rightCenter_node.bottom);
                    RectF topCenterHit = new RectF(topCenter_node.left, topCenter_node.top, topCenter_node.right, topCenter_node.bottom);
                    RectF bottomCenterHit = new RectF(bottomCenter_node.left, bottomCenter_node.top, bottomCenter_node.right, bottomCenter_node.bottom);
                    // In a frame no taller than two touch margins, full-size top and bottom
                    // handles would overlap, so each is cut to reach outward only, plus 1 pixel
                    // inside; with TOUCHBOUNDS 20 and height 30 the two no longer meet.
                    if (Math.abs(focusedDrawRect.height()) <= TOUCHBOUNDS * 2) {
                        topCenterHit = new RectF(topCenter_node.left, focusedDrawRect.top - TOUCHBOUNDS, topCenter_node.right, focusedDrawRect.top + 1);
                        bottomCenterHit = new RectF(bottomCenter_node.left, focusedDrawRect.bottom - 1, bottomCenter_node.right, focusedDrawRect.bottom + TOUCHBOUNDS);
                    }
                    // The same trimming for the left and right handles on a narrow frame.
                    if (Math.abs(focusedDrawRect.width()) <= TOUCHBOUNDS * 2) {
                        leftCenterHit.set(focusedDrawRect.left - TOUCHBOUNDS, leftCenter_node.top, focusedDrawRect.left + 1, leftCenter_node.bottom);
                        rightCenterHit.set(focusedDrawRect.right - 1, rightCenter_node.top, focusedDrawRect.right + TOUCHBOUNDS, rightCenter_node.bottom);
                    }
                    dragMode = CPDFAnnotationDragHelper.touchFreetextOnNode(event.getX(), event.getY(),
                            leftCenterHit, rightCenterHit, topCenterHit, bottomCenterHit);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    // Snapshot for a possible handle resize, taken before any move edits area.
                    areaCur.set(area.left, area.top, area.right, area.bottom);
                    dismissContextMenu(readerView);
                    {
                        // Drops any queued background rect write before the gesture starts
                        // changing area.
                        if(readerView != null) readerView.cancelJob(updateAnnotAttrTask);
                        if ((dragMode != DragMode.TAP_RECT && enableZoomShowMagnifier) ||
                                (dragMode == DragMode.TAP_RECT && enableDragShowMagnifier)) {
                            updateMagnifier(event.getX(), event.getY());
                            showMagnifierWindow();
                        }
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // rectType 1 applies only to mid-edge handles; other modes pass area itself to the
                // helper.
                if (dragMode == DragMode.LEFT_CENTER_NODE || dragMode == DragMode.RIGHT_CENTER_NODE
                        || dragMode == DragMode.TOP_CENTER_NODE || dragMode == DragMode.BOTTOM_CENTER_NODE) {
                    rectType = 1;
                }
                // Raw pixel deltas are divided by the page scale into unzoomed units, e.g. 30
                // pixels at scale 1.5 moves 20.
                float moveX = (event.getRawX() - oldRawX)/ scale;
                float moveY = (event.getRawY() - oldRawY)/ scale;
                // When the annotation cannot be modified, the position is still advanced below, so
                // blocked motion is never replayed later.
                if(pdfAnnotation != null && pdfAnnotation.isValid() && canModify) {
                    CPDFAnnotationDragHelper.translateAnnotation(pdfAnnotation, rectType == 1? areaCur : area, dragMode, moveX, moveY, scale,
                            pageView.getWidth(), pageView.getHeight());
                }
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                if ((dragMode != DragMode.TAP_RECT && enableZoomShowMagnifier) ||
                        (dragMode == DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Commits the resized copy and drops the old bitmap, so nothing is drawn until the
                // new appearance arrives.
                if(rectType == 1){
                    rectType = 2;
                    area.set(areaCur.left, areaCur.top, areaCur.right, areaCur.bottom);
                    apperence = null;
                }
                // Writes the rect to the page on this thread, before the context menu opens at the
                // final area.
                updateAnnotAttrNow();
                showContextMenu(readerView, pageView, area);
                dismissMagnifierWindow();
                return true;
            // Cancel discards the resize state without writing anything to the page.
            case MotionEvent.ACTION_CANCEL:
                rectType = 0;
                dismissMagnifierWindow();
                return true;
            // Any other action also resets rectType and is still consumed.
            default:
                rectType = 0;
                return true;
        }
        return false;
    }


    /**
     * Writes area to the page in a background job; cancelling the previous job first means only
     * the latest request runs.
     */
    @Override
    protected void updateAnnotAttr() {
        if(readerView == null) return;
        readerView.cancelJob(updateAnnotAttrTask);
        updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
            @Override
            public Boolean doInBackground() {
                // The checks are repeated inside the job because the state may change before it
                // runs.
                if(readerView == null || pageView == null || pdfPage == null
                        || !pdfPage.isValid() || area == null || area.isEmpty()
                        || pdfAnnotation == null || !pdfAnnotation.isValid()) return false;
                RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                if(pageSize.isEmpty()) return false;
                RectF pageRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(),area);
                // The appearance is rebuilt only if the rect was accepted. On success the rect is
                // read back through onAnnotAttrChange, on the UI thread.
                boolean result = pdfAnnotation.setRect(pageRect);
                if(result) {
                    result = pdfAnnotation.updateAp();
                }
                return result;
            }

            @Override
            public void onPostExecute(Boolean result) {
                if(result) {
                    onAnnotAttrChange();
                    pageView.invalidate();
                }
            }
        };
        // The job reaches the worker only here, after the previous one was cancelled.
        readerView.equeueJob(updateAnnotAttrTask);
    }
    /**
     * Same write as updateAnnotAttr but on the calling thread; if setRect or updateAp fails, area
     * keeps the user's value and no refresh happens.
     */
    protected void updateAnnotAttrNow() {
        if(readerView == null || pageView == null || pdfPage == null
                || !pdfPage.isValid() || area == null || area.isEmpty()
                || pdfAnnotation == null || !pdfAnnotation.isValid()) return;
        RectF pageSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if(pageSize.isEmpty()) return;
        RectF pageRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageSize.width(), pageSize.height(), area);
        boolean result = pdfAnnotation.setRect(pageRect);
        if (result) {
            result = pdfAnnotation.updateAp();
            if (result) {
                onAnnotAttrChange();
                pageView.invalidate();
            }
        }
    }
}
