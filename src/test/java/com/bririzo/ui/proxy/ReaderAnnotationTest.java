/*
 * Robolectric tests of how the reader shows and edits existing annotations. everyType writes a PDF
 * with one annotation of each of 14 kinds, each in its own grid cell and coloured red.
 * withAppearances then has the reader's document build their appearances before the tests run. The
 * tests check that each kind is drawn and focused by a tap, and that a focused annotation can be
 * moved, resized and deleted. They also cover a drag that overlaps background storing of the
 * previous one, a squiggly drawn at double zoom, and free text edited through the soft keyboard.
 * Page rects use the convention that top is the larger y.
 */
package com.bririzo.ui.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotation.Type;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.IPDFErrorMessageCallback;
import com.bririzo.ui.utils.CPDFWorker;
import com.bririzo.ui.widget.CPDFEditText;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSound;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquiggly;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationStrikeout;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnderline;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w612dp-h900dp")
public class ReaderAnnotationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The i-th 100 x 100 cell of a 4-column grid below the page's text, in page space. */
    static PDRectangle cell(int i) {
        // The column is i % 4 and the row is i / 4, giving a lower-left corner of (40 + 140
        // column, 520 - 150 row). For example, i = 13 falls in row 3, column 1, at (180, 70).
        // Indices 0..13 therefore fill three full rows and two cells of a fourth.
        return new PDRectangle(40 + i % 4 * 140, 520 - i / 4 * 150, 100, 100);
    }

    private static PDColor red() {
        return new PDColor(new float[]{1, 0, 0}, PDDeviceRGB.INSTANCE);
    }

    /** A one-page PDF with one annotation of each type, each in its cell, with a red colour. */
    static File everyType(File dir) throws Exception {
        // The base PDF is written first, then reopened with PDFBox to add the annotations and
        // saved over the same file.
        File file = TestPdfs.make(dir, "annots.pdf", "Annotations");
        try (PDDocument pd = Loader.loadPDF(file)) {
            List<PDAnnotation> annots = pd.getPage(0).getAnnotations();
            PDAnnotationLine line = new PDAnnotationLine();
            PDAnnotationInk ink = new PDAnnotationInk();
            PDAnnotationFreeText freeText = new PDAnnotationFreeText();
            freeText.setDefaultAppearance("/Helv 14 Tf 1 0 0 rg");
            freeText.setContents("Free text");
            PDAnnotationLink link = new PDAnnotationLink();
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.com/");
            link.setAction(uri);
            PDAnnotationRubberStamp stamp = new PDAnnotationRubberStamp();
            stamp.setName(PDAnnotationRubberStamp.NAME_APPROVED);
            // The Redact subtype has no PDFBox class here, so it is built from a plain dictionary
            // with only its Subtype set.
            PDAnnotation redact = PDAnnotation.createAnnotation(new COSDictionary());
            redact.getCOSObject().setName(COSName.SUBTYPE, "Redact");
            // Array order sets each annotation's cell and its page index. The tests rely on 0
            // being the square, 4 the free text, 11 the sound and 12 the stamp.
            PDAnnotation[] all = {new PDAnnotationSquare(), new PDAnnotationCircle(), line, ink, freeText,
                    new PDAnnotationText(), link, new PDAnnotationHighlight(), new PDAnnotationUnderline(),
                    new PDAnnotationStrikeout(), new PDAnnotationSquiggly(), new PDAnnotationSound(), stamp, redact};
            for (int i = 0; i < all.length; i++) {
                PDRectangle r = cell(i);
                all[i].setRectangle(r);
                all[i].setColor(red());
                // Markup kinds get one quad covering their cell, with corners in the order
                // upper-left, upper-right, lower-left, lower-right.
                if (all[i] instanceof PDAnnotationTextMarkup) {
                    ((PDAnnotationTextMarkup) all[i]).setQuadPoints(new float[]{r.getLowerLeftX(), r.getUpperRightY(),
                            r.getUpperRightX(), r.getUpperRightY(), r.getLowerLeftX(), r.getLowerLeftY(),
                            r.getUpperRightX(), r.getLowerLeftY()});
                }
                annots.add(all[i]);
            }
            // The line runs diagonally across cell 2, from its lower-left corner to its
            // upper-right corner.
            line.setLine(new float[]{cell(2).getLowerLeftX(), cell(2).getLowerLeftY(), cell(2).getUpperRightX(), cell(2).getUpperRightY()});
            RectF c = new RectF(cell(3).getLowerLeftX(), cell(3).getUpperRightY(), cell(3).getUpperRightX(), cell(3).getLowerLeftY());
            // Because c.top holds the upper y, the stroke goes from the lower-left, up to the
            // upper-right, then down to the lower-right, staying 10 units inside cell 3.
            ink.setInkList(new float[][]{{c.left + 10, c.bottom + 10, c.right - 10, c.top - 10, c.right - 10, c.bottom + 10}});
            pd.save(file);
        }
        return file;
    }

    /** The annotations get their appearances the way an app's own saving would give them. */
    static void withAppearances(CPDFDocument document) {
        for (CPDFAnnotation annotation : document.pageAtIndex(0).getAnnotations()) {
            // Has the document build an appearance for each annotation before the reader draws it.
            annotation.updateAp();
        }
    }

    static RectF rectF(PDRectangle r) {
        // Flips PDFBox's lower-left origin rectangle into a RectF whose top is the upper y. This
        // is the page-space form the tests pass to onScreen.
        return new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
    }

    @Test
    public void eachTypeIsDrawnByItsImplAndATapFocusesIt() throws Exception {
        AnnotReader v = AnnotReader.open(everyType(tmp.getRoot()), ReaderAnnotationTest::withAppearances);
        List<CPDFAnnotation> annotations = v.pdfPage().getAnnotations();
        assertEquals(14, annotations.size());
        // Rendering is asynchronous, so the test polls until each of the 14 cells, grown by 2
        // pixels, has at least 50 inked pixels.
        v.waitFor(() -> {
            Bitmap screen = v.draw();
            for (int i = 0; i < 14; i++) {
                RectF rect = v.onScreen(rectF(cell(i)));
                rect.inset(-2, -2);
                if (TestPdfs.inked(screen, rect) < 50) {
                    return false;
                }
            }
            return true;
        });

        for (CPDFAnnotation annotation : annotations) {
            Type type = annotation.getType();
            // a link is followed in this mode unless the link tool is chosen
            v.reader.setCurrentFocusedType(type == Type.LINK ? Type.LINK : Type.UNKNOWN);
            RectF rect = v.onScreen(annotation);
            v.tap(rect.centerX(), rect.centerY());
            CPDFBaseAnnotImpl impl = v.impl(annotation);
            assertTrue(type.toString(), impl.isFocused());
            // The newest entry of v.focused must be this annotation's type, and the context menu
            // must be shown for this same impl.
            assertEquals(type, v.focused.get(v.focused.size() - 1));
            assertSame(type.toString(), impl, v.menuImpl());
        }

        // The page area 500..510 by 760..770 lies above the top grid row, whose cells reach y 620,
        // so tapping there hits no annotation.
        RectF blank = v.onScreen(new RectF(500, 770, 510, 760));
        v.tap(blank.centerX(), blank.centerY());
        for (CPDFBaseAnnotImpl impl : v.impls()) {
            assertFalse(impl.getAnnotType().toString(), impl.isFocused());
        }
        assertNull(v.menuImpl());

        // the link tool takes only links; the plain view mode edits nothing and says so
        RectF square = v.onScreen(annotations.get(0));
        v.reader.setCurrentFocusedType(Type.LINK);
        v.tap(square.centerX(), square.centerY());
        assertFalse(v.impl(annotations.get(0)).isFocused());
        List<IPDFErrorMessageCallback.ErrorId> errors = new ArrayList<>();
        v.reader.setPdfErrorMessageCallback(errors::add);
        v.reader.setCurrentFocusedType(Type.UNKNOWN);
        // In VIEW mode a tap must leave the square unfocused and report CANNOT_EDIT_ANNOTATION
        // exactly once.
        v.reader.setViewMode(CPDFReaderView.ViewMode.VIEW);
        v.tap(square.centerX(), square.centerY());
        assertFalse(v.impl(annotations.get(0)).isFocused());
        assertEquals(Arrays.asList(IPDFErrorMessageCallback.ErrorId.CANNOT_EDIT_ANNOTATION), errors);
    }

    /**
     * Edge-by-edge comparison with a 0.5 tolerance, used where the expected rect is computed
     * exactly from the drag.
     */
    private static void assertRect(RectF expected, RectF actual) {
        String message = expected + " != " + actual;
        assertEquals(message, expected.left, actual.left, 0.5f);
        assertEquals(message, expected.top, actual.top, 0.5f);
        assertEquals(message, expected.right, actual.right, 0.5f);
        assertEquals(message, expected.bottom, actual.bottom, 0.5f);
    }

    @Test
    public void aFocusedAnnotationIsMovedResizedAndDeleted() throws Exception {
        AnnotReader v = AnnotReader.open(everyType(tmp.getRoot()), ReaderAnnotationTest::withAppearances);
        List<CPDFAnnotation> annotations = v.pdfPage().getAnnotations();
        CPDFAnnotation square = annotations.get(0);
        CPDFAnnotation stamp = annotations.get(12);
        RectF r = square.getRect();
        RectF on = v.onScreen(square);
        // The first tap focuses the square so the drags that follow move and resize it instead of
        // scrolling.
        v.tap(on.centerX(), on.centerY());

        // the body moves the rect (page y grows upwards), a corner moves its two edges
        v.drag(on.centerX(), on.centerY(), 30, 20);
        // The drag goes 30 pixels right and 20 down. Page y grows upwards, so left and right rise
        // by 30 while top and bottom fall by 20. The expectation treats one screen pixel as one
        // page unit at this zoom.
        RectF moved = new RectF(r.left + 30, r.top - 20, r.right + 30, r.bottom - 20);
        v.waitFor(() -> square.getRect().left > r.left + 29);
        assertRect(moved, square.getRect());
        on = v.onScreen(square);
        // Grabbing 10 pixels outside the bottom-right corner and dragging by (20, 30) moves only
        // the right edge (+20) and the bottom edge (-30).
        v.drag(on.right + 10, on.bottom + 10, 20, 30);
        v.waitFor(() -> square.getRect().right > moved.right + 19);
        assertRect(new RectF(moved.left, moved.top, moved.right + 20, moved.bottom - 30), square.getRect());
        assertTrue(v.impl(square).isFocused());

        // a stamp keeps its aspect: the height follows the width
        RectF s = stamp.getRect();
        on = v.onScreen(stamp);
        v.tap(on.centerX(), on.centerY());
        // The drag moves only 5 pixels down, yet the expected bottom drops by 20, matching the
        // 20-unit width change for this square stamp.
        v.drag(on.right + 10, on.bottom + 10, 20, 5);
        v.waitFor(() -> stamp.getRect().right > s.right + 19);
        assertRect(new RectF(s.left, s.top, s.right + 20, s.bottom - 20), stamp.getRect());

        CPDFBaseAnnotImpl impl = v.impl(stamp);
        v.page().deleteAnnotation(impl);
        assertEquals(13, v.pdfPage().getAnnotations().size());
        assertFalse(v.impls().contains(impl));
        for (CPDFAnnotation annotation : v.pdfPage().getAnnotations()) {
            assertTrue(annotation.getType() != Type.STAMP);
        }
    }

    @Test
    public void aDragBegunWhileTheLastIsStoredKeepsAllItsMoves() throws Exception {
        AnnotReader v = AnnotReader.open(everyType(tmp.getRoot()), ReaderAnnotationTest::withAppearances);
        // The test runs for both the square and the sound, each focused by a tap first.
        for (int i : new int[]{0, 11}) {   // the square and the sound
            CPDFAnnotation annotation = v.pdfPage().getAnnotations().get(i);
            RectF r = annotation.getRect();
            RectF on = v.onScreen(annotation);
            v.tap(on.centerX(), on.centerY());
            // a re-read of the stored rect on the worker, if any, waits until the second drag has moved
            CountDownLatch go = new CountDownLatch(1);
            v.onWorker = () -> {
                try {
                    // Only worker work called from within onAnnotAttrChange is held back, found by
                    // searching the current stack. It waits on the latch, for up to 10 seconds,
                    // while other worker work passes straight through.
                    if (Arrays.stream(new Throwable().getStackTrace()).anyMatch(e -> e.getMethodName().equals("onAnnotAttrChange"))) {
                        go.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ignored) {
                }
            };
            long down = SystemClock.uptimeMillis();
            v.touch(down, down, MotionEvent.ACTION_DOWN, on.centerX(), on.centerY());
            v.touch(down, down + 50, MotionEvent.ACTION_MOVE, on.centerX() + 30, on.centerY());
            v.touch(down, down + 100, MotionEvent.ACTION_UP, on.centerX() + 30, on.centerY());
            v.settle();
            // The second gesture starts where the first ended and moves 10 pixels down while the
            // first drag's stored-rect work is still held.
            down = SystemClock.uptimeMillis();
            v.touch(down, down, MotionEvent.ACTION_DOWN, on.centerX() + 30, on.centerY());
            v.touch(down, down + 50, MotionEvent.ACTION_MOVE, on.centerX() + 30, on.centerY() + 10);
            // The hook is cleared before the latch is released so that later worker jobs are not
            // held.
            v.onWorker = () -> { };
            go.countDown();
            CountDownLatch done = new CountDownLatch(1);
            // The marker job counts down once the worker reaches it. Waiting on it lets the
            // released work run before the gesture continues.
            v.reader.equeueJob(new CPDFWorker.Job<Void>() {
                @Override
                public Void doInBackground() {
                    done.countDown();
                    return null;
                }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            v.touch(down, down + 100, MotionEvent.ACTION_MOVE, on.centerX() + 30, on.centerY() + 20);
            v.touch(down, down + 150, MotionEvent.ACTION_UP, on.centerX() + 30, on.centerY() + 20);
            v.waitFor(() -> annotation.getRect().top < r.top - 5);
            v.settle();
            // Both drags must count: 30 right from the first, and 10 plus 10 down from the second,
            // even though the held work ran mid-gesture.
            assertRect(new RectF(r.left + 30, r.top - 20, r.right + 30, r.bottom - 20), annotation.getRect());
        }
    }

    @Test
    public void aSquigglyUnderALongLineIsDrawnZoomedIn() throws Exception {
        File file = TestPdfs.make(tmp.getRoot(), "squiggly.pdf", "Squiggly");
        try (PDDocument pd = Loader.loadPDF(file)) {
            PDAnnotationSquiggly squiggly = new PDAnnotationSquiggly();
            // A 500-wide, 12-high squiggly under one long line, checked after zooming to twice the
            // scale.
            squiggly.setRectangle(new PDRectangle(40, 600, 500, 12));
            squiggly.setQuadPoints(new float[]{40, 612, 540, 612, 40, 600, 540, 600});
            squiggly.setColor(red());
            pd.getPage(0).getAnnotations().add(squiggly);
            pd.save(file);
        }
        AnnotReader v = AnnotReader.open(file, document -> { });
        v.reader.setScale(2);
        // The scale changes asynchronously, so the test waits until the page view reports more
        // than 1.9 before drawing.
        v.waitFor(() -> v.page().getScaleValue() > 1.9f);
        v.settle();
        RectF line = v.onScreen(new RectF(40, 612, 540, 600));
        // The line's box is grown by 6 pixels above and below, and must hold more than 100 inked
        // pixels.
        line.inset(0, -6);
        assertTrue(TestPdfs.inked(v.draw(), line) > 100);
    }

    @Test
    public void freeTextIsEditedThroughTheSoftKeyboard() throws Exception {
        AnnotReader v = AnnotReader.open(everyType(tmp.getRoot()), ReaderAnnotationTest::withAppearances);
        CPDFFreetextAnnotation freeText = (CPDFFreetextAnnotation) v.pdfPage().getAnnotations().get(4);
        RectF on = v.onScreen(freeText);
        v.tap(on.centerX(), on.centerY());
        // what the context menu's edit item does
        v.page().createInputBox(v.impl(freeText), IContextMenuShowListener.ContextMenuType.FreeTextEdit);
        v.settle();
        View editor = v.page().getChildAt(0);
        assertTrue(editor instanceof CPDFEditText && editor.isFocused());
        assertEquals("Free text", ((CPDFEditText) editor).getText().toString());
        InputMethodManager imm = v.activity.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        InputConnection connection = editor.onCreateInputConnection(new EditorInfo());
        // The editor's cursor is after "Free text". Deleting the 4 characters before it and
        // committing "note" gives "Free note".
        connection.deleteSurroundingText(4, 0);
        connection.commitText("note", 1);
        // Closing the input must still store the edited text in the annotation and hide the soft
        // keyboard.
        v.page().cancelInput();
        v.settle();
        assertEquals("Free note", freeText.getContent());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
