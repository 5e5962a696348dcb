/*
 * Draws a link annotation over one page view and handles its touches. `area` holds the link
 * rectangle in page-view coordinates at zoom 1; onDraw scales it by the zoom to paint a
 * translucent fill and, when focused, a dashed frame with four corner dots. A tap inside the area
 * either runs the link's action (page jump or URI) or, in annotation-editing modes where LINK is
 * the focused type, focuses it and shows a context menu. While focused, touch events move or
 * resize `area` through CPDFAnnotationDragHelper; on release a background job writes the new
 * rectangle back to the annotation and, if that succeeds, re-reads it through onAnnotAttrChange.
 * onInit must run before drawing or touch handling, because it creates the paints and sizes.
 */
package com.bririzo.ui.proxy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFLinkAnnotation;
import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.document.action.CPDFAction;
import com.bririzo.core.document.action.CPDFGoToAction;
import com.bririzo.core.document.action.CPDFUriAction;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;
import com.bririzo.ui.utils.CPDFCommomUtils;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFWorker;

public class CPDFLinkAnnotImpl extends CPDFAnnotImpl<CPDFLinkAnnotation> {
    /**
     * Static flags shared by every instance: this one shows the magnifier while the whole
     * rectangle is being moved (TAP_RECT), the next one while a corner node is dragged.
     */
    public static boolean enableDragShowMagnifier;
    public static boolean enableZoomShowMagnifier;
    /**
     * Area scaled by the current zoom, recomputed on every onDraw.
     */
    private RectF drawRect = new RectF();
    /**
     * Link rectangle at zoom 1, filled by onAnnotAttrChange from the annotation's page rect and
     * edited in place while dragging.
     */
    private RectF area = new RectF();
    private Paint paint;
    private CPDFLinkAnnotation linkAnnotation;
    private int frameColor = Color.parseColor("#48B7F7");
    private Paint framePaint;
    private Paint nodePaint;
    // draw area of focused annotation necessary nodes
    private RectF focusedAnnotationDrawArea = new RectF();
    private RectF focusedDrawRect = new RectF();
    /**
     * Corner hit squares, each TOUCHBOUNDS wide and just outside a corner of drawRect; they are
     * set only in the focused branch of onDraw, so ACTION_DOWN hit-tests against the last focused
     * drawing.
     */
    private RectF left_top_node = new RectF();
    private RectF right_top_node = new RectF();
    private RectF left_bottom_node = new RectF();
    private RectF right_bottom_node = new RectF();
    private float TOUCHBOUNDS;  // 触摸热区 size
    private float RADIUS; // 圆点半径
    private float frameLineWidth;
    /**
     * Raw screen coordinates of the previous event; move deltas are taken from these and then
     * divided by the zoom.
     */
    private float oldRawX;
    private float oldRawY;

    /**
     * Replaced on every ACTION_DOWN inside the focused zone with the node or whole-rect mode under
     * the finger.
     */
    private CPDFAnnotationDragHelper.DragMode dragMode = CPDFAnnotationDragHelper.DragMode.TAP_RECT;

    /**
     * The pending write-back job, kept so that a new drag or a new update can cancel it before it
     * runs.
     */
    private CPDFWorker.Job<Boolean> updateAnnotAttrTask;

    @Override
    public CPDFLinkAnnotation onGetAnnotation() {
        return linkAnnotation;
    }

