/*
 * Keeps a text selection inside the focused edit text area of one page as a pair of begin and end
 * char items, and rebuilds the selected lines from the area whenever either end moves. A long
 * press seeds the pair with the word under the finger. Dragging a handle moves one end while the
 * other stays fixed, and lifting the finger shows the edit-text context menu with a copy of the
 * lines. Drawing, handle hit tests and the conversions between pixels and page space come from the
 * base class. Most entries look the area up through focusedTextArea(), which yields null for an
 * invalid or non-text area, so nothing gets selected then.
 */
package com.bririzo.ui.widget.selection;

import android.content.Context;
import android.graphics.Canvas;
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
public class CPDFEditPageSelections extends CPDFBasePageSelections<CPDFEditSelection> implements IEditSelectionHelper {

    /**
     * A long press grows the selection over at most this many letters on each side.
     */
    private static final int MAX_WORD_STEPS = 64;

    /**
     * Filled from the reader view by currentPage() when still null.
     */
    private CPDFDocument document;
    /**
     * The page's area list; focusedTextArea() looks the focused area up in it by native pointer.
     */
    private CopyOnWriteArrayList<CPDFEditArea> editAreas;
    private CPDFEditArea currentFocusTextArea;

    /**
     * The two selection ends; updateSelections() selects only when both are set, and clear() drops
     * both together.
     */
    private CPDFEditCharItem beginItem;
    private CPDFEditCharItem endItem;

    /**
     * Handle drawables; a zero id passed to updateSelectDrawableRes keeps the current one.
     */
    private int leftDrawableRes = R.drawable.ic_select_left;
    private int rightDrawableRes = R.drawable.ic_select_right;

    public CPDFEditPageSelections(Context context, CPDFPageView pageView) {
        super(context, pageView);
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
        // Areas are compared by native pointer, so a new wrapper object for the same area keeps
        // the selection.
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
        // The area is set without the sameArea check, so nothing is cleared; the given items
        // simply replace the ends.
        currentFocusTextArea = area;
        beginItem = begin;
        endItem = end;
        updateSelections();
    }

    @Override
    public void updateSelections() {
        // Cleared first, so an invalid area or a missing end leaves no lines, and the invalidate
        // below still redraws the page empty.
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
        // Bitmaps are reloaded only while attached; a detached helper picks up these ids on its
        // next onAttach.
        if (isAttached()) {
            loadHandles(leftDrawableRes, rightDrawableRes);
        }
    }

    @Override
    public void onAttach() {
        attach(leftDrawableRes, rightDrawableRes);
    }

    @Override
    public void onDetach() {
        // clear() runs before detach so the ends and handle rects go along with the bitmaps.
        clear();
        detach();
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
        // Grows the end rightward one char at a time while the text stepped over is all letters or
        // digits. The loop stops on a null step, on a step that returns the same item (no further
        // char), or after 64 steps.
        for (int i = 0; i < MAX_WORD_STEPS; i++) {
            CPDFEditCharItem next = textArea.onAction(end.getPlace(), CPDFEditTextArea.Action.DO_RIGHT);
            if (next == null || next.equals(end) || !isWordText(textArea.getText(end.getPlace(), next.getPlace()))) {
                break;
            }
            end = next;
        }
        // The same growth leftward from the begin item, with the text taken from the previous
        // place to the begin place.
        for (int i = 0; i < MAX_WORD_STEPS; i++) {
            CPDFEditCharItem previous = textArea.onAction(begin.getPlace(), CPDFEditTextArea.Action.DO_LEFT);
            if (previous == null || previous.equals(begin) || !isWordText(textArea.getText(previous.getPlace(), begin.getPlace()))) {
                break;
            }
            begin = previous;
        }
        // Neither loop moved, as when the press lands on a space or punctuation: the single char
        // to the right is selected instead, or nothing when there is none.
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
        // The area may hand back no lines for the pair; the ends are reset so a later drag cannot
        // start from a selection that is not shown.
        if (selections.isEmpty()) {
            beginItem = null;
            endItem = null;
            return false;
        }
        showContextMenu();
        return true;
    }

