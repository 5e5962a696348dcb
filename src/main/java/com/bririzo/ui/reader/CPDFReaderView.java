package com.bririzo.ui.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.edit.CPDFEditManager;
import com.bririzo.core.undo.CPDFAnnotationChange;
import com.bririzo.core.undo.CPDFUndoManager;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditTextSearchReplace;
import com.bririzo.ui.proxy.CPDFAnnotImplRegistry;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.textsearch.CPDFTextSearcher;
import com.bririzo.ui.textsearch.ITextSearcher;
import com.bririzo.ui.utils.CPDFScreenUtils;

import unnamed.AnnotationUndoManager;
import unnamed.PdfEditManager;

/**
 * The reader view of the SDK: a {@link ReaderView} with view and touch modes, the annotation tool
 * in use, and the parts the page views share (edit and undo managers, searchers, context menu,
 * annotation registry, look settings). Taps and long presses it detects go to the page under them.
 * It records the attribute changes of shown annotations with the undo manager.
 */
public class CPDFReaderView extends ReaderView implements CPDFAnnotation.OnAnnotationChangedListener {

    public enum TouchMode {
        BROWSE,
        ADD_ANNOT,
        EDIT,
        SCREENSHOT
    }

    public enum ViewMode {
        VIEW,
        ANNOT,
        FORM,
        ALL,
        PDFEDIT
    }

    public enum CheckFocusType {
        NONE,
        FORM_EDIT,
        FORM_FILL
    }

    private CPDFAnnotation.Type currentFocusedType = CPDFAnnotation.Type.UNKNOWN;
    private CPDFWidget.WidgetType currentFocusedFormType = CPDFWidget.WidgetType.Widget_Unknown;
    /**
     * What content editing loads: 0 nothing, 1 text, 2 images, 3 both.
     */
    private int loadType = 0;
    private boolean searchingKeyword = false;
    private boolean linkHighlight = true;
    private boolean formFieldHighlight = true;
    private Paint formPreviewPaint;
    private IPDFErrorMessageCallback pdfErrorMessageCallback;
    private CPDFAddAnnotCallback pdfAddAnnotCallback;

    private CPDFReaderAttribute readerAttribute;
    private CPDFAnnotImplRegistry annotImplRegistry;
    private CPDFContextMenuShowHelper contextMenuShowHelper;
    private PdfEditManager editManager;
    private AnnotationUndoManager undoManager;
    private CPDFTextSearcher textSearcher;
    private CPDFEditTextSearchReplace editTextSearchReplace;

    private static final float MAGNIFIER_ZOOM = 1.5F;
    private boolean magnifierShown = false;
    /**
     * Magnified point in this view's pixels, and the shift of the magnifier from its default
     * place above the point.
     */
    private final PointF magnifierPoint = new PointF();
    private final PointF magnifierOffset = new PointF();
    private float magnifierRadius;
    private final Path magnifierClip = new Path();
    private final Paint magnifierBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CPDFReaderView(Context context) {
        super(context);
        initReader(context);
    }

