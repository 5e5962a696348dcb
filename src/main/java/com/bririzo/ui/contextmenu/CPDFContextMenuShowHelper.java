/*
 * Records the state of the reader's context menu rather than drawing it: each of the three
 * showContextMenu overloads funnels into show, which stores the page view, type, rect, annotation
 * and selection and sets showing. dismissContextMenu resets the type, rect, annotation and flag
 * but leaves the page view and edit selection, which also have their own setters. Subclasses read
 * the protected fields.
 */
package com.bririzo.ui.contextmenu;

import android.graphics.RectF;

import com.bririzo.ui.edit.CPDFEditTextSelections;
import com.bririzo.ui.proxy.CPDFBaseAnnotImpl;
import com.bririzo.ui.reader.CPDFPageView;

/**
 * The reader's context menu state: which menu is asked for, on which page view, over which rect,
 * for which annotation or edit selection. dismissContextMenu clears it.
 */
public class CPDFContextMenuShowHelper implements IContextMenuShowListener {

    protected CPDFPageView pageView;
    protected ContextMenuType menuType;
    /**
     * Final and written with set, so the values of the caller's rect are copied and later changes
     * to that rect do not move the menu.
     */
    protected final RectF menuRect = new RectF();
    protected CPDFBaseAnnotImpl annotImpl;
    protected CPDFEditTextSelections editSelection;
    protected boolean showing;

    public void setPageView(CPDFPageView pageView) {
        this.pageView = pageView;
    }

    public void setEditSelection(CPDFEditTextSelections editSelection) {
        this.editSelection = editSelection;
    }

    @Override
    public void showContextMenu(CPDFPageView pageView, ContextMenuType type, RectF rect) {
        show(pageView, type, rect, null, null);
    }

    @Override
    public void showContextMenu(CPDFPageView pageView, CPDFBaseAnnotImpl annotImpl, RectF rect, ContextMenuType type) {
        show(pageView, type, rect, annotImpl, null);
    }

    @Override
    public void showContextMenu(CPDFPageView pageView, ContextMenuType type, RectF rect, CPDFEditTextSelections selections) {
        show(pageView, type, rect, null, selections);
    }

    private void show(CPDFPageView pageView, ContextMenuType type, RectF rect, CPDFBaseAnnotImpl annotImpl,
                      CPDFEditTextSelections selections) {
        this.pageView = pageView;
        this.menuType = type;
        // A null rect empties the stored rect rather than leaving the previous menu's rect in
        // place.
        if (rect != null) {
            menuRect.set(rect);
        } else {
            menuRect.setEmpty();
        }
        // Always overwritten, so the overloads without an annotation clear any annotation from an
        // earlier show.
        this.annotImpl = annotImpl;
        // Unlike annotImpl, a null selection keeps the earlier one, so it survives shows that pass
        // none.
        if (selections != null) {
            this.editSelection = selections;
        }
        showing = true;
    }

    @Override
    public void dismissContextMenu() {
        showing = false;
        menuType = null;
        menuRect.setEmpty();
        annotImpl = null;
    }
}
