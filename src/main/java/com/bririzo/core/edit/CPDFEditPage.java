package com.bririzo.core.edit;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Java side of a page's native content-edit model (text and image areas, clipboard, undo history,
 * find and replace). Handed out by CPDFPage.getEditPage(boolean); an editPagePtr of 0 means ended
 * or released.
 */
public class CPDFEditPage {
    private long editPagePtr;

    public CPDFEditPage(long editPagePtr) {
        this.editPagePtr = editPagePtr;
    }

    public boolean isValid() {
        return editPagePtr != 0;
    }

    /**
     * The engine reports changes of the page's undo history through the callback.
     */
    public void setEditUndoRedoCallback(EditUndoRedoCallback callback) {
        if (!isValid()) {
            return;
        }
        nativeSetEditUndoRedoCallback(editPagePtr, callback);
    }

    public boolean canUndo() {
        if (!isValid()) {
            return false;
        }
        return nativeCanUndo(editPagePtr);
    }

    public boolean canRedo() {
        if (!isValid()) {
            return false;
        }
        return nativeCanRedo(editPagePtr);
    }

    /**
     * Undoes the last change; returns the area it touched, or null.
     */
    public CPDFEditArea undo() {
        if (!isValid()) {
            return null;
        }
        return nativeUndo(editPagePtr);
    }

    public CPDFEditArea redo() {
        if (!isValid()) {
            return null;
        }
        return nativeRedo(editPagePtr);
    }

    public List<CPDFEditTextArea> getEditTextAreas() {
        if (!isValid()) {
            return null;
        }
        CPDFEditTextArea[] areas = nativeGetEditTextAreas(editPagePtr);
        return areas == null ? new ArrayList<CPDFEditTextArea>() : new ArrayList<>(Arrays.asList(areas));
    }

    public List<CPDFEditImageArea> getEditImageAreas() {
        if (!isValid()) {
            return null;
        }
        CPDFEditImageArea[] areas = nativeGetEditImageAreas(editPagePtr);
        return areas == null ? new ArrayList<CPDFEditImageArea>() : new ArrayList<>(Arrays.asList(areas));
    }

    /**
     * @param frame   page space, top above bottom
     * @param opacity 0 to 255
     */
    public CPDFEditTextArea createNewTextArea(RectF frame, String fontName, float fontSize, int textColor, int opacity,
                                              boolean isBold, boolean isItalic, CPDFEditTextArea.PDFEditAlignType alignType) {
        if (!isValid() || frame == null || alignType == null) {
            return null;
        }
        return nativeCreateNewTextArea(editPagePtr, frame, fontName, fontSize, textColor, opacity, isBold, isItalic, alignType.id);
    }

