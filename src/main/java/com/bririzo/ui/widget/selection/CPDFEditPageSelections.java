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
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditCharItem;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.R;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditTextSelections;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Text selection inside the focused edit text area of one page. The selection runs from a begin
 * to an end char item of that area; a long press selects the word under the finger and the two
 * handles move the ends. The selected lines come from the area in page space and are drawn
 * converted to the page view at its zoom.
 */
public class CPDFEditPageSelections implements IEditSelectionHelper {

    private static final int DRAG_NONE = 0;
    private static final int DRAG_BEGIN = 1;
    private static final int DRAG_END = 2;

    /**
     * A long press grows the selection over at most this many letters on each side.
     */
    private static final int MAX_WORD_STEPS = 64;

    private final Context context;
    private final CPDFPageView pageView;
    private CPDFDocument document;
    private CopyOnWriteArrayList<CPDFEditArea> editAreas;
    private CPDFEditArea currentFocusTextArea;

    private boolean attached;
    private CPDFEditCharItem beginItem;
    private CPDFEditCharItem endItem;
    private final List<CPDFEditSelection> selections = new ArrayList<>();
    private int dragging = DRAG_NONE;

    private int leftDrawableRes = R.drawable.ic_select_left;
    private int rightDrawableRes = R.drawable.ic_select_right;
    private Bitmap leftHandle;
    private Bitmap rightHandle;
    private final RectF leftHandleRect = new RectF();
    private final RectF rightHandleRect = new RectF();
    private final Paint selectPaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CPDFEditPageSelections(Context context, CPDFPageView pageView) {
        this.context = context;
        this.pageView = pageView;
        selectPaint.setStyle(Paint.Style.FILL);
        selectPaint.setColor(0x553E8EF7);
        handlePaint.setColor(0xFF3E8EF7);
    }

    public void setPDFDocument(CPDFDocument document) {
        this.document = document;
    }

    public void setEditArea(CopyOnWriteArrayList<CPDFEditArea> editAreas) {
        this.editAreas = editAreas;
    }

    /**
     * Focusing another area drops the selection of the previous one.
     */
    public void setCurrentFocusTextArea(CPDFEditArea area) {
        if (!sameArea(currentFocusTextArea, area)) {
            clear();
        }
        currentFocusTextArea = area;
    }

    public CPDFEditArea getCurrentFocusTextArea() {
        return currentFocusTextArea;
    }

    /**
     * Selects the text of area between two char items.
     */
    public void updateSelections(CPDFEditTextArea area, CPDFEditCharItem begin, CPDFEditCharItem end) {
        currentFocusTextArea = area;
        beginItem = begin;
        endItem = end;
        updateSelections();
    }

    @Override
    public void updateSelections() {
        selections.clear();
        CPDFEditTextArea textArea = focusedTextArea();
        if (textArea != null && beginItem != null && endItem != null) {
            List<CPDFEditSelection> found = textArea.getCurrentAreaSelections(beginItem.getPlace(), endItem.getPlace());
            if (found != null) {
                selections.addAll(found);
            }
        }
        pageView.invalidate();
    }

    @Override
    public void updateSelectDrawableRes(int leftRes, int rightRes) {
        if (leftRes != 0) {
            leftDrawableRes = leftRes;
        }
        if (rightRes != 0) {
            rightDrawableRes = rightRes;
        }
        if (attached) {
            loadHandles();
        }
    }

    private void loadHandles() {
        leftHandle = BitmapFactory.decodeResource(context.getResources(), leftDrawableRes);
        rightHandle = BitmapFactory.decodeResource(context.getResources(), rightDrawableRes);
    }

    @Override
    public boolean isAttached() {
        return attached;
    }

    @Override
    public void onAttach() {
        loadHandles();
        attached = true;
    }

    @Override
    public void onDetach() {
        clear();
        leftHandle = null;
        rightHandle = null;
        attached = false;
    }