    /**
     * Null or empty text counts as no word, which also stops the growth loops when getText returns
     * nothing.
     */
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
        // With nothing selected, touches pass through untouched, so handle rects left from an
        // earlier draw cannot start a drag.
        if (selections.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return pickHandle(x, y);
            case MotionEvent.ACTION_MOVE: {
                if (dragging == DRAG_NONE) {
                    return false;
                }
                CPDFEditTextArea textArea = focusedTextArea();
                // The handles hang below the line, so the char aimed at is one handle height above
                // the finger.
                PointF point = viewToPage(x, y - handleHeight());
                // True is still returned when the point cannot be mapped or hits no char, so the
                // drag keeps the gesture and the selection stays as it was.
                if (textArea == null || point == null) {
                    return true;
                }
                CPDFEditCharItem item = textArea.selectCharItemAtPos(point.x, point.y);
                if (item == null) {
                    return true;
                }
                // The end not being dragged stays fixed; landing on it would leave an empty
                // selection, so that move is ignored.
                CPDFEditCharItem fixed = dragging == DRAG_START ? endItem : beginItem;
                if (item.equals(fixed)) {
                    return true;
                }
                // The dragged item goes first when dragging the start and last when dragging the
                // end; an empty result means the two places came in the wrong order.
                List<CPDFEditSelection> found = dragging == DRAG_START
                        ? textArea.getCurrentAreaSelections(item.getPlace(), fixed.getPlace())
                        : textArea.getCurrentAreaSelections(fixed.getPlace(), item.getPlace());
                if (found == null || found.isEmpty()) {
                    // The handle crossed the other end: the ends swap roles.
                    found = dragging == DRAG_START
                            ? textArea.getCurrentAreaSelections(fixed.getPlace(), item.getPlace())
                            : textArea.getCurrentAreaSelections(item.getPlace(), fixed.getPlace());
                    if (found == null || found.isEmpty()) {
                        return true;
                    }
                    // Example: the start handle is dragged past the end, so (item, fixed) finds no
                    // lines but (fixed, item) does; dragging becomes DRAG_END, and below beginItem
                    // becomes fixed and endItem the item.
                    dragging = dragging == DRAG_START ? DRAG_END : DRAG_START;
                }
                if (dragging == DRAG_START) {
                    beginItem = item;
                    endItem = fixed;
                } else {
                    beginItem = fixed;
                    endItem = item;
                }
                // The lines are replaced only after a non-empty lookup, so a failed lookup keeps
                // the previous ones.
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
                // pickHandle hid the menu when the drag began; it is shown again over the new
                // lines.
                dragging = DRAG_NONE;
                showContextMenu();
                return true;
            default:
                // Other actions, such as an extra pointer, are consumed only while a handle is
                // being dragged.
                return dragging != DRAG_NONE;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (selections.isEmpty()) {
            return;
        }
        drawSelections(canvas);
    }

    @Override
    public void cancelSelections(boolean dismissMenu) {
        // clear() also resets dragging, so a drag in progress ends without the menu coming back.
        clear();
        if (dismissMenu) {
            dismissContextMenu();
        }
        pageView.invalidate();
    }

    /**
     * Emptied handle rects make pickHandle miss until the next draw sets them again.
     */
    private void clear() {
        selections.clear();
        beginItem = null;
        endItem = null;
        dragging = DRAG_NONE;
        startHandleRect.setEmpty();
        endHandleRect.setEmpty();
    }

    /**
     * Shows the edit-text menu over the selected lines, with the selection attached.
     */
    public void showContextMenu() {
        IContextMenuShowListener listener = contextMenuListener();
        CPDFEditTextArea textArea = focusedTextArea();
        if (listener == null || textArea == null || selections.isEmpty()) {
            return;
        }
        RectF bounds = contextMenuBounds();
        if (bounds == null) {
            return;
        }
        // The menu gets its own copy of the lines, so later changes to this list do not reach it.
        listener.showContextMenu(pageView, IContextMenuShowListener.ContextMenuType.EditText, bounds,
                new CPDFEditTextSelections(pageView, textArea, new ArrayList<>(selections)));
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
        // The instance from the page's list is preferred over the held reference; validity is
        // checked on whichever is chosen.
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
        // Two non-null areas with the same native pointer count as one; null matches only null.
        return a != null && b != null && a.getPtr() == b.getPtr();
    }

    @Override
    CPDFPage currentPage() {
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
        // An invalid page counts as none, so viewToPage and pageToView return null.
        return page != null && page.isValid() ? page : null;
    }

    @Override
    RectF viewRectOf(CPDFEditSelection selection) {
        // A null selection gives null, which drawSelections and contextMenuBounds skip.
        return selection != null ? pageToView(selection.getRectF()) : null;
    }
}
