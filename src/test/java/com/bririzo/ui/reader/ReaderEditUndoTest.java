/*
 * Robolectric tests of undo, redo and leaving edit mode, with a listener recording as strings what
 * the edit manager reports. Changes come from dragging the image area and typing into the text
 * area, then are undone and redone through the manager. The page bitmap is scanned for dark pixels
 * to check the render, which lags behind the edits, so those checks wait rather than assert at
 * once.
 */
package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.edit.OnEditStatusChangeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Undo, redo and the end of the reader's content editing, begun behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ReaderEditUndoTest {

    /** Records what an edit status listener is told. */
    private static List<String> listen(EditReader r) {
        // The list is returned to the test and grows in call order as the manager calls the
        // listener.
        List<String> told = new ArrayList<>();
        r.manager.addEditStatusChangeListener(new OnEditStatusChangeListener() {
            @Override
            public void onBegin(int editType) {
                told.add("begin " + editType);
            }

            @Override
            public void onExit() {
                told.add("exit");
            }

            @Override
            public void onUndoRedo(int pageIndex, boolean canUndo, boolean canRedo) {
                // Undo state is recorded as page index, can undo, can redo, e.g. "0 true false".
                told.add(pageIndex + " " + canUndo + " " + canRedo);
            }
        });
        return told;
    }

    @Test
    public void editsAreUndoneAndRedoneThroughTheEditManager() throws Exception {
        EditReader r = EditReader.editing();
        List<String> told = listen(r);
        // Nothing has been edited yet, so there is nothing to undo.
        assertFalse(r.manager.canUndo());
        CPDFEditImageArea image = (CPDFEditImageArea) r.area(0, 1);
        RectF view = r.viewFrame(0, image);
        r.tap(view.centerX(), view.centerY());
        r.drag(view.centerX(), view.centerY(), -20, 10);
        RectF moved = image.getFrame(false);
        CPDFEditTextArea text = (CPDFEditTextArea) r.area(0, 0);
        view = r.viewFrame(0, text);
        r.tap(view.centerX(), view.centerY());
        r.page(0).operateEditTextArea(CPDFPageView.EditTextAreaFuncType.EDIT);
        r.settle(400);
        r.keyboard().commitText("!", 1);
        assertEquals("Hello world!", text.getAllText());
        // The move and the typed "!" each give one notice on page 0; selecting areas gives none.
        assertEquals(List.of("0 true false", "0 true false"), told);

        assertTrue(r.manager.canUndo());
        // Undo runs newest first: the typed text goes, then the move, bringing the frame back to
        // 200..520 by 400..200.
        r.manager.undo();
        assertEquals("Hello world", text.getAllText());
        r.manager.undo();
        assertEquals(new RectF(200, 400, 520, 200), image.getFrame(false));
        assertFalse(r.manager.canUndo());
        // Redo brings back only the move, so the text change can still be redone.
        r.manager.redo();
        assertEquals(moved, image.getFrame(false));
        assertTrue(r.manager.canRedo());
        // The last three notices follow the undo, undo, redo calls in turn.
        assertEquals(List.of("0 true false", "0 true false", "0 true true", "0 false true", "0 true true"), told);
    }

    @Test
    public void leavingEditModeKeepsTheChangesInThePageRender() throws Exception {
        EditReader r = EditReader.editing();
        List<String> told = listen(r);
        CPDFEditTextArea text = (CPDFEditTextArea) r.area(0, 0);
        RectF view = r.viewFrame(0, text);
        // A strip in view pixels from 2 to 80 px right of the text frame, blank before typing.
        RectF after = new RectF(view.right + 2, view.top, view.right + 80, view.bottom);   // right of the text
        assertEquals(0, dark(r.bitmap(0), after));
        r.tap(view.centerX(), view.centerY());
        r.page(0).operateEditTextArea(CPDFPageView.EditTextAreaFuncType.EDIT);
        r.settle(400);
        r.keyboard().commitText(" WW", 1);

        // Ending the edit leaves edit mode, sets load type 0 and tells the listener exit last. The
        // page render, once there, then shows the dark " WW" in the strip.
        r.manager.endEdit();
        assertFalse(r.manager.isEditMode());
        assertEquals(0, r.reader.getLoadType());
        assertEquals("exit", told.get(told.size() - 1));
        r.waitFor(() -> r.bitmap(0) != null && dark(r.bitmap(0), after) > 100);
    }

    @Test
    public void thePageRenderShowsEachChangeWhileEditing() throws Exception {
        EditReader r = EditReader.editing();
        CPDFEditTextArea text = (CPDFEditTextArea) r.area(0, 0);
        RectF view = r.viewFrame(0, text);
        RectF after = new RectF(view.right + 2, view.top, view.right + 80, view.bottom);   // right of the text
        r.tap(view.centerX(), view.centerY());
        r.page(0).operateEditTextArea(CPDFPageView.EditTextAreaFuncType.EDIT);
        r.settle(400);
        r.keyboard().commitText(" WW", 1);
        // While editing, the page render takes up the typed text, and undo clears it again.
        r.waitFor(() -> dark(r.bitmap(0), after) > 100);
        r.manager.undo();
        r.waitFor(() -> dark(r.bitmap(0), after) == 0);

        RectF image = r.viewFrame(0, r.area(0, 1));
        float x = image.left + image.width() * 3 / 4, y = image.top + image.height() / 4;   // in the blue quarter
        assertEquals(EditReader.BLUE, r.bitmap(0).getPixel((int) x, (int) y));
        r.tap(image.centerX(), image.centerY());
        // Dragging right by half the image width puts the image's top left quarter, red, under the
        // point that showed blue.
        r.drag(image.centerX(), image.centerY(), image.width() / 2, 0);   // the red quarter moves there
        r.waitFor(() -> r.bitmap(0).getPixel((int) x, (int) y) == EditReader.RED);
        // Moving areas keeps the reader in edit mode.
        assertTrue(r.manager.isEditMode());
    }

    /** Dark pixels of a bitmap in a rect. */
    private static int dark(Bitmap bitmap, RectF rect) {
        // Counts the pixels whose red, green and blue sum to under 200, from the truncated top and
        // left up to bottom and right, not including them. Black (0, 0, 0) counts; grey (100, 100,
        // 100), summing to 300, does not.
        int n = 0;
        for (int y = (int) rect.top; y < rect.bottom; y++) {
            for (int x = (int) rect.left; x < rect.right; x++) {
                int p = bitmap.getPixel(x, y);
                n += Color.red(p) + Color.green(p) + Color.blue(p) < 200 ? 1 : 0;
            }
        }
        return n;
    }
}
