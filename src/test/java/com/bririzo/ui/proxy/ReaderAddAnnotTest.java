/*
 * Robolectric tests that drive the reader's add-annotation mode with screen gestures and check
 * what each tool creates. Each test builds a one-page PDF, opens it through AnnotReader and picks
 * a tool with the tool helper. It then drags, taps or long-presses in screen pixels. Results are
 * checked in two ways: as annotation rects converted back to the screen, and as PDFBox reads a
 * saved copy. The add-annotation callback collects each created impl in creation order, so later
 * steps index that list by position: square, line, three stamps, then the highlight.
 */
package com.bririzo.ui.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.annotation.CPDFAnnotation.Type;
import com.bririzo.core.annotation.CPDFHighlightAnnotation;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.ui.attribute.CPDFStampAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView.TouchMode;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w612dp-h900dp")
public class ReaderAddAnnotTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Compares the two rects edge by edge within the tolerance. The failure message prints both
     * rects so the failing edge can be seen.
     */
    private static void assertNear(RectF expected, RectF actual, float delta) {
        String message = expected + " != " + actual;
        assertEquals(message, expected.left, actual.left, delta);
        assertEquals(message, expected.top, actual.top, delta);
        assertEquals(message, expected.right, actual.right, delta);
        assertEquals(message, expected.bottom, actual.bottom, delta);
    }

    /**
     * Both the mode and the type are set on every call because a stamp tap returns the reader to
     * BROWSE. Without resetting the mode, the next gesture would browse instead of adding.
     */
    private static void tool(AnnotReader v, Type type) {
        v.reader.setTouchMode(TouchMode.ADD_ANNOT);
        v.reader.setCurrentFocusedType(type);
    }

    @Test
    public void dragsAndTapsAddAnnotationsWithTheReaderDefaults() throws Exception {
        AnnotReader v = AnnotReader.open(TestPdfs.make(tmp.getRoot(), "add.pdf", "Hello markup"), document -> { });
        List<CPDFBaseAnnotImpl> added = new ArrayList<>();
        v.reader.setPdfAddAnnotCallback((pageView, impl) -> added.add(impl));

        tool(v, Type.SQUARE);
        // Starts at (100, 300) and moves by (100, 80), so the expected screen rect spans 100..200
        // across and 300..380 down.
        v.drag(100, 300, 100, 80);
        CPDFSquareAnnotation square = (CPDFSquareAnnotation) added.get(0).onGetAnnotation();
        // the appearance may widen the rect by half the 5-unit stroke
        assertNear(new RectF(100, 300, 200, 380), v.onScreen(square), 3);
        assertEquals(Color.RED, square.getBorderColor());
        assertEquals(5f, square.getBorderStyle().getBorderWidth(), 0f);
        // A fill colour of 0 is the transparent int, so the default square is drawn unfilled.
        assertEquals(0, square.getFillColor());
        assertTrue(added.get(0).isFocused());

        tool(v, Type.LINE);
        v.drag(300, 300, 100, 80);
        assertEquals(Type.LINE, added.get(1).getAnnotType());

        // stamps are placed by a tap, each type in turn; the reader goes back to browsing after each
        CPDFStampAttr stampAttr = v.reader.getReaderAttribute().getAnnotAttribute().getStampAttr();
        // The first stamp uses the stamp attribute as the reader sets it up. After saving, its
        // stamp name is checked against the standard name asserted further down.
        tool(v, Type.STAMP);
        v.tap(100, 500);
        assertEquals(TouchMode.BROWSE, v.reader.getTouchMode());
        stampAttr.setStampType(CPDFStampAttr.StampType.TEXT_STAMP);
        stampAttr.setTextStamp(new CPDFStampAnnotation.TextStamp("Checked", "2024-05-01"));
        tool(v, Type.STAMP);
        v.tap(300, 500);
        // The PNG is 40 by 20 pixels. The expected on-screen box of 76 by 38 keeps that 2:1
        // aspect.
        File png = TestPdfs.png(tmp.getRoot(), "stamp.png", 40, 20);
        stampAttr.setStampType(CPDFStampAttr.StampType.IMAGE_STAMP);
        stampAttr.setImagePath(png.getAbsolutePath());
        tool(v, Type.STAMP);
        v.tap(100, 650);
        RectF image = v.onScreen(added.get(4).onGetAnnotation());
        assertNear(new RectF(100, 650, 176, 688), image, 1);

        // markup over the word ("Hello") a long press selected, as the selection's menu asks for it
        tool(v, Type.UNKNOWN);
        v.reader.setTouchMode(TouchMode.BROWSE);
        // The word's box is given in page space with top 720 above bottom 705. Its converted
        // centre is the long-press point.
        RectF hello = v.onScreen(new RectF(75, 720, 90, 705));
        v.longPress(hello.centerX(), hello.centerY());
        v.page().operateSelections(CPDFPageView.SelectFuncType.HIGHLIGHT);
        CPDFHighlightAnnotation highlight = (CPDFHighlightAnnotation) added.get(5).onGetAnnotation();
        assertEquals(Color.YELLOW, highlight.getColor());
        assertEquals(128, highlight.getAlpha());
        assertEquals(1, highlight.getQuadRects().length);
        RectF word = highlight.getQuadRects()[0];   // page space: top above bottom
        // The single quad must reach from about the left margin past x 120, with its bottom below
        // 700 and its top above 715, so it covers the whole selected word.
        assertTrue(word.toString(), word.left <= 72.5 && word.right > 120 && word.bottom < 700 && word.top > 715);

        File saved = new File(tmp.getRoot(), "saved.pdf");
        assertTrue(v.document.saveAs(saved.getAbsolutePath(), false, true));
        try (PDDocument pd = Loader.loadPDF(saved)) {
            List<PDAnnotation> annots = pd.getPage(0).getAnnotations();
            // The saved page's annotation order matches creation order, so index 1 is the line, 2
            // the first stamp and 3 the text stamp.
            assertEquals(6, annots.size());
            PDAnnotationLine line = (PDAnnotationLine) annots.get(1);
            assertArrayEquals(new float[]{1, 0, 0}, line.getColor().getComponents(), 0f);
            assertEquals(5f, line.getBorderStyle().getWidth(), 0f);
            assertEquals(PDAnnotationLine.LE_NONE, line.getStartPointEndingStyle());
            assertEquals(PDAnnotationLine.LE_OPEN_ARROW, line.getEndPointEndingStyle());
            // The line's start point becomes a zero-size rect so onScreen can convert it. It must
            // land at the drag start (300, 300) within a pixel.
            RectF start = v.onScreen(new RectF(line.getLine()[0], line.getLine()[1], line.getLine()[0], line.getLine()[1]));
            assertEquals(300, start.left, 1);
            assertEquals(300, start.top, 1);
            assertEquals("Approved", annots.get(2).getCOSObject().getNameAsString("Name"));
            assertEquals("Checked", annots.get(3).getContents());
        }
        // Saving must not fire the add callback again, so the list still holds exactly the six
        // gestures' impls.
        assertEquals(6, added.size());
    }

    @Test
    public void aCancelledDragLeavesNothingForTheNextTap() throws Exception {
        // For each shape tool, a drag ends in ACTION_CANCEL and is followed by a tap elsewhere. If
        // the cancelled drag left any pending state, the tap could complete it, so the page must
        // still hold no annotations.
        AnnotReader v = AnnotReader.open(TestPdfs.make(tmp.getRoot(), "add.pdf", "Hello markup"), document -> { });
        for (Type type : new Type[]{Type.SQUARE, Type.LINE}) {
            tool(v, type);
            // Every event of one gesture shares the same down time, with event times 50 ms apart.
            long down = SystemClock.uptimeMillis();
            v.touch(down, down, MotionEvent.ACTION_DOWN, 100, 300);
            v.touch(down, down + 50, MotionEvent.ACTION_MOVE, 200, 380);
            v.touch(down, down + 100, MotionEvent.ACTION_CANCEL, 200, 380);
            v.tap(300, 500);
            assertEquals(type.toString(), 0, v.pdfPage().getAnnotations().size());
        }
    }
}
