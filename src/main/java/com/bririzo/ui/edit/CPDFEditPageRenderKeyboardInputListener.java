package com.bririzo.ui.edit;

/**
 * Receives the keyboard input that the reader view collects while a text area is being edited.
 */
public interface CPDFEditPageRenderKeyboardInputListener {

    void onComposingText(CharSequence text);

    /**
     * @param text the committed text
     * @param beforeText the text the input method reported before this change
     */
    void onTextInput(CharSequence text, CharSequence beforeText);

    void onDelete();

    void onSection();

    void onUp();

    void onDown();

    void onLeft();

    void onRight();
}
