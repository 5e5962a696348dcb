/*
 * Shows a note annotation as a tinted icon stretched over a view rectangle, area, and lets the
 * user focus, tap and drag it. onInit builds the paints and the tinted icon, and onAnnotAttrChange
 * recomputes area from the annotation's page rect. onDraw scales area by the zoom, draws the icon,
 * and adds a dashed frame when the annotation is focused. A long press focuses the note, and a tap
 * on it is passed to the subclass through onTouchTextAnnot. onTouchEvent moves only area during a
 * drag. On release, a background job writes area back to the annotation; on cancel, area is
 * restored from the annotation.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFTextAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

public abstract class CPDFTextAnnotImpl extends CPDFAnnotImpl<CPDFTextAnnotation> {

    /**
     * Static, so it applies to every instance: in TAP_RECT drag mode, show the magnifier while
     * dragging.
     */
    public static boolean enableDragShowMagnifier;

    /**
     * Static: show the magnifier in drag modes other than TAP_RECT.
     */
    public static boolean enableZoomShowMagnifier;

    /**
     * Set to 20 dp in onInit; the focus frame is grown by half of it on each side, which also
     * widens the region where a drag may start.
     */
    private float TOUCHBOUNDS;
    private float RADIUS;

    protected Context context;
    /**
     * The icon's rect in view coordinates at unzoomed size; the drag moves it directly, and it is
     * written to the annotation only on ACTION_UP.
     */
    private RectF area = new RectF();

    private RectF drawRect = new RectF();

    private Paint bitmapPaint;
    private Rect bitmapRect = new Rect();
    /**
     * Tinted icon rebuilt from the annotation's color and alpha; onDraw skips it when null or
     * recycled.
     */
    private Bitmap noteBitmap;

    protected CPDFTextAnnotation textAnnotation;

    private Paint framePaint;

    private int frameColor = Color.parseColor("#48B7F7");
    private float frameLineWidth;
    /**
     * Zoomed frame from the last focused draw; ACTION_DOWN hit-tests against it, so a drag can
     * begin only after the note has been drawn focused.
     */
    private RectF focusedDrawRect = new RectF();
    /**
     * Raw screen position of the previous touch event; each move uses the difference from it.
     */
    private float oldRawX, oldRawY;

    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
    /**
     * Pending write-back job; it is cancelled before a new one is queued and on every touch-down.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    @Override
    public CPDFTextAnnotation onGetAnnotation() {
        return textAnnotation;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFTextAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        this.textAnnotation = annotation;
        this.context = readerView.getContext();
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        noteBitmap = getNoteBitmap(this.context, annotation.getColor(), annotation.getAlpha());
        frameLineWidth = CPDFScreenUtils.dp2px(readerView.getContext(), 1f);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(readerView.getContext(), 20f);
        RADIUS = CPDFScreenUtils.dp2px(readerView.getContext(), 4f);
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dashes of 10 px drawn and 8 px skipped.
        DashPathEffect pathEffect = new DashPathEffect(new float[]{10, 8}, 0);
        framePaint.setPathEffect(pathEffect);
    }

    /**
     * Decodes the drawable and draws it into a new bitmap of the same size. SRC_ATOP tints only
     * the icon's opaque pixels, using the given alpha. Three white LIGHTEN strokes are then drawn
     * at y 16, 26 and 36, each ending 8 px further from the right edge than the one above. The
     * decoded source is recycled, and the caller gets the new bitmap.
     */
    private static Bitmap getNoteBitmap(Context context, int color, int alpha) {
        Bitmap origin = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_pic_note);
        Bitmap bitmap = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), origin.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        paint.setColorFilter(colorFilter);
        paint.setAlpha(alpha);
        canvas.drawBitmap(origin, 0, 0, paint);
        colorFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.LIGHTEN);
        paint.setColorFilter(colorFilter);
        paint.setStrokeWidth(4f);
        canvas.drawLine(14, 16, origin.getWidth() - 12, 16, paint);
        canvas.drawLine(14, 26, origin.getWidth() - 20, 26, paint);
        canvas.drawLine(14, 36, origin.getWidth() - 28, 36, paint);

        origin.recycle();
        return bitmap;
    }

    private void updateAnnotAttr() {
        if (readerView != null) {
            // Drops any queued write so that only the latest area is written.
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    // State is checked again here because the job runs after the touch has ended,
                    // and the page or annotation may have changed by then.
                    if (readerView == null || pageView == null || pdfPage == null || !pdfPage.isValid() || area == null || area.isEmpty() ||
                            textAnnotation == null || !textAnnotation.isValid()) {
                        return false;
                    }
                    RectF viewSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (viewSize.isEmpty()) {
                        return false;
                    }
                    // Converts area from unzoomed view coordinates to page coordinates.
                    RectF boundsRect = pdfPage.convertRectToPage(readerView.isCropMode(), viewSize.width(), viewSize.height(), area);
                    // setRect reports a change. Only then is the icon rebuilt and area resynced
                    // from the stored rect, on the UI thread that draws them.
                    if (textAnnotation.setRect(boundsRect)) {
                        return true;
                    }
                    return false;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // A false result (invalid state, empty view size or unchanged rect) leaves the
                    // icon and area as they are.
                    if (result) {
                        noteBitmap = getNoteBitmap(context, textAnnotation.getColor(), textAnnotation.getAlpha());
                        onAnnotAttrChange();
                    }
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    @Override
    public void onAnnotAttrChange() {
        if (readerView == null || pageView == null) {
            return;
        }
        // An empty page size means the page is not laid out yet; area keeps its last value.
        RectF viewSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (viewSize.isEmpty()) {
            return;
        }
        // area is in view coordinates at unzoomed size; onDraw scales it by the zoom.
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), viewSize.width(), viewSize.height(), this.textAnnotation.getRect()));
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float scale) {
        // drawRect is area scaled by the zoom; the whole bitmap is stretched into it through
        // bitmapRect.
        TMathUtils.scaleRectF(area, drawRect, scale);
        canvas.save();
        if (noteBitmap != null && !noteBitmap.isRecycled()) {
            bitmapRect.set(0, 0, noteBitmap.getWidth(), noteBitmap.getHeight());
            canvas.drawBitmap(noteBitmap, bitmapRect, drawRect, bitmapPaint);
        }

        if (isFocused()) {
            focusedDrawRect.set(drawRect);
            // A negative inset grows the frame by TOUCHBOUNDS/2 on every side. Example: at a
            // density of 2, TOUCHBOUNDS is 40 px, so the frame sits 20 px outside the icon.
            focusedDrawRect.inset(-TOUCHBOUNDS / 2f, -TOUCHBOUNDS / 2f);
            canvas.drawRect(focusedDrawRect, framePaint);
        }
        canvas.restore();
    }


    @Override
    public boolean onLongPress(float x, float y) {
        // A press inside area focuses the note and returns true; a press outside unfocuses it and
        // returns false.
        if (area != null && area.contains(x, y)) {
            setFocused(true);
            if (pageView != null) {
                pageView.invalidate();
            }
        } else {
            setFocused(false);
        }
        return isFocused();
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            // A note that cannot take focus lets the tap pass through, returning false.
            if (!checkFocusable()) {
                return false;
            }
            onTouchTextAnnot(textAnnotation);
            return true;
        }
        return false;
    }

    /**
     * Subclasses decide what a tap on the icon does.
     */
    protected abstract void onTouchTextAnnot(CPDFTextAnnotation annotation);

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Raw deltas are divided by the zoom to get unzoomed area units. Example: a 30 px finger
        // move at zoom 1.5 moves area by 20. Without a page view, the zoom is taken as 1.
        float scaleValue = 1.0f;
        if (pageView != null) {
            scaleValue = pageView.getScaleValue();
        }
        float dx, dy;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // e.getX/getY are compared with the zoomed frame. A touch-down outside it returns
                // false, so the event is not consumed.
                if (!focusedDrawRect.contains(e.getX(), e.getY())) {
                    return false;
                } else {
                    // dragMode is reset to TAP_RECT just above, so here only
                    // enableDragShowMagnifier decides whether the magnifier appears.
                    this.dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
                    oldRawX = e.getRawX();
                    oldRawY = e.getRawY();
                    if (readerView != null) {
                        // Prevents a late onPostExecute from resetting area from the stored rect
                        // in the middle of a new drag.
                        readerView.cancelJob(updateAnnotAttrTask);
                    }
                    if (this.dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier
                            || (this.dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                        updateMagnifier(e.getX(), e.getY());
                        showMagnifierWindow();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                dx = (e.getRawX() - oldRawX) / scaleValue;
                dy = (e.getRawY() - oldRawY) / scaleValue;
                // Only area moves here, within the page view's width and height passed in; the
                // annotation's stored rect is unchanged until ACTION_UP.
                CPDFAnnotationDragHelper.translateAnnotation(textAnnotation, area, dragMode, dx, dy, scaleValue, pageView.getWidth(), pageView.getHeight());
                // Storing the latest position makes each move incremental rather than measured
                // from the touch-down.
                oldRawX = e.getRawX();
                oldRawY = e.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                if (this.dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier
                        || (this.dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(e.getX(), e.getY());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // On cancel the dragged area is not written to the annotation, so the icon goes
                // back to the annotation's rect.
                onAnnotAttrChange();
                if (pageView != null) {
                    pageView.invalidate();
                }
                dismissMagnifierWindow();
                break;
            case MotionEvent.ACTION_UP:
                // Area stays where it was dropped; if the background write succeeds,
                // onAnnotAttrChange resyncs it from the stored rect.
                updateAnnotAttr();
                dismissMagnifierWindow();
                break;
        }
        // Every action except a touch-down outside the frame is reported as consumed.
        return true;
    }

}