    /**
     * Selects the word at the press in the focused text area: the letters and digits on both
     * sides of the char there, or the next char when it is none.
     */
    @Override
    public boolean onLongPress(float x, float y) {
        CPDFEditTextArea textArea = focusedTextArea();
        if (textArea == null) {
            return false;
        }
        PointF point = viewToPage(x, y);
        if (point == null) {
            return false;
        }
        CPDFEditCharItem item = textArea.selectCharItemAtPos(point.x, point.y);
        if (item == null) {
            return false;
        }
        CPDFEditCharItem begin = item;
        CPDFEditCharItem end = item;
        for (int i = 0; i < MAX_WORD_STEPS; i++) {
            CPDFEditCharItem next = textArea.onAction(end.getPlace(), CPDFEditTextArea.Action.DO_RIGHT);
            if (next == null || next.equals(end) || !isWordText(textArea.getText(end.getPlace(), next.getPlace()))) {
                break;
            }
            end = next;
        }
        for (int i = 0; i < MAX_WORD_STEPS; i++) {
            CPDFEditCharItem previous = textArea.onAction(begin.getPlace(), CPDFEditTextArea.Action.DO_LEFT);
            if (previous == null || previous.equals(begin) || !isWordText(textArea.getText(previous.getPlace(), begin.getPlace()))) {
                break;
            }
            begin = previous;
        }
        if (begin.equals(end)) {
            CPDFEditCharItem next = textArea.onAction(end.getPlace(), CPDFEditTextArea.Action.DO_RIGHT);
            if (next == null || next.equals(end)) {
                return false;
            }
            end = next;
        }
        beginItem = begin;
        endItem = end;
        updateSelections();
        if (selections.isEmpty()) {
            beginItem = null;
            endItem = null;
            return false;
        }
        showContextMenu();
        return true;
    }

