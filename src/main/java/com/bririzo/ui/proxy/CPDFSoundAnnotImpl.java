/*
 * Shows a sound annotation as an icon bitmap scaled into its area on the page view, and lets the
 * user tap to focus it and then drag it. The area field holds the annotation rect in unzoomed view
 * coordinates. onAnnotAttrChange fills it from the page rect, touch moves shift it, and
 * updateAnnotAttr writes it back to the page in a worker job whose success reloads it. The icon
 * depends on whether the annotation is recorded, and the bitmap is recycled and rebuilt on
 * attribute changes, icon updates and release. A drag needs focus and an earlier focused draw,
 * because ACTION_DOWN hit-tests the focused frame rect.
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
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFSoundAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.R;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFBitmapUtils;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFSoundAnnotImpl extends CPDFAnnotImpl<CPDFSoundAnnotation> {
    protected CPDFSoundAnnotation soundAnnotation;
    private RectF area = new RectF();
    private RectF drawRect = new RectF();
    private Rect bitmapRect = new Rect();
    private int frameColor = Color.parseColor("#48B7F7");
    private Paint bitmapPaint;
    private Bitmap soundBitmap;
    private float frameLineWidth;
    /**
     * TOUCHBOUNDS is how much wider and taller the focused frame is than the icon, in pixels; at
     * 20 dp that is 10 dp on each side.
     */
    private float TOUCHBOUNDS, RADIUS;
    private Paint framePaint;
    private RectF focusedDrawRect = new RectF();
    /**
     * Last raw screen position of the drag; each MOVE measures from it and then replaces it, so
     * each step applies only the change since the last event.
     */
    private float oldRawX;
    private float oldRawY;
    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
    /**
     * Kept so that a newer write-back or a new drag can cancel a job that is still queued.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;
    protected Context context;
    /**
     * Static, so shared by every sound proxy; because dragMode is only ever TAP_RECT in this
     * class, only enableDragShowMagnifier decides whether the magnifier appears.
     */
    public static boolean enableDragShowMagnifier = false;
    public static boolean enableZoomShowMagnifier = false;

    @Override
    public CPDFSoundAnnotation onGetAnnotation() {
        return soundAnnotation;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFSoundAnnotation cpdfAnnotation) {
        super.onInit(readerView, pageView, pdfPage, cpdfAnnotation);
        soundAnnotation = cpdfAnnotation;
        context = readerView.getContext();
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        // Recorded annotations get the sound_2 icon and others get sound_3; the same choice is
        // repeated in onAnnotAttrChange and onUpdateSoundIcon.
        if (cpdfAnnotation != null && cpdfAnnotation.isRecorded()) {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_2);
        } else {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_3);
        }
        frameLineWidth = CPDFScreenUtils.dp2px(readerView.getContext(), 1);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(readerView.getContext(), 20);
        RADIUS = CPDFScreenUtils.dp2px(readerView.getContext(), 4);
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dash pattern of 10 px drawn and 8 px skipped, starting at phase 0.
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));
    }

    private void updateAnnotAttr() {
        if (readerView != null) {
            // Cancels any earlier write still queued, so only the latest area is stored.
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    // Runs in the worker; a missing view, an invalid page or annotation, or an
                    // empty area ends with false, so nothing is reloaded.
                    if (readerView == null || pageView == null
                            || pdfPage == null || !pdfPage.isValid() || area == null || area.isEmpty()) {
                        return false;
                    }
                    if (soundAnnotation == null || !soundAnnotation.isValid()) {
                        return false;
                    }
                    RectF pageStdSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageStdSize.isEmpty()) {
                        return false;
                    }
                    // Converts the area from unzoomed view coordinates, respecting crop mode, into
                    // page coordinates for storing.
                    RectF rect = pdfPage.convertRectToPage(readerView.isCropMode(), pageStdSize.width(), pageStdSize.height(), area);
                    // Attributes are re-read only when the rect is accepted, so the area matches
                    // what the page actually stored; that happens on the UI thread, which draws them.
                    if (soundAnnotation.setRect(rect)) {
                        return true;
                    } else {
                        return false;
                    }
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
        if (readerView == null || pageView == null) {
            return;
        }

        // The old bitmap is recycled before its replacement loads, so a change in recorded state
        // shows the right icon.
        if (soundBitmap != null && !soundBitmap.isRecycled()) {
            soundBitmap.recycle();
            soundBitmap = null;
        }
        if (soundAnnotation != null && soundAnnotation.isRecorded()) {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_2);
        } else {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_3);
        }

        // An empty unzoomed size leaves area unchanged, although the icon has already been
        // rebuilt.
        RectF stdBoxSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (stdBoxSize.isEmpty()) {
            return;
        }
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), stdBoxSize.width(), stdBoxSize.height(), soundAnnotation.getRect()));
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float docScale) {
        // area is unzoomed, so it is scaled by the current docScale into drawRect before drawing.
        TMathUtils.scaleRectF(area, drawRect, docScale);
        if (soundBitmap != null && !soundBitmap.isRecycled()) {
            bitmapRect.set(0, 0, soundBitmap.getWidth(), soundBitmap.getHeight());
            canvas.drawBitmap(soundBitmap, bitmapRect, drawRect, bitmapPaint);
        }
        if (isFocused()) {
            // focusedDrawRect is also the hit area for ACTION_DOWN, and it is refreshed only while
            // a focused draw runs.
            focusedDrawRect.set(drawRect);
            // A negative inset grows the rect: with TOUCHBOUNDS at 40 px, a 60×60 drawRect becomes
            // a 100×100 frame, 20 px wider on each side.
            focusedDrawRect.inset(-TOUCHBOUNDS / 2, -TOUCHBOUNDS / 2);
            canvas.drawRect(focusedDrawRect, framePaint);
        }
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (area != null && area.contains(x, y)) {
            // If the annotation refuses focus, false is returned and focus is not changed; a tap
            // outside the area clears focus.
            if (checkFocusable() == false) {
                return false;
            }
            setFocused(true);
            showContextMenu(readerView, pageView, area);
        } else {
            setFocused(false);
        }
        // The tap counts as consumed exactly when this annotation is now focused.
        return isFocused();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float docScale = 1f;
        if (pageView != null) {
            docScale = pageView.getScaleValue();
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only a press inside the last drawn focused frame starts a drag; returning false
                // lets other handlers take the event.
                if (!focusedDrawRect.contains(event.getX(), event.getY())) {
                    return false;
                }
                dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                dismissContextMenu(readerView);
                if (readerView != null) {
                    // Stops a pending write-back so it cannot reload the area while this drag is
                    // moving it.
                    readerView.cancelJob(updateAnnotAttrTask);
                }
                if ((dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                        || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                    showMagnifierWindow();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Dividing raw screen deltas by docScale gives unzoomed deltas; for example, a 30
                // px move at scale 1.5 shifts area by 20.
                float distanceX = (event.getRawX() - oldRawX) / docScale;
                float distanceY = (event.getRawY() - oldRawY) / docScale;
                CPDFAnnotationDragHelper.translateAnnotation(soundAnnotation, area, dragMode, distanceX, distanceY, docScale,
                        pageView.getWidth(), pageView.getHeight());
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                if ((dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier)
                        || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                // On release the moved area is written back asynchronously and the menu reopens at
                // the new area; there is no break, so control falls through to close the magnifier
                // as well.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                break;
        }
        // Every event after an accepted DOWN is consumed.
        return true;
    }

    /**
     * Rebuilds the icon for the current recorded state and passes it to updateApWithBitmap,
     * whereas onAnnotAttrChange only changes the bitmap drawn by this proxy.
     */
    public void onUpdateSoundIcon() {
        if (soundBitmap != null && !soundBitmap.isRecycled()) {
            soundBitmap.recycle();
            soundBitmap = null;
        }
        if (soundAnnotation != null && soundAnnotation.isRecorded()) {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_2);
        } else {
            soundBitmap = CPDFBitmapUtils.getBitmapFromVectorDrawable(context, R.drawable.sound_3);
        }
        soundAnnotation.updateApWithBitmap(soundBitmap);
    }

    @Override
    public void release() {
        super.release();
        // Recycled after the superclass releases, and nulled so that later draws skip it.
        if (soundBitmap != null && !soundBitmap.isRecycled()) {
            soundBitmap.recycle();
            soundBitmap = null;
        }
    }
}
