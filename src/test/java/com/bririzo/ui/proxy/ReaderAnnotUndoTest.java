/*
 * Robolectric tests of the reader's annotation undo manager. The first test checks that adding,
 * moving and deleting a square are each recorded as history entries, then undone and redone in
 * order. The second checks that an annotation restored by undo still gets an impl after its page
 * is scrolled away and reloaded. Gestures go through AnnotReader. Each state is checked both by
 * the annotation's stored rect and by whether the page view holds an impl for it.
 */
package com.bririzo.ui.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotation.Type;
import com.bririzo.core.undo.CPDFUndoManager;
import com.bririzo.ui.reader.CPDFReaderView.TouchMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AnnotationUndoManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w612dp-h900dp")
public class ReaderAnnotUndoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Where the annotation is, in page space, while the reader shows it; null when it is off the page. */
    private static RectF shown(AnnotReader v, CPDFAnnotation annotation) {
        // A native index of 0 or more means the annotation is on the page. The assertion also
        // requires the page view to hold an impl exactly when it is, so each check covers both
        // document and view.
        boolean onPage = annotation.getAnnotIndexFromNative() >= 0;
        assertEquals(onPage, v.impl(annotation) != null);
        return onPage ? annotation.getRect() : null;
    }

    @Test
    public void addMoveAndDeleteAreUndoneAndRedone() throws Exception {
        AnnotReader v = AnnotReader.open(TestPdfs.make(tmp.getRoot(), "undo.pdf", "Undo"), document -> { });
        CPDFUndoManager undo = v.reader.getUndoManager();
        assertTrue(undo instanceof AnnotationUndoManager);
        undo.enable(true);
        List<String> history = new ArrayList<>();
        // The listener records each history change as operation then type, for example "INSERT
        // SQUARE".
        undo.addOnUndoHistoryChangeListener((manager, operation, type) -> history.add(operation + " " + type));

        v.reader.setTouchMode(TouchMode.ADD_ANNOT);
        v.reader.setCurrentFocusedType(Type.SQUARE);
        v.drag(100, 300, 100, 80);
        v.reader.setTouchMode(TouchMode.BROWSE);
        v.reader.setCurrentFocusedType(Type.UNKNOWN);
        CPDFAnnotation square = v.pdfPage().getAnnotations().get(0);
        RectF added = square.getRect();
        // The drag starts at (150, 340), which is inside the square's 100..200 by 300..380 screen
        // box, so in BROWSE mode it moves the square by 30 pixels. The rect is updated
        // asynchronously, hence the wait.
        v.drag(150, 340, 30, 20);
        v.waitFor(() -> square.getRect().left > added.left + 29);
        RectF moved = square.getRect();
        v.page().deleteAnnotation(v.impl(square));
        v.settle();
        assertEquals(Arrays.asList("INSERT SQUARE", "ATTRIBUTE SQUARE", "REMOVE SQUARE"), history);
        assertNull(shown(v, square));

        // undone: the delete, the move, the add; redone in the other order
        for (RectF expected : new RectF[]{moved, added, null}) {
            undo.undo();
            v.settle();
            assertEquals(expected, shown(v, square));
        }
        assertFalse(undo.canUndo());
        for (RectF expected : new RectF[]{added, moved, null}) {
            undo.redo();
            v.settle();
            assertEquals(expected, shown(v, square));
        }
        assertFalse(undo.canRedo());
        assertTrue(undo.canUndo());
        // Each undo or redo is reported as the operation it performs. Undoing the delete reports
        // INSERT, undoing the move ATTRIBUTE and undoing the add REMOVE. The redo pass reports
        // INSERT, ATTRIBUTE and REMOVE, so the same triple appears three times.
        assertEquals(Arrays.asList("INSERT SQUARE", "ATTRIBUTE SQUARE", "REMOVE SQUARE",
                "INSERT SQUARE", "ATTRIBUTE SQUARE", "REMOVE SQUARE",
                "INSERT SQUARE", "ATTRIBUTE SQUARE", "REMOVE SQUARE"), history);
    }

    @Test
    public void anUndoneDeleteStaysAfterScrollingAwayAndBack() throws Exception {
        // Three pages, so page 2 can be shown and page 0 shown again. Each time the test waits for
        // that page's annotsLoaded flag before checking that the restored square still has an
        // impl.
        AnnotReader v = AnnotReader.open(TestPdfs.make(tmp.getRoot(), "undo.pdf", "One", "Two", "Three"), document -> { });
        v.reader.getUndoManager().enable(true);
        v.reader.setTouchMode(TouchMode.ADD_ANNOT);
        v.reader.setCurrentFocusedType(Type.SQUARE);
        v.drag(100, 300, 100, 80);
        v.reader.setTouchMode(TouchMode.BROWSE);
        CPDFAnnotation square = v.pdfPage().getAnnotations().get(0);
        v.page().deleteAnnotation(v.impl(square));
        v.reader.getUndoManager().undo();
        v.settle();
        assertNotNull(v.impl(square));

        v.reader.setDisplayPageIndex(2, false);
        v.waitFor(() -> v.viewer.flag(2, "annotsLoaded"));
        v.reader.setDisplayPageIndex(0, false);
        v.waitFor(() -> v.viewer.flag(0, "annotsLoaded"));
        assertNotNull(v.impl(square));
    }
}
