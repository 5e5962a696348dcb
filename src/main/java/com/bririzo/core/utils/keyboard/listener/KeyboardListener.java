package com.bririzo.core.utils.keyboard.listener;

public interface KeyboardListener {

    /**
     * (0, 0) when the keyboard is hidden.
     *
     * @param keyboardHeight height of the soft keyboard in pixels
     * @param visibleBottom  bottom of the window's visible frame
     */
    void onKeyBoardHeightChange(int keyboardHeight, int visibleBottom);
}
