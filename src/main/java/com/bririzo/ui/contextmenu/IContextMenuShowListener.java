package com.bririzo.ui.contextmenu;

import android.graphics.RectF;

import com.bririzo.ui.edit.CPDFEditTextSelections;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;

/**
 * Shows and hides the reader's context menus. Every rect is in page-view units at zoom 1.
 */
public interface IContextMenuShowListener {

    enum ContextMenuType {
        LongPress,
        Create,
        FreeTextEdit,
        EditLongPress,
        ScreenShot,
        EditTextArea,
        EditImageArea,
        CropImageArea,
        EditText,
        SearchReplace
    }

    void showContextMenu(CPDFPageView pageView, ContextMenuType type, RectF rect);

    void showContextMenu(CPDFPageView pageView, CPDFBaseAnnotImpl annotImpl, RectF rect, ContextMenuType type);

    /**
     * @param selections the selected text of an edit text area, or null
     */
    void showContextMenu(CPDFPageView pageView, ContextMenuType type, RectF rect, CPDFEditTextSelections selections);

    void dismissContextMenu();
}