    public CPDFReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initReader(context);
    }

    public CPDFReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initReader(context);
    }

    private void initReader(Context context) {
        readerAttribute = new CPDFReaderAttribute();
        annotImplRegistry = new CPDFAnnotImplRegistry();
        contextMenuShowHelper = new CPDFContextMenuShowHelper();
        editManager = new PdfEditManager(this);
        undoManager = new AnnotationUndoManager(this);
        textSearcher = new CPDFTextSearcher(context, this);
        editTextSearchReplace = new CPDFEditTextSearchReplace(context, this);
        magnifierRadius = CPDFScreenUtils.dp2px(context, 50);
        magnifierBorderPaint.setStyle(Paint.Style.STROKE);
        magnifierBorderPaint.setStrokeWidth(CPDFScreenUtils.dp2px(context, 1));
        magnifierBorderPaint.setColor(Color.GRAY);
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * Pages read the mode when they draw and take touches, so they are only redrawn.
     */
    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        invalidateAllChildren();
    }

    public TouchMode getTouchMode() {
        return touchMode;
    }

    public void setTouchMode(TouchMode touchMode) {
        this.touchMode = touchMode;
        invalidateAllChildren();
    }

    /**
     * The annotation tool in use; UNKNOWN when none.
     */
    public CPDFAnnotation.Type getCurrentFocusedType() {
        return currentFocusedType;
    }

    public void setCurrentFocusedType(CPDFAnnotation.Type currentFocusedType) {
        this.currentFocusedType = currentFocusedType;
    }

    /**
     * The form field tool in use; Widget_Unknown when none.
     */
    public CPDFWidget.WidgetType getCurrentFocusedFormType() {
        return currentFocusedFormType;
    }

    public void setCurrentFocusedFormType(CPDFWidget.WidgetType currentFocusedFormType) {
        this.currentFocusedFormType = currentFocusedFormType;
    }

    /**
     * While annotations are being added, a tap does not select an existing annotation.
     */
    public boolean canTapAnnotations() {
        return touchMode != TouchMode.ADD_ANNOT;
    }

    /**
     * Told when a page view focused an annotation; the reader keeps no focus state of its own.
     */
    public void notifyAnnotationFocused(CPDFAnnotation.Type type, boolean isLongPress) {
    }

    /**
     * Also ends any text input on the pages, which commits the typed text to its field.
     */
    public void removeAllAnnotFocus() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CPDFPageView) {
                ((CPDFPageView) child).cancelInput();
                ((CPDFPageView) child).removeAllFocus();
            }
        }
    }

    public IContextMenuShowListener getContextMenuShowListener() {
        return contextMenuShowHelper;
    }

    /**
     * No ink helper is kept per page: each page view builds its own attach helper.
     */
    public Object getInkDrawCallbackForPage(int pageIndex) {
        return null;
    }

    public CPDFAnnotImplRegistry getAnnotImplRegistry() {
        return annotImplRegistry;
    }

    public CPDFAddAnnotCallback getPdfAddAnnotCallback() {
        return pdfAddAnnotCallback;
    }

    public void setPdfAddAnnotCallback(CPDFAddAnnotCallback pdfAddAnnotCallback) {
        this.pdfAddAnnotCallback = pdfAddAnnotCallback;
    }

    public IPDFErrorMessageCallback getPdfErrorMessageCallback() {
        return pdfErrorMessageCallback;
    }

    public void setPdfErrorMessageCallback(IPDFErrorMessageCallback pdfErrorMessageCallback) {
        this.pdfErrorMessageCallback = pdfErrorMessageCallback;
    }

    public CPDFUndoManager getUndoManager() {
        return undoManager;
    }

    public CPDFEditManager getEditManager() {
        return editManager;
    }

    public int getLoadType() {
        return loadType;
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    public CPDFReaderAttribute getReaderAttribute() {
        return readerAttribute;
    }

    public boolean isSearchingKeyword() {
        return searchingKeyword;
    }

    public void setSearchingKeyword(boolean searchingKeyword) {
        this.searchingKeyword = searchingKeyword;
    }

    public ITextSearcher getTextSearcher() {
        return textSearcher;
    }

    public CPDFEditTextSearchReplace getEditTextSearchReplace() {
        return editTextSearchReplace;
    }

    public boolean isLinkHighlight() {
        return linkHighlight;
    }

    public void setLinkHighlight(boolean linkHighlight) {
        this.linkHighlight = linkHighlight;
        invalidateAllChildren();
    }

    public boolean isFormFieldHighlight() {
        return formFieldHighlight;
    }

    public void setFormFieldHighlight(boolean formFieldHighlight) {
        this.formFieldHighlight = formFieldHighlight;
        invalidateAllChildren();
    }

    /**
     * Paint for the preview of a form field being added; null lets the field build its own.
     */
    public Paint getFormPreviewPaint() {
        return formPreviewPaint;
    }

    public void setFormPreviewPaint(Paint formPreviewPaint) {
        this.formPreviewPaint = formPreviewPaint;
    }

    public void showMagnifierWindow() {
        magnifierShown = true;
        invalidate();
    }

    public void dismissMagnifierWindow() {
        if (magnifierShown) {
            magnifierShown = false;
            invalidate();
        }
    }

    /**
     * x and y are in this view's pixels.
     */
    public void updateMagnifier(float x, float y) {
        updateMagnifier(x, y, 0, 0);
    }

    /**
     * As {@link #updateMagnifier(float, float)}, with the magnifier shifted by offsetX, offsetY from
     * its default place above the point.
     */
    public void updateMagnifier(float x, float y, float offsetX, float offsetY) {
        magnifierPoint.set(x, y);
        magnifierOffset.set(offsetX, offsetY);
        if (magnifierShown) {
            invalidate();
        }
    }

    /**
     * The magnifier is a circle above the point showing the pages around it enlarged.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!magnifierShown) {
            return;
        }
        float centerX = magnifierPoint.x + magnifierOffset.x;
        float centerY = magnifierPoint.y - 2 * magnifierRadius + magnifierOffset.y;
        canvas.save();
        magnifierClip.reset();
        magnifierClip.addCircle(centerX, centerY, magnifierRadius, Path.Direction.CW);
        canvas.clipPath(magnifierClip);
        canvas.drawColor(getReadBackgroundColor());
        // the magnified point lands on the magnifier's centre
        canvas.translate(centerX, centerY);
        canvas.scale(MAGNIFIER_ZOOM, MAGNIFIER_ZOOM);
        canvas.translate(-magnifierPoint.x, -magnifierPoint.y);
        super.dispatchDraw(canvas);
        canvas.restore();
        canvas.drawCircle(centerX, centerY, magnifierRadius, magnifierBorderPaint);
    }

    @Override
    public void onAnnotationAttrChanged(CPDFAnnotation annotation, CPDFAnnotationUndoAttr oldAttr) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof CPDFPageView)) {
                continue;
            }
            CPDFPageView pageView = (CPDFPageView) child;
            CPDFBaseAnnotImpl impl = pageView.findAnnotImpl(annotation.getAnnotPtr());
            if (impl != null) {
                CPDFAnnotationChange change = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, pageView.getPageNum());
                change.setAnnotationAttr(oldAttr);
                undoManager.recordChange(impl, change);
                return;
            }
        }
    }

    /**
     * The tap goes to the page under it, in that page's pixels.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        CPDFPageView pageView = findPageViewAt(e.getX(), e.getY());
        if (pageView != null) {
            pageView.handleSingleTap(e.getX() - pageView.getLeft(), e.getY() - pageView.getTop());
        }
        return super.onSingleTapUp(e);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        CPDFPageView pageView = findPageViewAt(e.getX(), e.getY());
        if (pageView != null) {
            pageView.handleLongPress(e.getX() - pageView.getLeft(), e.getY() - pageView.getTop());
        }
    }

    private CPDFPageView findPageViewAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CPDFPageView && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return (CPDFPageView) child;
            }
        }
        return null;
    }
}
