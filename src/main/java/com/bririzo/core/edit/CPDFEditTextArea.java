package com.bririzo.core.edit;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A text block of an edit page. Places, items, ranges and selections it hands out come from the
 * engine and are passed back to it unchanged.
 */
public class CPDFEditTextArea extends CPDFEditArea {

    public CPDFEditTextArea(long editPagePtr, long areaPtr) {
        super(editPagePtr, areaPtr);
    }

    /**
     * Frame in page space; isLoadPDFPage re-reads it from the page.
     */
    public RectF getFrame(boolean isLoadPDFPage) {
        if (!isValid()) {
            return null;
        }
        return nativeGetFrame(editPagePtr, areaPtr, isLoadPDFPage);
    }

    public boolean setFrame(RectF frame, boolean isMouseUp) {
        return setFrame(frame, isMouseUp, true);
    }

    /**
     * @param isMouseUp   true when the move or resize is finished
     * @param recordUndo  false to leave the change out of the page's undo history
     */
    public boolean setFrame(RectF frame, boolean isMouseUp, boolean recordUndo) {
        if (!isValid() || frame == null) {
            return false;
        }
        return nativeSetFrame(editPagePtr, areaPtr, frame, isMouseUp, recordUndo);
    }

    public boolean isEmptyArea() {
        if (!isValid()) {
            return true;
        }
        return nativeIsEmptyArea(editPagePtr, areaPtr);
    }

    public String getAllText() {
        if (!isValid()) {
            return "";
        }
        return nativeGetAllText(editPagePtr, areaPtr);
    }

    public String getText(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        if (!isValid() || begin == null || end == null) {
            return "";
        }
        return nativeGetText(editPagePtr, areaPtr, begin, end);
    }

    /**
     * Inserts text at place; returns the cursor after it.
     */
    public CPDFEditCharItem insertText(CPDFEditCharPlace place, String text) {
        if (!isValid() || place == null) {
            return null;
        }
        return nativeInsertText(editPagePtr, areaPtr, place, text);
    }

    /**
     * Replaces the text between begin and end; returns the cursor after the new text.
     */
    public CPDFEditCharItem insertTextRange(CPDFEditCharPlace begin, CPDFEditCharPlace end, String text) {
        if (!isValid() || begin == null || end == null) {
            return null;
        }
        return nativeInsertTextRange(editPagePtr, areaPtr, begin, end, text);
    }

    public CPDFEditCharItem deleteText(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        if (!isValid() || begin == null || end == null) {
            return null;
        }
        return nativeDeleteText(editPagePtr, areaPtr, begin, end);
    }

    /**
     * Backspace or a cursor move from place; returns the new cursor.
     */
    public CPDFEditCharItem onAction(CPDFEditCharPlace place, Action action) {
        if (!isValid() || place == null || action == null) {
            return null;
        }
        return nativeOnAction(editPagePtr, areaPtr, place, action.id);
    }

    /**
     * Replaces the range with text; returns the range of the new text, or null when nothing was
     * replaced.
     */
    public CPDFEditCharRange replaceText(CPDFEditCharRange range, String text) {
        if (!isValid() || range == null) {
            return null;
        }
        return nativeReplaceText(editPagePtr, areaPtr, range.getBegin(), range.getEnd(), text);
    }

    /**
     * The cursor nearest to a page-space point.
     */
    public CPDFEditCharItem selectCharItemAtPos(float x, float y) {
        if (!isValid()) {
            return null;
        }
        return nativeSelectCharItemAtPos(editPagePtr, areaPtr, x, y);
    }

    public CPDFEditCharItem getBeginCharPlace() {
        if (!isValid()) {
            return null;
        }
        return nativeGetBeginCharPlace(editPagePtr, areaPtr);
    }

    public CPDFEditCharItem getEndCharPlace() {
        if (!isValid()) {
            return null;
        }
        return nativeGetEndCharPlace(editPagePtr, areaPtr);
    }

    /**
     * Selection rectangles of the whole area.
     */
    public List<CPDFEditSelection> getCurrentAreaSelections() {
        if (!isValid()) {
            return new ArrayList<>();
        }
        return toList(nativeGetSelections(editPagePtr, areaPtr));
    }

    /**
     * Selection rectangles between begin and end.
     */
    public List<CPDFEditSelection> getCurrentAreaSelections(CPDFEditCharPlace begin, CPDFEditCharPlace end) {
        if (!isValid() || begin == null || end == null) {
            return new ArrayList<>();
        }
        return toList(nativeGetSelectionsInRange(editPagePtr, areaPtr, begin, end));
    }

    private static List<CPDFEditSelection> toList(CPDFEditSelection[] selections) {
        return selections == null ? new ArrayList<CPDFEditSelection>() : new ArrayList<>(Arrays.asList(selections));
    }

    public enum Action {
        DO_BACK(0),
        DO_LEFT(1),
        DO_RIGHT(2),
        DO_UP(3),
        DO_DOWN(4);

        public int id;

        Action(int id) {
            this.id = id;
        }
    }

    public enum PDFEditAlignType {
        PDFEditAlignLeft(0),
        PDFEditAlignMiddle(1),
        PDFEditAlignRight(2);

        public int id;

        PDFEditAlignType(int id) {
            this.id = id;
        }
    }

    private native RectF nativeGetFrame(long editPagePtr, long areaPtr, boolean isLoadPDFPage);

    private native boolean nativeSetFrame(long editPagePtr, long areaPtr, RectF frame, boolean isMouseUp, boolean recordUndo);

    private native boolean nativeIsEmptyArea(long editPagePtr, long areaPtr);

    private native String nativeGetAllText(long editPagePtr, long areaPtr);

    private native String nativeGetText(long editPagePtr, long areaPtr, CPDFEditCharPlace begin, CPDFEditCharPlace end);

    private native CPDFEditCharItem nativeInsertText(long editPagePtr, long areaPtr, CPDFEditCharPlace place, String text);

    private native CPDFEditCharItem nativeInsertTextRange(long editPagePtr, long areaPtr, CPDFEditCharPlace begin, CPDFEditCharPlace end, String text);

    private native CPDFEditCharItem nativeDeleteText(long editPagePtr, long areaPtr, CPDFEditCharPlace begin, CPDFEditCharPlace end);

    private native CPDFEditCharItem nativeOnAction(long editPagePtr, long areaPtr, CPDFEditCharPlace place, int action);

    private native CPDFEditCharRange nativeReplaceText(long editPagePtr, long areaPtr, CPDFEditCharPlace begin, CPDFEditCharPlace end, String text);

    private native CPDFEditCharItem nativeSelectCharItemAtPos(long editPagePtr, long areaPtr, float x, float y);

    private native CPDFEditCharItem nativeGetBeginCharPlace(long editPagePtr, long areaPtr);

    private native CPDFEditCharItem nativeGetEndCharPlace(long editPagePtr, long areaPtr);

    private native CPDFEditSelection[] nativeGetSelections(long editPagePtr, long areaPtr);

    private native CPDFEditSelection[] nativeGetSelectionsInRange(long editPagePtr, long areaPtr, CPDFEditCharPlace begin, CPDFEditCharPlace end);
}
