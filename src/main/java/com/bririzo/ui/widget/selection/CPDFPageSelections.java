package com.bririzo.ui.widget.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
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
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Text selection on one page outside edit mode. A long press selects the word under the finger;
 * the two handles then move the start and the end. Selections are kept in page space as the text
 * page hands them out, one per line, and drawn converted to the page view at its zoom.
 */
public class CPDFPageSelections implements ISelectionHelper {

    private static final int DRAG_NONE = 0;
    private static final int DRAG_START = 1;
    private static final int DRAG_END = 2;

    private final Context context;
    private final CPDFPageView pageView;
    private CPDFDocument document;
    private volatile CPDFPage page;
    private volatile CPDFTextPage textPage;

    private boolean attached;
    private final List<CPDFTextSelection> selections = new ArrayList<>();
    private ISelectCallback selectCallback;

    /**
     * The two ends of the selection in page space; the dragged handle moves one of them.
     */
    private final PointF startPoint = new PointF();
    private final PointF endPoint = new PointF();
    private int dragging = DRAG_NONE;

    private Bitmap startHandle;
    private Bitmap endHandle;
    private final RectF startHandleRect = new RectF();
    private final RectF endHandleRect = new RectF();
    private final Paint selectPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CPDFPageSelections(Context context, CPDFPageView pageView) {
        this.context = context;
        this.pageView = pageView;
        selectPaint.setStyle(Paint.Style.FILL);
        selectPaint.setColor(0x553E8EF7);
        handlePaint.setColor(0xFF3E8EF7);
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
    public boolean isAttached() {
        return attached;
    }

    @Override
    public void onAttach() {
        startHandle = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_select_left);
        endHandle = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_select_right);
        attached = true;
    }

    @Override
    public void onDetach() {
        cancelSelections();
        startHandle = null;
        endHandle = null;
        attached = false;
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
                if (startHandleRect.contains(x, y)) {
                    dragging = DRAG_START;
                } else if (endHandleRect.contains(x, y)) {
                    dragging = DRAG_END;
                } else {
                    return false;
                }
                dismissContextMenu();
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
        RectF first = null;
        RectF last = null;
        for (CPDFTextSelection selection : selections) {
            RectF rect = pageToView(selection.getRectF());
            if (rect == null) {
                continue;
            }
            canvas.drawRect(rect, selectPaint);
            if (first == null) {
                first = rect;
            }
            last = rect;
        }
        if (first == null) {
            startHandleRect.setEmpty();
            endHandleRect.setEmpty();
            return;
        }
        float size = handleHeight();
        // The start handle hangs left of the first line's bottom-left corner, the end handle right
        // of the last line's bottom-right corner.
        startHandleRect.set(first.left - size, first.bottom, first.left, first.bottom + size);
        endHandleRect.set(last.right, last.bottom, last.right + size, last.bottom + size);
        drawHandle(canvas, startHandle, startHandleRect);
        drawHandle(canvas, endHandle, endHandleRect);
        // Touches count a little outside the drawn handle.
        startHandleRect.inset(-size / 2, -size / 2);
        endHandleRect.inset(-size / 2, -size / 2);
    }

    private void drawHandle(Canvas canvas, Bitmap bitmap, RectF rect) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, rect, handlePaint);
        } else {
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, handlePaint);
        }
    }

    private float handleHeight() {
        if (startHandle != null) {
            return startHandle.getHeight();
        }
        return context.getResources().getDisplayMetrics().density * 16;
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

    @Override
    public List<CPDFTextSelection> getSelections() {
        return new ArrayList<>(selections);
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
        ReaderView readerView = pageView.getParentView();
        if (!(readerView instanceof CPDFReaderView) || selections.isEmpty()) {
            return;
        }
        IContextMenuShowListener listener = ((CPDFReaderView) readerView).getContextMenuShowListener();
        if (listener == null) {
            return;
        }
        RectF bounds = null;
        for (CPDFTextSelection selection : selections) {
            RectF rect = pageToView(selection.getRectF());
            if (rect == null) {
                continue;
            }
            if (bounds == null) {
                bounds = rect;
            } else {
                bounds.union(rect);
            }
        }
        if (bounds == null) {
            return;
        }
        // The listener takes the rect at zoom 1.
        float scale = pageView.getScaleValue();
        bounds.set(bounds.left / scale, bounds.top / scale, bounds.right / scale, bounds.bottom / scale);
        listener.showContextMenu(pageView, IContextMenuShowListener.ContextMenuType.LongPress, bounds);
    }

    private void dismissContextMenu() {
        ReaderView readerView = pageView.getParentView();
        if (!(readerView instanceof CPDFReaderView)) {
            return;
        }
        IContextMenuShowListener listener = ((CPDFReaderView) readerView).getContextMenuShowListener();
        if (listener != null) {
            listener.dismissContextMenu();
        }
    }

    /**
     * Page-view pixels at the current zoom to page space; null without a page size.
     */
    private PointF viewToPage(float x, float y) {
        ReaderView readerView = pageView.getParentView();
        CPDFPage pdfPage = page;
        if (readerView == null || pdfPage == null) {
            return null;
        }
        RectF size = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (size == null || size.isEmpty()) {
            return null;
        }
        float scale = pageView.getScaleValue();
        PointF viewPoint = new PointF(x / scale, y / scale);
        return pdfPage.convertPointToPage(readerView.isCropMode(), size.width(), size.height(), viewPoint);
    }

    /**
     * Page space to page-view pixels at the current zoom; null without a page size.
     */
    private RectF pageToView(RectF pageRect) {
        ReaderView readerView = pageView.getParentView();
        CPDFPage pdfPage = page;
        if (readerView == null || pdfPage == null || pageRect == null) {
            return null;
        }
        RectF size = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (size == null || size.isEmpty()) {
            return null;
        }
        RectF rect = new RectF(pdfPage.convertRectFromPage(readerView.isCropMode(), size.width(), size.height(), new RectF(pageRect)));
        float scale = pageView.getScaleValue();
        rect.set(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
        return rect;
    }
}
