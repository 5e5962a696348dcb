/*
 * Base for objects that link one annotation to its page and reader views. It holds those views and
 * the page, draws an optional translucent highlight, reports errors, drives the magnifier and
 * replays undo and redo. Subclasses supply the annotation through onGetAnnotation, and the
 * accessors here return null or -1 when that returns null. onInit must run first, because most
 * helpers read readerView and several cast it to CPDFReaderView. Undo and redo post their work on
 * the reader view and, after switching pages, wait before using the target page view.
 */
package com.bririzo.ui.proxy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.reader.PageView;
import com.bririzo.ui.reader.ReaderView;

import unnamed.AnnotItem;

public abstract class CPDFBaseAnnotImpl<Annotation extends CPDFAnnotation>
        implements IAnnotationImpl<Annotation>, AnnotItem {

    @Override
    public CPDFAnnotation.Type getAnnotType() {
        if (onGetAnnotation() == null) return null;
        return onGetAnnotation().getType();
    }

    public RectF getAnnotationRect(){
        Annotation annotation = onGetAnnotation();
        return annotation == null ? null : annotation.getRect();
    }

    @Override
    public CPDFAnnotationUndoAttr getAnnotAttr() {
        Annotation annotation = onGetAnnotation();
        return annotation == null ? null : annotation.getAnnotationAttr();
    }
    protected ReaderView readerView;
    protected PageView pageView;
    public boolean isDirty = true;
    protected CPDFPage pdfPage;

    private boolean isFocused;
    private boolean isVisible = true;
    /**
     * Read from the annotation in onInit; stays 0 when onInit gets a null annotation.
     */
    public int annotIndex = 0;
    /**
     * Set by undo and redo from their boolean flag; while it is true, onDraw fills
     * highlightDrawRect.
     */
    private boolean drawWithHighlight = false;
    /**
     * Highlight area in unzoomed page-view coordinates; it is scaled at draw time.
     */
    private final RectF highlightDrawRect = new RectF();
    private final Paint drawPaint = new Paint();


    @Override
    public void onInit(ReaderView pdfView, PageView pageView, CPDFPage page, Annotation annotation) {
        this.readerView = pdfView;
        this.pageView = pageView;
        this.pdfPage = page;
        if(annotation != null){
            this.annotIndex = annotation.getAnnotIndexFromNative();
        }
        // Blue fill at alpha 51 of 255 (about 20% opaque), used for the undo/redo highlight.
        drawPaint.setStyle(Paint.Style.FILL);
        drawPaint.setColor(Color.BLUE);
        drawPaint.setAlpha(51);
    }

    public long getId() {
        Annotation annotation = onGetAnnotation();
        return annotation == null ? -1 : annotation.getAnnotPtr();
    }

    public void release() {
    }

    @Override
    public boolean onLongPress(float x, float y) {
        return false;
    }

    /**
     * Editing is allowed only in the ANNOT and ALL view modes; any other mode reports
     * CANNOT_EDIT_ANNOTATION through the error callback and returns false. readerView is taken to
     * be a CPDFReaderView here.
     */
    public boolean checkFocusable(){
        if(readerView == null){
            return false;
        }
        CPDFReaderView.ViewMode viewMode = ((CPDFReaderView)readerView).getViewMode();
        switch (viewMode){
            case ANNOT: case ALL:
                return true;
            default:
                onErrorWarn(IPDFErrorMessageCallback.ErrorId.CANNOT_EDIT_ANNOTATION);
                break;
        }
        return false;
    }

    public CPDFReaderView.CheckFocusType checkFocusType(){
        return CPDFReaderView.CheckFocusType.NONE;
    }
    public boolean isFocused() {
        return isFocused;
    }

    public void setFocused(boolean focused) {
        isFocused = focused;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * Draws only the highlight, into a new RectF made each call by scaling highlightDrawRect by
     * the current zoom.
     */
    protected void onDraw(Canvas canvas, float scale) {
        if (drawWithHighlight) {
            RectF scaledRect = new RectF();
            // 应用缩放到矩形
            TMathUtils.scaleRectF(highlightDrawRect, scaledRect, scale);
            // 绘制缩放后的矩形
            canvas.drawRect(scaledRect, drawPaint);
        }
    }

    /**
     * The magnifier helpers fill in readerView from the page view's parent when onInit left it
     * null, and keep it in the field for later calls.
     */
    protected void showMagnifierWindow(){
        if(readerView == null){
            if(pageView == null) return;
            readerView = pageView.getParentView();
            if (readerView == null) return;
        }
        if(!(readerView instanceof CPDFReaderView)) return;
        ((CPDFReaderView)readerView).showMagnifierWindow();
    }


    /**
     * x and y are page-view coordinates; adding the page view's left and top turns them into
     * reader-view coordinates.
     */
    protected void updateMagnifier(float x, float y){
        if(pageView == null) return;
        if(readerView == null) {
            readerView = pageView.getParentView();
            if (readerView == null) return;
        }
        if(!(readerView instanceof CPDFReaderView)) return;
        ((CPDFReaderView)readerView).updateMagnifier(x + pageView.getLeft(), y + pageView.getTop());

    }
    protected void dismissMagnifierWindow(){
        if(readerView == null){
            if(pageView == null) return;
            readerView = pageView.getParentView();
            if (readerView == null) return;
        }
        if(!(readerView instanceof CPDFReaderView)) return;
        ((CPDFReaderView)readerView).dismissMagnifierWindow();
    }

    /**
     * The error is dropped when there is no reader view or no callback is registered.
     */
    protected void onErrorWarn(IPDFErrorMessageCallback.ErrorId errorId){
        if(readerView == null){
            return;
        }
        IPDFErrorMessageCallback errorMessageCallback = ((CPDFReaderView)readerView).getPdfErrorMessageCallback();
        if(errorMessageCallback == null){
            return;
        }
        errorMessageCallback.onError(errorId);
    }

    @Override
    public void close() {
        Annotation annotation = onGetAnnotation();
        if (annotation != null){
            annotation.close();
        }
    }

    @Override
    public boolean compare(AnnotItem other) {
        if (other == null){
            return false;
        }
        return ((CPDFBaseAnnotImpl)other).onGetAnnotation().equal(onGetAnnotation());
    }

    @Override
    public boolean undo(CPDFAnnotationUndoAttr data, int pageIndex, boolean isCreated, AnnotationCallback annotationCallback) {
        return updateAnnot(data, pageIndex, isCreated, annotationCallback);
    }

    @Override
    public boolean redo(CPDFAnnotationUndoAttr data, int pageIndex, boolean isDeleted, AnnotationCallback annotationCallback) {
        return updateAnnot(data, pageIndex, isDeleted, annotationCallback);
    }

    /**
     * Returns true as soon as the work is scheduled, before any attributes are applied; the result
     * comes later through annotationCallback. When the target page is not the current one, the
     * reader switches to it and the work is delayed by 300 ms; otherwise it runs with no delay.
     */
    private boolean updateAnnot(CPDFAnnotationUndoAttr data, int pageIndex, boolean isCreated, AnnotationCallback annotationCallback) {
        Annotation annotation = onGetAnnotation();
        if (annotation == null) return false;
        long delayTime = 0;
        ReaderView finalReaderView = (CPDFReaderView)readerView;
        if (finalReaderView.getPageNum() != pageIndex) {
            finalReaderView.setDisplayPageIndex(pageIndex, false);
            delayTime = 300;
        }
        readerView.postDelayed(() -> {
            CPDFPageView pageView = (CPDFPageView) readerView.getChild(pageIndex);
            // When the page view returns another impl, the attributes go to that impl's
            // annotation, and its current attributes are saved in annotationChange first.
            // Otherwise they go to this impl's own annotation, and annotationChange carries no
            // attributes.
            CPDFBaseAnnotImpl otherImpl = pageView.judgeDirtyAnnotation(this);
            CPDFAnnotationChange annotationChange = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, pageIndex);
            this.drawWithHighlight = isCreated;
            if(otherImpl == null){
                if (isCreated) {
                    RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageIndex);
                    // The annotation rect is in page coordinates; converting it with the unzoomed
                    // page size gives the rect that onDraw scales.
                    RectF convert = pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), annotation.getRect());
                    highlightDrawRect.set(convert);
                }
                // The new attributes are applied before updateAp and onAnnotAttrChange run, so
                // both work on the restored values before the redraw is requested.
                annotation.applyAnnotationAttr(data);
                annotation.updateAp();
                onAnnotAttrChange();
                pageView.postInvalidate();
            }else if (otherImpl.onGetAnnotation() != null) {
                if (isCreated) {
                    // Converted to the unzoomed view space onDraw scales from, as above.
                    RectF pageNoZoomSize = readerView.getPageNoZoomSize(pageIndex);
                    highlightDrawRect.set(pdfPage.convertRectFromPage(readerView.isCropMode(), pageNoZoomSize.width(), pageNoZoomSize.height(), otherImpl.onGetAnnotation().getRect()));
                }
                annotationChange.setAnnotationAttr(otherImpl.onGetAnnotation().getAnnotationAttr());
                otherImpl.onGetAnnotation().applyAnnotationAttr(data);
                otherImpl.onGetAnnotation().updateAp();
                otherImpl.onAnnotAttrChange();
                pageView.postInvalidate();
            }
            // The callback receives the other impl and the saved change, or two nulls when this
            // impl handled the change itself.
            if (otherImpl != null) {
                if (annotationCallback != null) {
                    annotationCallback.onResult(otherImpl, annotationChange);
                }
            } else {
                if (annotationCallback != null) {
                    annotationCallback.onResult(null, null);
                }
            }
        }, delayTime);
        return true;
    }
}
