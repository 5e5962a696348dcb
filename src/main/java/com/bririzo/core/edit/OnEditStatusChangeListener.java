package com.bririzo.core.edit;

public interface OnEditStatusChangeListener {

    /**
     * @param editType 1 text, 2 image, 3 both
     */
    void onBegin(int editType);

    void onExit();

    void onUndoRedo(int pageIndex, boolean canUndo, boolean canRedo);
}