    @Override
    public void onInit(ReaderView readerView, PageView pageView, CPDFPage pdfPage, CPDFLinkAnnotation annotation) {
        super.onInit(readerView, pageView, pdfPage, annotation);
        linkAnnotation = annotation;
        paint = new Paint();
        // Fill colour with alpha 0x1E (30 of 255, about 12% opacity), so text under the link stays
        // readable.
        paint.setColor(0x1E0071EE);
        paint.setStyle(Paint.Style.FILL);
        Context context = readerView.getContext();
        // Sizes are given in dp and converted to pixels, so they look the same on screens of any
        // density.
        frameLineWidth = CPDFScreenUtils.dp2px(context, 1f);
        TOUCHBOUNDS = CPDFScreenUtils.dp2px(context, 20f);
        RADIUS = CPDFScreenUtils.dp2px(context, 4f);

        // init annot frame
        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(frameColor);
        framePaint.setStrokeWidth(frameLineWidth);
        // Dashes of 10 px drawn, 8 px gap.
        framePaint.setPathEffect(new DashPathEffect(new float[]{10, 8}, 0));

        // init node
        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);
        nodePaint.setColor(frameColor);
        nodePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Cancels any queued write-back, then enqueues a job that converts area back to page space and
     * stores it on the annotation off the UI thread. The job returns false when the page or
     * annotation is invalid, area is empty, the page size is unknown, or setRect fails, and in
     * those cases it does nothing on the UI thread.
     */
    private void updateAnnotAttr() {
        if (readerView != null) {
            readerView.cancelJob(updateAnnotAttrTask);
            updateAnnotAttrTask = new CPDFWorker.Job<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    if (readerView != null && pageView != null && pdfPage != null && pdfPage.isValid() && area != null && !area.isEmpty()) {
                        if (linkAnnotation == null || !linkAnnotation.isValid()) {
                            return false;
                        }
                        // The conversion needs the page size at zoom 1, because area is kept at
                        // that scale.
                        RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
                        if (pageNoZoomSize.isEmpty()) {
                            return false;
                        }
                        RectF pageRect = pdfPage.convertRectToPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), area);
                        if (linkAnnotation.setRect(pageRect)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // The stored rect is read back on the UI thread, which reads area.
                    if (result) {
                        onAnnotAttrChange();
                    }
                }
            };
            readerView.equeueJob(updateAnnotAttrTask);
        }
    }

    /**
     * A destination on the annotation itself wins. Otherwise the link action is used: a URI goes
     * to doUriAction, a GoTo jumps to its destination page if it has one, and any other action
     * type does nothing.
     */
    public void doAction(CPDFDocument pdfDocument, CPDFLinkAnnotation annotation) {
        CPDFDestination destination = annotation.getDestination(pdfDocument);
        if (destination != null) {
            readerView.setDisplayPageIndex(destination.getPageIndex());
        } else {
            CPDFAction linkAction = annotation.getLinkAction();
            if (linkAction != null) {
                switch (linkAction.getActionType()) {
                    case PDFActionType_URI:
                        CPDFUriAction uriAction = (CPDFUriAction) linkAction;
                        // Only the failure callbacks do anything: they report NO_EMAIL_APP or
                        // NO_BROWSE_APP through the reader's error callback.
                        CPDFCommomUtils.doUriAction(readerView.getContext(), uriAction.getUri(), new CPDFCommomUtils.OnUriActionCallback() {
                            @Override
                            public void onGotoEmailSucc() {
                            }

                            @Override
                            public void onGotoEmailFailed() {
                                // Only CPDFReaderView exposes the error callback, so other reader
                                // views get no error report.
                                if (readerView != null && readerView instanceof CPDFReaderView) {
                                    IPDFErrorMessageCallback errorMessageCallback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                                    if (errorMessageCallback != null) {
                                        errorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_EMAIL_APP);
                                    }
                                }
                            }

                            @Override
                            public void onGotoWebsiteSucc() {
                            }

                            @Override
                            public void onGotoWebsiteFailed() {
                                if (readerView != null && readerView instanceof CPDFReaderView) {
                                    IPDFErrorMessageCallback errorMessageCallback = ((CPDFReaderView) readerView).getPdfErrorMessageCallback();
                                    if (errorMessageCallback != null) {
                                        errorMessageCallback.onError(IPDFErrorMessageCallback.ErrorId.NO_BROWSE_APP);
                                    }
                                }
                            }
                        });
                        break;
                    case PDFActionType_GoTo:
                        CPDFGoToAction goToAction = (CPDFGoToAction) linkAction;
                        CPDFDestination dest = goToAction.getDestination(pdfDocument);
                        if (dest != null) {
                            readerView.setDisplayPageIndex(dest.getPageIndex());
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onAnnotAttrChange() {
        if (pdfPage == null || readerView == null || pageView == null) {
            return;
        }
        // If the page size is not known yet, area is left unchanged.
        RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (pageNoZoomSize.isEmpty()) {
            return;
        }
        // Inverse of the convertRectToPage call in updateAnnotAttr, turning the stored page rect
        // back into zoom-1 view coordinates.
        area.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), linkAnnotation.getRect()));
    }

    @Override
    public void onDraw(Context context, Canvas canvas, float zoom) {
        // For a CPDFReaderView with link highlighting off, nothing is drawn at all, not even the
        // focus frame. Other reader views always draw.
        if (readerView instanceof CPDFReaderView) {
            if (!((CPDFReaderView) readerView).isLinkHighlight()) {
                return;
            }
        }
        TMathUtils.scaleRectF(area, drawRect, zoom);
        if (isFocused()) {
            // focused
            focusedDrawRect.set(drawRect);
            // Focused touch zone: drawRect grown by TOUCHBOUNDS on every side. An ACTION_DOWN
            // outside it is not handled by onTouchEvent.
            focusedAnnotationDrawArea.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);

            left_top_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.left, focusedDrawRect.top);
            right_top_node.set(focusedDrawRect.right, focusedDrawRect.top - TOUCHBOUNDS, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.top);
            left_bottom_node.set(focusedDrawRect.left - TOUCHBOUNDS, focusedDrawRect.bottom, focusedDrawRect.left, focusedDrawRect.bottom + TOUCHBOUNDS);
            right_bottom_node.set(focusedDrawRect.right, focusedDrawRect.bottom, focusedDrawRect.right + TOUCHBOUNDS, focusedDrawRect.bottom + TOUCHBOUNDS);

            // The frame runs through the node centres, half a TOUCHBOUNDS outside drawRect. With
            // TOUCHBOUNDS 20 and drawRect.left 200, the left node spans 180 to 200, so the frame's
            // left edge and the dots sit at 190.
            focusedDrawRect.set(left_top_node.centerX(), left_top_node.centerY(), right_bottom_node.centerX(), right_bottom_node.centerY());

            canvas.drawRect(focusedDrawRect, framePaint);

            canvas.drawCircle(left_top_node.centerX(), left_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_top_node.centerX(), right_top_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(left_bottom_node.centerX(), left_bottom_node.centerY(), RADIUS, nodePaint);
            canvas.drawCircle(right_bottom_node.centerX(), right_bottom_node.centerY(), RADIUS, nodePaint);
        }
        // The fill is drawn whenever highlighting is allowed, focused or not.
        canvas.drawRect(drawRect, paint);
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        setFocused(false);
        if (area != null && area.contains(x, y)) {
            if (readerView != null && readerView instanceof CPDFReaderView) {
                CPDFReaderView cpdfReaderView = (CPDFReaderView) readerView;
                // VIEW always follows the link. ALL and ANNOT select it for editing only while
                // LINK is the focused type and follow it otherwise. Any other mode does nothing
                // but still consumes the tap.
                switch (cpdfReaderView.getViewMode()) {
                    case VIEW:
                        doAction(cpdfReaderView.getPDFDocument(), linkAnnotation);
                        break;
                    case ALL:
                    case ANNOT:
                        if (cpdfReaderView.getCurrentFocusedType() == CPDFAnnotation.Type.LINK) {
                            setFocused(true);
                            showContextMenu(readerView, pageView, area);
                        } else {
                            doAction(cpdfReaderView.getPDFDocument(), linkAnnotation);
                        }
                        break;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to zoom 1 when there is no page view.
        float zoom = pageView != null ? pageView.getScaleValue() : 1f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (focusedAnnotationDrawArea != null && focusedAnnotationDrawArea.contains(event.getX(), event.getY())) {
                    // 节点判断
                    dragMode = CPDFAnnotationDragHelper.touchOnNode(event.getX(), event.getY(), left_top_node, right_top_node, left_bottom_node, right_bottom_node);
                    oldRawX = event.getRawX();
                    oldRawY = event.getRawY();
                } else {
                    // Returning false for a press outside the focused zone lets other handlers
                    // take the gesture.
                    return false;
                }
                // The menu is hidden and any queued write-back cancelled, so an older rectangle is
                // not stored while a drag is under way.
                dismissContextMenu(readerView);
                if (readerView != null) {
                    readerView.cancelJob(updateAnnotAttrTask);
                }
                if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier
                        || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                    showMagnifierWindow();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Finger movement is converted to zoom-1 units: 40 px at zoom 2 moves area by 20.
                float dx = (event.getRawX() - oldRawX) / zoom;
                float dy = (event.getRawY() - oldRawY) / zoom;
                // The drag edits area in place; the document is updated only on release.
                CPDFAnnotationDragHelper.translateAnnotation(linkAnnotation, area, dragMode, dx, dy, zoom, pageView.getWidth(), pageView.getHeight());
                // The reference point is moved forward, so each event applies only its own
                // increment.
                oldRawX = event.getRawX();
                oldRawY = event.getRawY();
                if (pageView != null) {
                    pageView.invalidate();
                }
                if (dragMode != CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableZoomShowMagnifier
                        || (dragMode == CPDFAnnotationDragHelper.DragMode.TAP_RECT && enableDragShowMagnifier)) {
                    updateMagnifier(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                // On release the rectangle is written back and the menu shown, then the case falls
                // through to dismiss the magnifier. A cancelled gesture only hides the magnifier
                // and does not write area back.
                updateAnnotAttr();
                showContextMenu(readerView, pageView, area);
            case MotionEvent.ACTION_CANCEL:
                dismissMagnifierWindow();
                break;
        }
        // Every event except a press outside the zone is consumed, so the rest of the gesture
        // keeps coming here.
        return true;
    }
}
