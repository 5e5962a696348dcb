/*
 * Drives text selection on a page view with synthetic touches. A long press selects the word under
 * the finger, dragging the end handle extends the selection along the line, and copying puts the
 * text on the clipboard and clears the selection. The context menu listener's recorded type and
 * rect are read through reflection, and the selected text is read back from the document's text
 * page.
 */
package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReaderSelectionTest {

    @Test
    public void longPressSelectsTheWordHandlesExtendItAndCopyClipsIt() throws Exception {
        Viewer v = Viewer.open("Hello brave World", "two");
        CPDFPageView page = v.page(0);
        // The later reads of selections and the handle rect both need the page view's selection
        // helper, so this waits for it.
        v.waitFor(() -> page.getSelectionHelper() != null);
        Object menu = v.reader.getContextMenuShowListener();

        // the line runs at y 39..51 px (US Letter drawn 320 px wide); "Hello" starts at x 38
        long down = SystemClock.uptimeMillis();
        v.touch(down, down, MotionEvent.ACTION_DOWN, 50, 45);
        // The finger rests 600 ms on the looper clock so the long press fires before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        v.touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 45);
        v.settle(200);
        assertEquals("Hello", selected(page));
        assertEquals(IContextMenuShowListener.ContextMenuType.LongPress, ReflectionHelpers.getField(menu, "menuType"));
        RectF shown = ReflectionHelpers.getField(menu, "menuRect");   // at zoom 1, in page points here
        // The menu rect starts at the word's left edge, 72 pt, and ends before 140 pt, so it
        // covers "Hello" alone.
        assertEquals(72, shown.left, 0.5f);
        assertTrue(shown.right < 140);

        // the end handle hangs below the line; the text aimed at is one handle height (32 px) above the finger
        RectF end = new RectF(ReflectionHelpers.<RectF>getField(page.getSelectionHelper(), "endHandleRect"));
        down = SystemClock.uptimeMillis();
        v.touch(down, down, MotionEvent.ACTION_DOWN, end.centerX(), end.centerY());
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Five moves, one frame apart, from the handle centre to x 150, y 77. The point aimed
            // at lies 32 px higher, at y 45, the middle of the line near its end.
            v.touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, end.centerX() + (150 - end.centerX()) * i / 5,
                    end.centerY() + (45 + 32 - end.centerY()) * i / 5);
        }
        v.touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 150, 45 + 32);
        v.settle(200);
        assertEquals("Hello brave World", selected(page));
        assertEquals(0, v.reader.getOffsetVertical(), 0);   // the handle drag did not scroll the reader
        assertEquals(IContextMenuShowListener.ContextMenuType.LongPress, ReflectionHelpers.getField(menu, "menuType"));
        // The menu now spans the whole line, reaching past 250 pt.
        assertTrue(ReflectionHelpers.<RectF>getField(menu, "menuRect").right > 250);

        page.operateSelections(CPDFPageView.SelectFuncType.COPY);
        ClipboardManager clipboard = (ClipboardManager) v.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello brave World", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also clears the selections.
        assertTrue(page.getSelectionHelper().getSelections().isEmpty());
    }

    private static String selected(CPDFPageView page) {
        // Joins the text of each selection's range, read from the page's text page in the
        // document. An empty selection list gives an empty string.
        CPDFTextPage text = page.getParentView().getPDFDocument().pageAtIndex(page.getPageNum()).getTextPage();
        StringBuilder builder = new StringBuilder();
        for (CPDFTextSelection selection : page.getSelectionHelper().getSelections()) {
            builder.append(text.getText(selection.getTextRange()));
        }
        return builder.toString();
    }
}
