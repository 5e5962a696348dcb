/*
 * Draws one PDF annotation on a page view and lets the user move or resize it by touch. `area`
 * holds the annotation rect in unzoomed view units, filled from the page rect in
 * onAnnotAttrChange. onDraw scales `area`, asks Glide for an appearance bitmap with this object as
 * the Target, and paints it turned to the page rotation; when focused it also draws a dashed frame
 * with corner nodes. A drag starting inside the focused frame picks a mode from the node squares
 * computed in onDraw and edits `area`; on release a worker job writes `area` back to the page,
 * regenerates the appearance and calls onAnnotAttrChange to refresh `area`. onInit must run before
 * drawing, since it builds the paints and pixel sizes, and isDetached, set by onStart and
 * onDestroy, decides whether delivered bitmaps are kept.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

import unnamed.AnnotAppearanceModel;

public class CPDFAnnotDefaultImpl extends CPDFAnnotImpl<CPDFAnnotation> implements Target<Bitmap> {

    /**
     * Margin in pixels (20dp) added around the focused rect; it widens the touch area and is the
     * side length of each corner node square.
     */
    protected float TOUCHBOUNDS;
    protected float RADIUS;
    protected float frameLineWidth;
    /**
     * Latest bitmap delivered by Glide; null before the first load and after a failed load.
     */
    protected Bitmap apperence;
    /**
     * Annotation rect at scale 1, in the unzoomed page size; onDraw multiplies it by the zoom, and
     * the drag helper edits it in place while moving.
     */
    protected RectF area = new RectF();
    protected Rect apperenceRect = new Rect();
    protected RectF apDestRect = new RectF();
    protected Paint bitmapPaint = new Paint();
    protected Paint framePaint;
    protected Paint nodePaint;
    protected boolean isDetached = false;
    protected CPDFAnnotation pdfAnnotation;
    protected int frameColor;
    /**
     * Scaled rect grown by TOUCHBOUNDS on each side, set only while drawing focused, so
     * ACTION_DOWN tests the frame from the last focused draw and misses while it is still empty.
     */
    protected RectF focusedAnnotationDrawArea = new RectF();
    protected RectF focusedDrawRect = new RectF();
    /**
     * Each corner node is a TOUCHBOUNDS square just outside one corner of the scaled rect;
     * touchOnNode tests against these, and their centers place the frame corners and dots.
     */
    protected RectF left_top_node = new RectF();
    protected RectF right_top_node = new RectF();
    protected RectF left_bottom_node = new RectF();
    protected RectF right_bottom_node = new RectF();
    /**
     * Destination size at the origin, with width and height swapped for 90 and 270 degrees because
     * the bitmap is drawn inside a rotated canvas.
     */
    protected RectF tmpApDestRect = new RectF();
    /**
     * Size requested from Glide, reported back through getSize; may be smaller than tmpApDestRect
     * when the cap applies.
     */
    protected RectF tmpGetApRect = new RectF();
    protected int rotation;
    /**
     * Upper limit compared with width times height times 4 before requesting an appearance.
     */
    protected float maxDrawPixel = 8.2944e6f;
    /**
     * Pending write-back job; cancelled before a new one is queued and when a new drag starts.
     */
    protected CPDFWorker.Job<Boolean> updateAnnotAttrTask;
    /**
     * HQ rect used for the last appearance request, compared on each draw so an unchanged view
     * does not re-request.
     */
    protected final RectF lastApRect = new RectF();
    protected CPDFAnnotationDragHelper.DragMode dragMode;
    protected boolean needDrawNode = true;

    /**
     * When false, drags still run and show the menu but leave `area` unchanged.
     */
    protected boolean canModify = true;

    /**
     * Raw screen coordinates of the previous event, so each move gives a delta from the last event
     * rather than from the drag start.
     */
    private float oldRawX;
    private float oldRawY;

    /**
     * Static, so these magnifier switches are shared by every instance.
     */
    public static boolean enableDragShowMagnifier;
    public static boolean enableZoomShowMagnifier;

    protected CPDFAnnotation.AppearanceType appearanceType = CPDFAnnotation.AppearanceType.Normal;

    public CPDFAnnotDefaultImpl() {
        frameColor = Color.parseColor("#48B7F7");
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFAnnotation pdfAnnotation) {
        super.onInit(readerView, pageView, pdfPage, pdfAnnotation);
        this.pdfAnnotation = pdfAnnotation;
        bitmapPaint.setAntiAlias(true);
        final Context context = readerView.getContext();
        // Stroke width, touch margin and node radius are given in dp and turned into pixels for
        // this screen.
        frameLineWidth = CPDFScreenUtils.dp2px(context, 1);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(context, 20);
        RADIUS = CPDFScreenUtils.dp2px(context, 4);
        // 虚线框画笔
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dashes of 10 pixels drawn, 8 pixels skipped, starting at phase 0.
        framePaint.setPathEffect(new DashPathEffect(new float[]{10f, 8f}, 0));
        // 节点圆圈画笔
        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onAnnotAttrChange() {
        // Marked dirty before the null check, so the next draw still requests a new appearance
        // even when `area` cannot be refreshed now.
        isDirty = true;
        if (readerView == null) {
            return;
        }
        // Maps the stored page rect into the unzoomed page size, honouring crop mode; rotation is
        // cached for the next onDraw.
        RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(),
                pageNoZoomSize.height(), pdfAnnotation.getRect()));
        rotation = pdfPage.getRotation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Zoom falls back to 1 without a page view, so deltas are then used unscaled.
        float scale = pageView != null ? pageView.getScaleValue() : 1;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a down inside the focused frame plus margin takes the gesture; otherwise
                // false lets the caller handle the touch.
                if (focusedAnnotationDrawArea != null && (focusedAnnotationDrawArea.contains(event.getX(), event.getY()))) {
                    dragMode = CPDFAnnotationDragHelper.touchOnNode(event.getX(), event.getY(), left_top_node,
                            right_top_node, left_bottom_node, right_bottom_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                    dismissContextMenu(readerView);
                    if (readerView != null) {
                        // Stops a queued write-back so an older rect is not stored while a new
                        // drag runs.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }

                    // `&&` binds tighter than `||`: TAP_RECT shows the magnifier under the drag
                    // switch, every other mode under the zoom switch.
                    if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier || dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                        updateMagnifier(event.getX(), event.getY());
                        showMagnifierWindow();
                    }
                    return true;
                } else {
                    // 触碰到空白位置的话，不拦截点击事件，上层处理
                    return false;
                }
            case MotionEvent.ACTION_MOVE:
                // Screen pixels are divided by zoom to get units of `area`; a 30 pixel move at
                // scale 2 moves it by 15.
                float diffX = (event.getRawX() - oldRawX) / scale;
                float diffY = (event.getRawY() - oldRawY) / scale;
                if (pdfAnnotation != null && pdfAnnotation.isValid() && canModify) {
                    CPDFAnnotationDragHelper.translateAnnotation(pdfAnnotation, area,
                            dragMode, diffX, diffY, scale, pageView.getWidth(), pageView.getHeight());
                }
                // The previous position is updated on every move, even when nothing changed, so
                // the next delta stays incremental.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }

                if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier || dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier) {
                    updateMagnifier(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Release writes the rect back and reopens the menu, then falls into ACTION_CANCEL
                // so the magnifier closes in both cases.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                return true;
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(float xInView, float yInView) {
        // A tap inside `area` focuses a focusable annotation and shows its menu; a non-focusable
        // one returns false, and a tap outside unfocuses, so the result is then false.
        if (area != null && area.contains(xInView, yInView)) {
            if (checkFocusable()) {
                setFocused(true);
                showContextMenu(readerView, pageView, area);
            } else {
                return false;
            }
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    /**
     * Queues a worker job that converts `area` back to page coordinates, stores it and regenerates
     * the appearance; on success onAnnotAttrChange rebuilds `area` from the stored rect and marks
     * the annotation dirty, so the next draw fetches a fresh bitmap.
     */
    protected void updateAnnotAttr() {
        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            this.updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    // Each guard returns false, which makes onPostExecute skip the refresh.
                    if (readerView == null || pageView == null) {
                        return false;
                    }
                    if (pdfPage == null || !pdfPage.isValid()) {
                        return false;
                    }

                    if (area == null || area.isEmpty()) {
                        return false;
                    }

                    if (pdfAnnotation == null || !pdfAnnotation.isValid()) {
                        return false;
                    }

                    RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());

                    if (pageNoZoomSize.isEmpty()) {
                        return false;
                    }
                    final RectF rectInPage = pdfPage.convertRectToPage(readerView.isCropMode(),
                            pageNoZoomSize.width(), pageNoZoomSize.height(), area);

                    // updateAp runs only when setRect succeeded; either failure leaves the view
                    // unchanged.
                    if (pdfAnnotation.setRect(rectInPage) && pdfAnnotation.updateAp()) {
                        return true;
                    }

                    return false;
                }

                @Override
                public void onPostExecute(Boolean param) {
                    if (param) {
                        onAnnotAttrChange();
                        if (pageView != null) {
                            pageView.invalidate();
                        }
                    }
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    // 显示绘制
    @Override
    public void onStart() {
        // Clearing the flag lets delivered bitmaps be kept and dirty state trigger requests again.
        isDetached = false;
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        if (pdfPage == null || !pdfPage.isValid()) {
            return;
        }
        apDestRect.set(area.left * scale, area.top * scale,
                area.right * scale, area.bottom * scale);
        if (rotation == 90 || rotation == 270) {
            tmpApDestRect.set(0, 0, apDestRect.height(), apDestRect.width());
        } else {
            tmpApDestRect.set(0, 0, apDestRect.width(), apDestRect.height());
        }
        // Either condition below starts a request: the annotation is dirty and attached, or it is
        // on screen and the HQ rect changed.
        RectF currentHqRect = pageView.getCurrentHqRect();
        // Request a new appearance when the annotation is dirty and still attached, or when it is
        // visible and the page's HQ rect differs from the one used last time. lastApRect records
        // that rect so unchanged redraws do not re-request.
        if ((isDirty && !isDetached) || (pageView.containsInDisplay(apDestRect) && !lastApRect.equals(currentHqRect))) {
            // check annotation area
            if (tmpApDestRect.width() * tmpApDestRect.height() * 4 > maxDrawPixel) {
                // shrink so that a 4-byte-per-pixel bitmap fits within maxDrawPixel
                float shrink = (float) Math.sqrt(tmpApDestRect.width() * tmpApDestRect.height() * 4 / maxDrawPixel);
                // Worked example: a 2000x1500 rect gives 2000*1500*4 = 12e6, which exceeds
                // 8.2944e6. So shrink = sqrt(12e6/8.2944e6) ≈ 1.203, and the request becomes
                // about 1663x1247, whose area times 4 is about 8.29e6.
                tmpGetApRect.set(tmpApDestRect.left, tmpApDestRect.top, tmpApDestRect.left + tmpApDestRect.width() / shrink, tmpApDestRect.top + tmpApDestRect.height() / shrink);
            } else {
                tmpGetApRect.set(tmpApDestRect);
            }
            lastApRect.set(currentHqRect);
            RequestBuilder<Bitmap> requestBuilder;
            // On screen, the capped size is requested; off screen, the size is `area` times zoom,
            // or `area` times 3 from zoom 10 up, so a 100x50 area at zoom 12 asks for 300x150
            // rather than 1200x600.
            if (pageView.containsInDisplay(apDestRect)) {
                AnnotAppearanceModel signature = new AnnotAppearanceModel(context, pdfAnnotation, tmpGetApRect, appearanceType);
                // Memory and disk caching are off and the same model serves as signature, so each
                // request renders the current appearance.
                requestBuilder = Glide.with(context)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(signature)
                        .priority(Priority.HIGH)
                        .load(signature);
            } else {
                RectF targetRect;
                if (scale < 10.0f) {
                    targetRect = new RectF(0, 0, area.width() * scale, area.height() * scale);
                } else {
                    // at high zoom use a fixed 3x size
                    targetRect = new RectF(0, 0, area.width() * 3, area.height() * 3);
                }
                AnnotAppearanceModel signature = new AnnotAppearanceModel(context, pdfAnnotation, targetRect, appearanceType);
                requestBuilder = Glide.with(context)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .signature(signature)
                        .priority(Priority.HIGH)
                        .load(signature);
            }
            // Glide then calls getSize on this target and later onResourceReady or onLoadFailed.
            requestBuilder.into(this);
            // With no usable bitmap yet, the draw ends here, so neither frame nor nodes are drawn
            // until the first load arrives.
            if (apperence == null || apperence.isRecycled()) {
                return;
            }
        }
        if (isFocused()) {
            TMathUtils.scaleRectF(area, focusedDrawRect, scale);
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.left, focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS,
                    focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom,
                    focusedDrawRect.left, focusedDrawRect.bottom + TOUCHBOUNDS);
            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom,
                    focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);
            // The frame runs through the node centers, half a margin outside the rect: with a 40
            // pixel margin and left edge 100, it sits at 80.
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());
            canvas.drawRect(focusedDrawRect, framePaint);
            if (needDrawNode) {
                canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
                canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
            }
        }
        if (apperence != null && !apperence.isRecycled()) {
            canvas.save();
            float l, t;
            // Picks the destination corner that becomes the bitmap origin after the clockwise
            // rotation; at 90 degrees the bitmap's top-left lands at the rect's top-right.
            switch (rotation) {
                case 90:
                    l = apDestRect.right;
                    t = apDestRect.top;
                    break;
                case 180:
                    l = apDestRect.right;
                    t = apDestRect.bottom;
                    break;
                case 270:
                    l = apDestRect.left;
                    t = apDestRect.bottom;
                    break;
                default:
                    l = apDestRect.left;
                    t = apDestRect.top;
                    break;
            }
            canvas.translate(l, t);
            canvas.rotate(rotation);
            // The whole bitmap is stretched into tmpApDestRect, so a capped, smaller bitmap still
            // fills the full annotation area.
            apperenceRect.set(0, 0, apperence.getWidth(), apperence.getHeight());
            drawBitmap(canvas, apperenceRect, tmpApDestRect, bitmapPaint);
            canvas.restore();
        }
    }

    /**
     * Overridable hook for painting the appearance inside the already translated and rotated
     * canvas.
     */
    protected void drawBitmap(Canvas canvas, Rect apperenceRect, RectF tmpApDestRect, Paint bitmapPaint) {
        canvas.drawBitmap(apperence, apperenceRect, tmpApDestRect, bitmapPaint);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // After this, delivered bitmaps are ignored and dirty state no longer starts requests.
        isDetached = true;
    }

    @Override
    public CPDFAnnotation onGetAnnotation() {
        return pdfAnnotation;
    }

    /**
     * Set by Glide through setRequest; volatile so a value written on one thread is seen by the
     * others.
     */
    protected volatile Request request;

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        // Glide renders at the capped request size, truncated to whole pixels.
        cb.onSizeReady((int) tmpGetApRect.width(), (int) tmpGetApRect.height());
    }

    @Override
    public void removeCallback(SizeReadyCallback cb) {

    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        // Only the bitmap is cleared; isDirty stays set, so the next draw of an attached
        // annotation requests again.
        apperence = null;
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        // Results arriving after onDestroy are dropped; otherwise this is the only place that
        // clears isDirty.
        if (!isDetached) {
            apperence = resource;
            if (apperence != null && !apperence.isRecycled()) {
                // Readies the bitmap for drawing before the redraw asked for below.
                apperence.prepareToDraw();
            }
            isDirty = false;
            if (pageView != null) {
                pageView.invalidate();
            }
        }
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }

}
