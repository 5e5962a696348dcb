package com.bririzo.core.edit;

/**
 * Content (text and image) editing of a reader view.
 */
public interface CPDFEditManager {

    void addEditStatusChangeListener(OnEditStatusChangeListener listener);

    /**
     * @param editType 1 text, 2 image, 3 both
     */
    void beginEdit(int editType);

    void changeEditType(int editType);

    void endEdit();

    void enable();

    void disable();

    boolean isEnabled();

    boolean isEditMode();

    boolean canUndo();

    boolean canRedo();

    CPDFEditArea undo();

    CPDFEditArea redo();

    CPDFEditConfig.Builder getEditConfigBuilder();

    void updateEditConfig(CPDFEditConfig config);

    /**
     * Forwarded from the page views when a page's edit undo history changes.
     */
    void onUndoRedoCallback(int pageIndex, boolean canUndo, boolean canRedo);
}