    private static boolean isWordText(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isLetterOrDigit(text.charAt(i))) {
                return false;
            }
        }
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
                if (leftHandleRect.contains(x, y)) {
                    dragging = DRAG_BEGIN;
                } else if (rightHandleRect.contains(x, y)) {
                    dragging = DRAG_END;
                } else {
                    return false;
                }
                dismissContextMenu();
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (dragging == DRAG_NONE) {
                    return false;
                }
                CPDFEditTextArea textArea = focusedTextArea();
                // The handles hang below the line, so the char aimed at is one handle height above
                // the finger.
                PointF point = viewToPage(x, y - handleHeight());
                if (textArea == null || point == null) {
                    return true;
                }
                CPDFEditCharItem item = textArea.selectCharItemAtPos(point.x, point.y);
                if (item == null) {
                    return true;
                }
                CPDFEditCharItem fixed = dragging == DRAG_BEGIN ? endItem : beginItem;
                if (item.equals(fixed)) {
                    return true;
                }
                List<CPDFEditSelection> found = dragging == DRAG_BEGIN
                        ? textArea.getCurrentAreaSelections(item.getPlace(), fixed.getPlace())
                        : textArea.getCurrentAreaSelections(fixed.getPlace(), item.getPlace());
                if (found == null || found.isEmpty()) {
                    // The handle crossed the other end: the ends swap roles.
                    found = dragging == DRAG_BEGIN
                            ? textArea.getCurrentAreaSelections(fixed.getPlace(), item.getPlace())
                            : textArea.getCurrentAreaSelections(item.getPlace(), fixed.getPlace());
                    if (found == null || found.isEmpty()) {
                        return true;
                    }
                    dragging = dragging == DRAG_BEGIN ? DRAG_END : DRAG_BEGIN;
                }
                if (dragging == DRAG_BEGIN) {
                    beginItem = item;
                    endItem = fixed;
                } else {
                    beginItem = fixed;
                    endItem = item;
                }
                selections.clear();
                selections.addAll(found);
                pageView.invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging == DRAG_NONE) {
                    return false;
                }
                dragging = DRAG_NONE;
                showContextMenu();
                return true;
            default:
                return dragging != DRAG_NONE;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (selections.isEmpty()) {
            return;
        }
        RectF first = null;
        RectF last = null;
        for (CPDFEditSelection selection : selections) {
            if (selection == null) {
                continue;
            }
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
            leftHandleRect.setEmpty();
            rightHandleRect.setEmpty();
            return;
        }
        float size = handleHeight();
        // The begin handle hangs left of the first line's bottom-left corner, the end handle right
        // of the last line's bottom-right corner.
        leftHandleRect.set(first.left - size, first.bottom, first.left, first.bottom + size);
        rightHandleRect.set(last.right, last.bottom, last.right + size, last.bottom + size);
        drawHandle(canvas, leftHandle, leftHandleRect);
        drawHandle(canvas, rightHandle, rightHandleRect);
        // Touches count a little outside the drawn handle.
        leftHandleRect.inset(-size / 2, -size / 2);
        rightHandleRect.inset(-size / 2, -size / 2);
    }

    private void drawHandle(Canvas canvas, Bitmap bitmap, RectF rect) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, rect, handlePaint);
        } else {
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, handlePaint);
        }
    }

    private float handleHeight() {
        if (leftHandle != null) {
            return leftHandle.getHeight();
        }
        return context.getResources().getDisplayMetrics().density * 16;
    }

    @Override
    public void cancelSelections(boolean dismissMenu) {
        clear();
        if (dismissMenu) {
            dismissContextMenu();
        }
        pageView.invalidate();
    }

    private void clear() {
        selections.clear();
        beginItem = null;
        endItem = null;
        dragging = DRAG_NONE;
        leftHandleRect.setEmpty();
        rightHandleRect.setEmpty();
    }

    @Override
    public List<CPDFEditSelection> getSelections() {
        return new ArrayList<>(selections);
    }

    /**
     * Shows the edit-text menu over the selected lines, with the selection attached.
     */
    public void showContextMenu() {
        ReaderView readerView = pageView.getParentView();
        CPDFEditTextArea textArea = focusedTextArea();
        if (!(readerView instanceof CPDFReaderView) || textArea == null || selections.isEmpty()) {
            return;
        }
        IContextMenuShowListener listener = ((CPDFReaderView) readerView).getContextMenuShowListener();
        if (listener == null) {
            return;
        }
        RectF bounds = null;
        for (CPDFEditSelection selection : selections) {
            if (selection == null) {
                continue;
            }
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
        listener.showContextMenu(pageView, IContextMenuShowListener.ContextMenuType.EditText, bounds,
                new CPDFEditTextSelections(pageView, textArea, new ArrayList<>(selections)));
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
     * The focused area as a valid text area, or null. The instance held in the page's area list
     * is preferred, matched by native pointer.
     */
    private CPDFEditTextArea focusedTextArea() {
        CPDFEditArea area = currentFocusTextArea;
        if (area == null) {
            return null;
        }
        if (editAreas != null) {
            for (CPDFEditArea candidate : editAreas) {
                if (sameArea(candidate, area)) {
                    area = candidate;
                    break;
                }
            }
        }
        if (!(area instanceof CPDFEditTextArea) || !area.isValid()) {
            return null;
        }
        return (CPDFEditTextArea) area;
    }

    private static boolean sameArea(CPDFEditArea a, CPDFEditArea b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.getPtr() == b.getPtr();
    }

    private CPDFPage currentPage() {
        if (document == null) {
            ReaderView readerView = pageView.getParentView();
            if (readerView != null) {
                document = readerView.getPDFDocument();
            }
        }
        if (document == null) {
            return null;
        }
        CPDFPage page = document.pageAtIndex(pageView.getPageNum());
        return page != null && page.isValid() ? page : null;
    }

    /**
     * Page-view pixels at the current zoom to page space; null without a page or its size.
     */
    private PointF viewToPage(float x, float y) {
        ReaderView readerView = pageView.getParentView();
        CPDFPage page = currentPage();
        if (readerView == null || page == null) {
            return null;
        }
        RectF size = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (size == null || size.isEmpty()) {
            return null;
        }
        float scale = pageView.getScaleValue();
        return page.convertPointToPage(readerView.isCropMode(), size.width(), size.height(), new PointF(x / scale, y / scale));
    }

    /**
     * Page space to page-view pixels at the current zoom; null without a page or its size.
     */
    private RectF pageToView(RectF pageRect) {
        ReaderView readerView = pageView.getParentView();
        CPDFPage page = currentPage();
        if (readerView == null || page == null || pageRect == null) {
            return null;
        }
        RectF size = readerView.getPageNoZoomSize(pageView.getPageNum());
        if (size == null || size.isEmpty()) {
            return null;
        }
        RectF rect = new RectF(page.convertRectFromPage(readerView.isCropMode(), size.width(), size.height(), new RectF(pageRect)));
        float scale = pageView.getScaleValue();
        rect.set(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
        return rect;
    }
}