    public CPDFEditImageArea createNewImageArea(RectF frame, Bitmap bitmap) {
        if (!isValid() || frame == null || bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        return nativeCreateNewImageAreaWithBitmap(editPagePtr, frame, bitmap);
    }

    /**
     * @param password of the image file, null for none
     */
    public CPDFEditImageArea createNewImageArea(RectF frame, String imagePath, String password) {
        if (!isValid() || frame == null || imagePath == null) {
            return null;
        }
        return nativeCreateNewImageAreaWithPath(editPagePtr, frame, imagePath, password);
    }

    /**
     * Pastes plain text as a new text area with the given font, size and colour.
     */
    public CPDFEditTextArea PastTextAreaNoStyle(String content, RectF frame, String fontName, float fontSize, int textColor) {
        if (!isValid() || frame == null) {
            return null;
        }
        return nativePasteTextAreaNoStyle(editPagePtr, content, frame, fontName, fontSize, textColor);
    }

    /**
     * Copies the area to the engine's clipboard; returns the clipboard handle, 0 on failure.
     */
    public long copyTextArea(CPDFEditTextArea area) {
        if (!isValid() || area == null || !area.isValid()) {
            return 0;
        }
        return nativeCopyArea(editPagePtr, area.getPtr());
    }

    /**
     * Copies the area to the engine's clipboard and removes it from the page; returns the
     * clipboard handle, 0 on failure. The wrapper can still be read afterwards.
     */
    public long cutTextArea(CPDFEditTextArea area) {
        return cutArea(area);
    }

    public long copyImageArea(CPDFEditImageArea area) {
        if (!isValid() || area == null || !area.isValid()) {
            return 0;
        }
        return nativeCopyArea(editPagePtr, area.getPtr());
    }

    public long cutImageArea(CPDFEditImageArea area) {
        return cutArea(area);
    }

    private long cutArea(CPDFEditArea area) {
        if (!isValid() || area == null || !area.isValid()) {
            return 0;
        }
        return nativeCutArea(editPagePtr, area.getPtr());
    }

    /**
     * Kind of a clipboard handle: 1 text, 2 image, anything else none.
     */
    public int getAreaInfoType(long clipboardHandle) {
        if (!isValid() || clipboardHandle == 0) {
            return 0;
        }
        return nativeGetAreaInfoType(editPagePtr, clipboardHandle);
    }

    public CPDFEditTextArea pasteTextArea(long clipboardHandle, RectF frame) {
        if (!isValid() || clipboardHandle == 0 || frame == null) {
            return null;
        }
        return nativePasteTextArea(editPagePtr, clipboardHandle, frame);
    }

    public CPDFEditImageArea pasteImageArea(long clipboardHandle, RectF frame) {
        if (!isValid() || clipboardHandle == 0 || frame == null) {
            return null;
        }
        return nativePasteImageArea(editPagePtr, clipboardHandle, frame);
    }

    public boolean removeArea(CPDFEditArea area) {
        if (!isValid() || area == null || !area.isValid()) {
            return false;
        }
        boolean ret = nativeRemoveArea(editPagePtr, area.getPtr());
        if (ret) {
            area.invalidate();
        }
        return ret;
    }

    /**
     * Replaces the image of the area; returns the new area, which takes the old one's place.
     */
    public CPDFEditImageArea replaceEditImageAreaWithBitmap(CPDFEditImageArea area, RectF clipRect, Bitmap bitmap) {
        if (!isValid() || area == null || !area.isValid() || bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        return nativeReplaceImageAreaWithBitmap(editPagePtr, area.getPtr(), clipRect, bitmap);
    }

    /**
     * @param password of the image file, null for none
     */
    public CPDFEditImageArea replaceEditImageAreaWithBitmap(CPDFEditImageArea area, RectF clipRect, String imagePath, String password) {
        if (!isValid() || area == null || !area.isValid() || imagePath == null) {
            return null;
        }
        return nativeReplaceImageAreaWithPath(editPagePtr, area.getPtr(), clipRect, imagePath, password);
    }

    /**
     * Starts a search over the text areas; the hits are read with getFinSelections().
     *
     * @param searchMode bit 1 match case, bit 2 whole word
     */
    public boolean findStart(String keyword, int searchMode, int startIndex) {
        if (!isValid() || keyword == null) {
            return false;
        }
        return nativeFindStart(editPagePtr, keyword, searchMode, startIndex);
    }

    /**
     * Hits of the last findStart, or null.
     */
    public ArrayList<CPDFEditFindSelection> getFinSelections() {
        if (!isValid()) {
            return null;
        }
        CPDFEditFindSelection[] selections = nativeGetFindSelections(editPagePtr);
        return selections == null ? null : new ArrayList<>(Arrays.asList(selections));
    }

    public void findClose() {
        if (!isValid()) {
            return;
        }
        nativeFindClose(editPagePtr);
    }

    /**
     * Ends the edit session: the engine writes the edits into the page content. Called by the
     * owning CPDFPage; the wrapper is invalid afterwards.
     */
    public void endEdit() {
        if (!isValid()) {
            return;
        }
        nativeEndEdit(editPagePtr);
        editPagePtr = 0;
    }

    /**
     * Frees the native edit page without ending the edit. Called by the owning CPDFPage when it
     * closes.
     */
    public void release() {
        if (!isValid()) {
            return;
        }
        nativeRelease(editPagePtr);
        editPagePtr = 0;
    }

    public interface EditUndoRedoCallback {
        /**
         * The undo history of page pageIndex changed.
         */
        void onUndoRedoCallback(int pageIndex, boolean canUndo, boolean canRedo);

        /**
         * Page pageIndex must be redrawn after an undo or redo.
         */
        void onUpdateUI(int pageIndex);
    }

    private native void nativeSetEditUndoRedoCallback(long editPagePtr, EditUndoRedoCallback callback);

    private native boolean nativeCanUndo(long editPagePtr);

    private native boolean nativeCanRedo(long editPagePtr);

    private native CPDFEditArea nativeUndo(long editPagePtr);

    private native CPDFEditArea nativeRedo(long editPagePtr);

    private native CPDFEditTextArea[] nativeGetEditTextAreas(long editPagePtr);

    private native CPDFEditImageArea[] nativeGetEditImageAreas(long editPagePtr);

    private native CPDFEditTextArea nativeCreateNewTextArea(long editPagePtr, RectF frame, String fontName, float fontSize,
                                                            int textColor, int opacity, boolean isBold, boolean isItalic, int alignType);

    private native CPDFEditImageArea nativeCreateNewImageAreaWithBitmap(long editPagePtr, RectF frame, Bitmap bitmap);

    private native CPDFEditImageArea nativeCreateNewImageAreaWithPath(long editPagePtr, RectF frame, String imagePath, String password);

    private native CPDFEditTextArea nativePasteTextAreaNoStyle(long editPagePtr, String content, RectF frame, String fontName,
                                                               float fontSize, int textColor);

    private native long nativeCopyArea(long editPagePtr, long areaPtr);

    private native long nativeCutArea(long editPagePtr, long areaPtr);

    private native int nativeGetAreaInfoType(long editPagePtr, long clipboardHandle);

    private native CPDFEditTextArea nativePasteTextArea(long editPagePtr, long clipboardHandle, RectF frame);

    private native CPDFEditImageArea nativePasteImageArea(long editPagePtr, long clipboardHandle, RectF frame);

    private native boolean nativeRemoveArea(long editPagePtr, long areaPtr);

    private native CPDFEditImageArea nativeReplaceImageAreaWithBitmap(long editPagePtr, long areaPtr, RectF clipRect, Bitmap bitmap);

    private native CPDFEditImageArea nativeReplaceImageAreaWithPath(long editPagePtr, long areaPtr, RectF clipRect,
                                                                    String imagePath, String password);

    private native boolean nativeFindStart(long editPagePtr, String keyword, int searchMode, int startIndex);

    private native CPDFEditFindSelection[] nativeGetFindSelections(long editPagePtr);

    private native void nativeFindClose(long editPagePtr);

    private native void nativeEndEdit(long editPagePtr);

    private native void nativeRelease(long editPagePtr);
}
