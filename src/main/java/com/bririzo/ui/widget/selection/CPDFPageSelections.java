package com.bririzo.ui.widget.selection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextRange;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.R;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.ReaderView;

import java.util.Arrays;
import java.util.List;

/**
 * Text selection on one page outside edit mode. A long press selects the word under the finger;
 * the two handles then move the start and the end. Selections are kept in page space as the text
 * page hands them out, one per line, and drawn converted to the page view at its zoom.
 */
public class CPDFPageSelections extends CPDFBasePageSelections<CPDFTextSelection> implements ISelectionHelper {

    private CPDFDocument document;
    private volatile CPDFPage page;
    private volatile CPDFTextPage textPage;

    private ISelectCallback selectCallback;

    /**
     * The two ends of the selection in page space; the dragged handle moves one of them.
     */
    private final PointF startPoint = new PointF();
    private final PointF endPoint = new PointF();

    public CPDFPageSelections(Context context, CPDFPageView pageView) {
        super(context, pageView);
    }

    public void setPDFDocument(CPDFDocument document) {
        if (this.document != document) {
            synchronized (this) {
                this.document = document;
                page = null;
                textPage = null;
            }
            selections.clear();
        }
    }

    /**
     * Looks up the page and its text page; run on the worker thread so the first long press
     * does not wait for the text to load.
     */
    public synchronized void indexPage() {
        if (document == null) {
            ReaderView readerView = pageView.getParentView();
            if (readerView != null) {
                document = readerView.getPDFDocument();
            }
        }
        if (document == null) {
            return;
        }
        CPDFPage pdfPage = document.pageAtIndex(pageView.getPageNum());
        if (pdfPage == null || !pdfPage.isValid()) {
            page = null;
            textPage = null;
            return;
        }
        page = pdfPage;
        textPage = pdfPage.getTextPage();
    }

    private boolean ensureTextPage() {
        CPDFPage pdfPage = page;
        CPDFTextPage pdfTextPage = textPage;
        if (pdfPage == null || !pdfPage.isValid() || pdfTextPage == null || !pdfTextPage.isValid()) {
            indexPage();
        }
        pdfTextPage = textPage;
        return page != null && pdfTextPage != null && pdfTextPage.isValid();
    }

    @Override
    public void onAttach() {
        attach(R.drawable.ic_select_left, R.drawable.ic_select_right);
    }

    @Override
    public void onDetach() {
        cancelSelections();
        detach();
    }

    @Override
    public boolean onLongPress(float x, float y) {
        if (!ensureTextPage()) {
            return false;
        }
        PointF point = viewToPage(x, y);
        if (point == null) {
            return false;
        }
        CPDFTextRange range = textPage.getWordRangeAtPos(point.x, point.y);
        if (!selectRange(range)) {
            return false;
        }
        // A fresh selection belongs to no annotation.
        selectCallback = null;
        setEndsFromSelections();
        pageView.invalidate();
        showContextMenu();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (selections.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!pickHandle(x, y)) {
                    return false;
                }
                if (selectCallback != null) {
                    selectCallback.startSelect(page, getSelections());
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (dragging == DRAG_NONE) {
                    return false;
                }
                // The handles hang below the line, so the text aimed at is one handle height above
                // the finger.
                PointF point = viewToPage(x, y - handleHeight());
                if (point == null || !ensureTextPage()) {
                    return true;
                }
                PointF start = dragging == DRAG_START ? point : startPoint;
                PointF end = dragging == DRAG_END ? point : endPoint;
                CPDFTextRange range = textPage.getRangeBetweenPos(start.x, start.y, end.x, end.y);
                if (selectRange(range)) {
                    (dragging == DRAG_START ? startPoint : endPoint).set(point);
                    if (selectCallback != null) {
                        selectCallback.selecting(page, getSelections());
                    }
                    pageView.invalidate();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging == DRAG_NONE) {
                    return false;
                }
                dragging = DRAG_NONE;
                // The ends are re-read in reading order, in case the handles crossed.
                setEndsFromSelections();
                pageView.invalidate();
                if (selectCallback != null) {
                    selectCallback.endSelecting(page, getSelections());
                } else {
                    showContextMenu();
                }
                return true;
            default:
                return dragging != DRAG_NONE;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (selections.isEmpty() || page == null) {
            return;
        }
        drawSelections(canvas);
    }

    @Override
    public void cancelSelections() {
        selections.clear();
        selectCallback = null;
        dragging = DRAG_NONE;
        startHandleRect.setEmpty();
        endHandleRect.setEmpty();
        pageView.invalidate();
    }

    /**
     * Selects the text from the start of the first rect to the end of the last one.
     */
    @Override
    public void setSelections(List<RectF> rects) {
        if (rects == null || rects.isEmpty() || !ensureTextPage()) {
            return;
        }
        RectF first = rects.get(0);
        RectF last = rects.get(rects.size() - 1);
        PointF start = viewToPage(first.left + 1, first.centerY());
        PointF end = viewToPage(last.right - 1, last.centerY());
        if (start == null || end == null) {
            return;
        }
        if (selectRange(textPage.getRangeBetweenPos(start.x, start.y, end.x, end.y))) {
            startPoint.set(start);
            endPoint.set(end);
            pageView.invalidate();
        }
    }

    @Override
    public void setISelectCallback(ISelectCallback callback) {
        this.selectCallback = callback;
    }

    private boolean selectRange(CPDFTextRange range) {
        if (range == null) {
            return false;
        }
        CPDFTextSelection[] found = textPage.getSelectionsByTextForRange(range);
        if (found == null || found.length == 0) {
            return false;
        }
        selections.clear();
        selections.addAll(Arrays.asList(found));
        return true;
    }

    /**
     * Start at the left middle of the first line, end at the right middle of the last line.
     */
    private void setEndsFromSelections() {
        if (selections.isEmpty()) {
            return;
        }
        RectF first = selections.get(0).getRectF();
        RectF last = selections.get(selections.size() - 1).getRectF();
        startPoint.set(Math.min(first.left, first.right), first.centerY());
        endPoint.set(Math.max(last.left, last.right), last.centerY());
    }

    private void showContextMenu() {
        IContextMenuShowListener listener = contextMenuListener();
        if (listener == null || selections.isEmpty()) {
            return;
        }
        RectF bounds = contextMenuBounds();
        if (bounds == null) {
            return;
        }
        listener.showContextMenu(pageView, IContextMenuShowListener.ContextMenuType.LongPress, bounds);
    }

    @Override
    CPDFPage currentPage() {
        return page;
    }

    @Override
    RectF viewRectOf(CPDFTextSelection selection) {
        return pageToView(selection.getRectF());
    }
}
