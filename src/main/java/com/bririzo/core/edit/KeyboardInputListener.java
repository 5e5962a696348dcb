package com.bririzo.core.edit;

/**
 * A view that takes soft keyboard input for content editing.
 */
public interface KeyboardInputListener {

    void onKeyboardTextInput(CharSequence text, CharSequence composingText);

    void onKeyboardComposingText(CharSequence text);

    void onKeyboardDelete();

    void onKeyboardSection();

    void onKeyboardUp();

    void onKeyboardDown();

    void onKeyboardLeft();

    void onKeyboardRight();
}
