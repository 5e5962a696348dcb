/*
 * Robolectric tests of text editing in the reader: the licence gate refusing edit mode, emoji
 * input from the stock keyboard, and cursor placement, typing and clipboard use in the first text
 * area of page 0. Typing goes through the input connection the reader gives the keyboard. So each
 * editing test first selects the area with a tap, then turns on editing through the area menu and
 * settles so the keyboard can come up.
 */
package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.ui.utils.CPDFTextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Content editing in the reader, begun behind the licence gate (see EditReader.editing). */
@RunWith(RobolectricTestRunner.class)
public class ReaderEditTextTest {

    @Test
    public void beginEditStaysBehindTheLicenceGate() throws Exception {
        // Unlike editing, open does not pass the licence gate, so enabling the manager and
        // switching to the edit view mode are not enough for beginEdit to start.
        EditReader r = EditReader.open();
        r.manager.enable();
        r.reader.setViewMode(CPDFReaderView.ViewMode.PDFEDIT);
        r.manager.beginEdit(3);
        // A refused begin leaves the reader browsing with load type 0.
        assertFalse(r.manager.isEditMode());
        assertEquals(CPDFReaderView.TouchMode.BROWSE, r.reader.getTouchMode());
        assertEquals(0, r.reader.getLoadType());
    }

    @Test
    public void anEmojiFromTheStockKeyboardAddsNoHalfCharacter() throws Exception {
        // Makes the stock keyboard the default input method, the keyboard this test is about.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
        EditReader r = EditReader.editing();
        CPDFEditTextArea text = (CPDFEditTextArea) r.area(0, 0);
        RectF frame = r.viewFrame(0, text);
        r.tap(frame.centerX(), frame.centerY());
        r.page(0).operateEditTextArea(CPDFPageView.EditTextAreaFuncType.EDIT);   // the keyboard is up
        r.settle(400);
        // The composed text is one surrogate pair, and the area text stays unchanged, with neither
        // half inserted.
        r.keyboard().setComposingText("\uD83D\uDE00", 1);
        r.settle(100);
        assertEquals("Hello world", text.getAllText());
    }

    @Test
    public void tapsPlaceTheCursorAndTheKeyboardAndClipboardEditTheText() throws Exception {
        EditReader r = EditReader.editing();
        CPDFPageView page = r.page(0);
        CPDFEditTextArea text = (CPDFEditTextArea) r.area(0, 0);
        RectF frame = r.viewFrame(0, text);

        r.tap(frame.centerX(), frame.centerY());   // selects the area
        assertEquals(text.getPtr(), r.editor().getActiveArea().getPtr());
        // Selecting an area alone places no cursor.
        assertNull(r.cursor());
        page.operateEditTextArea(CPDFPageView.EditTextAreaFuncType.EDIT);   // the area menu's edit
        r.settle(400);
        // Editing starts with the cursor after the last char.
        assertEquals(text.getEndCharPlace(), r.cursor());
        assertTrue(r.reader.isFocused());   // the keyboard is up
        // a tap in the area moves the cursor to the tapped char: after "Hello", 164 units wide
        r.tap(frame.left + 164 * page.getScaleValue(), frame.centerY());
        assertEquals("Hello", text.getText(text.getBeginCharPlace().getPlace(), r.cursor().getPlace()));

        InputConnection keyboard = r.keyboard();
        // Commits and deletes a "!", then adds a ","; the delete removes the char before the
        // cursor.
        keyboard.commitText("!", 1);
        keyboard.deleteSurroundingText(1, 0);
        r.settle(100);
        keyboard.commitText(",", 1);
        assertEquals("Hello, world", text.getAllText());
        // Two left presses move the cursor from after "," to before the "o" of "Hello".
        r.key(keyboard, KeyEvent.KEYCODE_DPAD_LEFT);
        r.key(keyboard, KeyEvent.KEYCODE_DPAD_LEFT);
        keyboard.commitText("X", 1);
        assertEquals("HellXo, world", text.getAllText());
        // The cursor stays right after the inserted X.
        assertEquals("o, world", text.getText(r.cursor().getPlace(), text.getEndCharPlace().getPlace()));

        page.operateEditText(CPDFPageView.EditTextFuncType.SELECT_ALL);
        page.operateEditTextSelect(CPDFPageView.EditTextSelectFuncType.COPY);
        // Select all then copy puts the area's whole text on the system clipboard.
        assertEquals("HellXo, world", CPDFTextUtils.getClipData(r.activity));
        keyboard.commitText("Y", 1);   // the copy left the cursor at the end
        page.operateEditText(CPDFPageView.EditTextFuncType.SELECT_ALL);
        page.operateEditTextSelect(CPDFPageView.EditTextSelectFuncType.CUT);
        // Cut empties the area and puts its text as it was, Y included, on the clipboard.
        assertEquals("", text.getAllText());
        assertEquals("HellXo, worldY", CPDFTextUtils.getClipData(r.activity));
        page.operateEditText(CPDFPageView.EditTextFuncType.PASTE);
        page.operateEditText(CPDFPageView.EditTextFuncType.PASTE);
        // Each paste inserts the clipboard at the cursor, so two pastes double the text.
        assertEquals("HellXo, worldYHellXo, worldY", text.getAllText());

        page.operateEditText(CPDFPageView.EditTextFuncType.SELECT_ALL);
        keyboard.commitText("Hi", 1);   // typing replaces the selection
        assertEquals("Hi", text.getAllText());
        page.operateEditText(CPDFPageView.EditTextFuncType.SELECT_ALL);
        keyboard.deleteSurroundingText(1, 0);   // and deleting removes it
        r.settle(100);
        assertEquals("", text.getAllText());
        // A tap outside the area at view (10, 150) ends its editing. The emptied text area is then
        // dropped, leaving only the image area in the page view and no text area in the document's
        // edit page.
        r.tap(10, 150);   // leaving the emptied area removes it from the page
        assertEquals(1, page.getEditAreas().size());
        assertEquals(0, page.currentPage.getEditPage(false).getEditTextAreas().size());
    }
}
