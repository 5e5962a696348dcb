/*
 * Tests the core's annotation layer against PDFs built with PDFBox in a temporary folder and
 * opened through TestPdfs. One test reads each annotation subtype and its attributes back from a
 * PDFBox-written page. One adds each type through the core, renders the page and counts ink in
 * each cell, then saves and reopens. The last checks that attribute snapshots undo and redo
 * changes, and that a removed annotation can be put back at its index.
 */
package com.bririzo.core.annotation;

import static com.bririzo.core.TestPdfs.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.annotation.CPDFAnnotation.Type;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.document.action.CPDFAction;
import com.bririzo.core.document.action.CPDFUriAction;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.undo.CPDFAnnotationChange;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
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
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * Robolectric lets the Android graphics types used here (Bitmap, RectF, Color, PointF) run in a
 * JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class CPDFAnnotationTest {

    /**
     * Each test gets a fresh directory for its input and saved PDFs, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Components run from 0 to 1 in DeviceRGB. For example, rgb(1, 0, 0) is read back by the core
     * as 0xFFFF0000.
     */
    private static PDColor rgb(float r, float g, float b) {
        return new PDColor(new float[]{r, g, b}, PDDeviceRGB.INSTANCE);
    }

    /**
     * PDFBox takes the lower-left corner plus width and height, so at(a, 10, 20, 100, 50) spans x
     * 10 to 110 and y 20 to 70. The annotation is returned so it can be created and placed in one
     * expression.
     */
    private static <T extends PDAnnotation> T at(T annotation, float x, float y, float w, float h) {
        annotation.setRectangle(new PDRectangle(x, y, w, h));
        return annotation;
    }

    @Test
    public void readsEachTypeWithItsAttributes() throws Exception {
        File file = tmp.newFile("annots.pdf");
        // The PDFBox document is saved and closed before the core opens the same file.
        try (PDDocument pd = new PDDocument()) {
            PDPage page = new PDPage();
            // The second page exists only as the target of the go-to link, whose destination must
            // resolve to page index 1.
            PDPage target = new PDPage();
            pd.addPage(page);
            pd.addPage(target);
            // Annotations are appended to this live list, and the insertion order below is the
            // order the core is expected to report.
            List<PDAnnotation> annots = page.getAnnotations();
            PDAnnotationSquare square = at(new PDAnnotationSquare(), 10, 20, 100, 50);
            square.setColor(rgb(1, 0, 0));
            square.setInteriorColor(rgb(0, 0, 1));
            // An opacity of 0.5 is expected back as alpha 128, since 0.5 × 255 = 127.5 rounds up.
            square.setConstantOpacity(0.5f);
            PDBorderStyleDictionary dashed = new PDBorderStyleDictionary();
            dashed.setWidth(2);
            dashed.setStyle(PDBorderStyleDictionary.STYLE_DASHED);
            square.setBorderStyle(dashed);
            annots.add(square);
            PDAnnotationCircle circle = at(new PDAnnotationCircle(), 10, 100, 40, 40);
            circle.setColor(rgb(0, 1, 0));
            annots.add(circle);
            PDAnnotationLine line = at(new PDAnnotationLine(), 10, 10, 200, 200);
            line.setLine(new float[]{10, 10, 210, 210});
            annots.add(line);
            PDAnnotationInk ink = at(new PDAnnotationInk(), 0, 0, 50, 50);
            ink.setInkList(new float[][]{{1, 2, 30, 40}});
            annots.add(ink);
            PDAnnotationFreeText freeText = at(new PDAnnotationFreeText(), 300, 300, 100, 30);
            // The core must parse this appearance string into font Helvetica, size 14 and colour 0
            // 0 1 rg, which is 0xFF0000FF.
            freeText.setDefaultAppearance("/Helvetica 14 Tf 0 0 1 rg");
            freeText.setContents("Hello");
            // 0.8 × 255 = 204, the alpha expected for the free text.
            freeText.setConstantOpacity(0.8f);
            annots.add(freeText);
            PDAnnotationText note = at(new PDAnnotationText(), 400, 400, 20, 20);
            note.setColor(rgb(1, 1, 0));
            annots.add(note);
            PDAnnotationLink uriLink = at(new PDAnnotationLink(), 50, 600, 100, 20);
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.com/");
            uriLink.setAction(uri);
            annots.add(uriLink);
            PDAnnotationLink goToLink = at(new PDAnnotationLink(), 50, 650, 100, 20);
            PDPageFitDestination destination = new PDPageFitDestination();
            destination.setPage(target);
            goToLink.setDestination(destination);
            annots.add(goToLink);
            // The four corners in x,y pairs (upper-left, upper-right, lower-left, lower-right)
            // cover x 72 to 172 and y 700 to 720. They should come back as one RectF(72, 720, 172,
            // 700).
            float[] quad = {72, 720, 172, 720, 72, 700, 172, 700};
            // The four markup subtypes get the same rect, quad and colour, so only the subtype
            // tells them apart in the expected order.
            for (PDAnnotationTextMarkup markup : new PDAnnotationTextMarkup[]{new PDAnnotationHighlight(),
                    new PDAnnotationUnderline(), new PDAnnotationStrikeout(), new PDAnnotationSquiggly()}) {
                markup.setRectangle(new PDRectangle(72, 700, 100, 20));
                markup.setQuadPoints(quad);
                markup.setColor(rgb(1, 1, 0));
                annots.add(markup);
            }
            annots.add(at(new PDAnnotationSound(), 500, 500, 20, 20));
            PDAnnotationRubberStamp stamp = at(new PDAnnotationRubberStamp(), 300, 500, 120, 40);
            stamp.setName(PDAnnotationRubberStamp.NAME_APPROVED);
            annots.add(stamp);
            // No PDFBox class is used for Redact here, so a bare dictionary with Subtype Redact is
            // built; the core must still read it as REDACT.
            PDAnnotation redact = PDAnnotation.createAnnotation(new COSDictionary());
            redact.getCOSObject().setName(COSName.SUBTYPE, "Redact");
            redact.setRectangle(new PDRectangle(72, 700, 100, 20));
            annots.add(redact);
            pd.save(file);
        }

        CPDFDocument document = open(file);
        List<CPDFAnnotation> annotations = document.pageAtIndex(0).getAnnotations();
        Type[] types = new Type[annotations.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = annotations.get(i).getType();
        }
        // The expected order mirrors the order of the adds: the URI link and the go-to link give
        // two LINK entries, and the markup entries follow in the order of the loop.
        assertArrayEquals(new Type[]{Type.SQUARE, Type.CIRCLE, Type.LINE, Type.INK, Type.FREETEXT, Type.TEXT, Type.LINK,
                Type.LINK, Type.HIGHLIGHT, Type.UNDERLINE, Type.STRIKEOUT, Type.SQUIGGLY, Type.SOUND, Type.STAMP,
                Type.REDACT}, types);

        CPDFSquareAnnotation square = (CPDFSquareAnnotation) annotations.get(0);
        // The core's page-space RectF keeps y upward with top above bottom, so the PDF rect (10,
        // 20, 100, 50) reads as left 10, top 70, right 110, bottom 20.
        assertEquals(new RectF(10, 70, 110, 20), square.getRect());
        assertEquals(0xFFFF0000, square.getBorderColor());
        assertEquals(0xFF0000FF, square.getFillColor());
        assertEquals(128, square.getBorderAlpha());
        assertEquals(CPDFBorderStyle.Style.Border_Dashed, square.getBorderStyle().getStyle());
        assertEquals(2f, square.getBorderStyle().getBorderWidth(), 0f);
        CPDFCircleAnnotation circle = (CPDFCircleAnnotation) annotations.get(1);
        assertEquals(0xFF00FF00, circle.getBorderColor());
        // The circle was given no interior colour or border style, so its fill reads as 0 and its
        // border style as null.
        assertEquals(0, circle.getFillColor());
        assertNull(circle.getBorderStyle());

        CPDFFreetextAnnotation freeText = (CPDFFreetextAnnotation) annotations.get(4);
        assertEquals("Hello", freeText.getContent());
        assertEquals(204, freeText.getAlpha());
        assertEquals("Helvetica", freeText.getFreetextDa().getFontName());
        assertEquals(14f, freeText.getFreetextDa().getFontSize(), 0f);
        assertEquals(0xFF0000FF, freeText.getFreetextDa().getColor());
        assertEquals(0xFFFFFF00, ((CPDFTextAnnotation) annotations.get(5)).getColor());

        CPDFAction action = ((CPDFLinkAnnotation) annotations.get(6)).getLinkAction();
        assertEquals(CPDFAction.ActionType.PDFActionType_URI, action.getActionType());
        assertEquals("https://example.com/", ((CPDFUriAction) action).getUri());
        // The URI link has no destination and gives null. The go-to link resolves through the
        // document to the second page.
        assertNull(((CPDFLinkAnnotation) annotations.get(6)).getDestination(document));
        assertEquals(1, ((CPDFLinkAnnotation) annotations.get(7)).getDestination(document).getPageIndex());

        CPDFMarkupAnnotation highlight = (CPDFMarkupAnnotation) annotations.get(8);
        assertEquals(0xFFFFFF00, highlight.getColor());
        assertEquals(255, highlight.getAlpha());
        assertArrayEquals(new RectF[]{new RectF(72, 720, 172, 700)}, highlight.getQuadRects());
        assertTrue(annotations.get(12) instanceof CPDFSoundAnnotation);
        // The stamp's PDF rect (300, 500, 120, 40) reads as top 540 and bottom 500 in page space.
        assertEquals(new RectF(300, 540, 420, 500), annotations.get(13).getRect());
        document.close();
    }

    /** The i-th 100 x 100 cell of a 4-column grid on a Letter page, in page space. */
    private static RectF cell(int i) {
        // Columns step 140 from x 40 and rows step 150 down from y 760. For example, i = 5 gives
        // left 180 and top 610, so the cell is (180, 610, 280, 510). Fourteen cells fit on the 612
        // × 792 page without overlap.
        float left = 40 + i % 4 * 140;
        float top = 760 - i / 4 * 150;
        return new RectF(left, top, left + 100, top - 100);
    }

    /**
     * Because y runs upward, top moves down and bottom moves up. inset(cell(0), 30) gives (70,
     * 730, 110, 690).
     */
    private static RectF inset(RectF rect, float d) {
        return new RectF(rect.left + d, rect.top - d, rect.right - d, rect.bottom + d);
    }

    @Test
    public void addedAnnotationsShowInTheRenderAndSurviveSaving() throws Exception {
        // An empty text gives one blank Letter page, so any ink in the render comes from the
        // annotations.
        CPDFDocument document = open(TestPdfs.make(tmp.getRoot(), "blank.pdf", ""));
        CPDFPage page = document.pageAtIndex(0);
        // Fourteen types, each placed in its own grid cell by index.
        Type[] types = {Type.SQUARE, Type.CIRCLE, Type.LINE, Type.INK, Type.FREETEXT, Type.TEXT, Type.LINK,
                Type.HIGHLIGHT, Type.UNDERLINE, Type.STRIKEOUT, Type.SQUIGGLY, Type.SOUND, Type.STAMP, Type.REDACT};
        for (int i = 0; i < types.length; i++) {
            CPDFAnnotation annotation = page.addAnnot(types[i]);
            RectF cell = cell(i);
            // setRect has to succeed before any type-specific setter runs.
            assertTrue(annotation.setRect(cell));
            if (annotation instanceof CPDFSquareAnnotation) {
                CPDFSquareAnnotation square = (CPDFSquareAnnotation) annotation;
                square.setBorderColor(Color.RED);
                square.setBorderStyle(new CPDFBorderStyle(CPDFBorderStyle.Style.Border_Solid, 4, null));
                square.setFillColor(Color.BLUE);
            } else if (annotation instanceof CPDFLineAnnotation) {
                CPDFLineAnnotation line = (CPDFLineAnnotation) annotation;
                // The line runs from the cell's lower-left to its upper-right corner, with an
                // arrow only at the end point.
                line.setLinePoints(new PointF(cell.left, cell.bottom), new PointF(cell.right, cell.top));
                line.setBorderColor(Color.GREEN);
                line.setBorderStyle(new CPDFBorderStyle(CPDFBorderStyle.Style.Border_Solid, 3, null));
                line.setLineType(CPDFLineAnnotation.LineType.LINETYPE_NONE, CPDFLineAnnotation.LineType.LINETYPE_ARROW);
            } else if (annotation instanceof CPDFFreetextAnnotation) {
                ((CPDFFreetextAnnotation) annotation).setContentAndRect("Free text", cell);
            } else if (annotation instanceof CPDFMarkupAnnotation) {
                CPDFMarkupAnnotation markup = (CPDFMarkupAnnotation) annotation;
                markup.setColor(Color.MAGENTA);
                markup.setAlpha(255);
                // The quad is inset 30 on each side, leaving a 40 × 40 mark in the middle of the
                // cell.
                markup.setQuadRects(new RectF[]{inset(cell, 30)});
            } else if (annotation instanceof CPDFStampAnnotation) {
                ((CPDFStampAnnotation) annotation).setStandardStamp(CPDFStampAnnotation.StandardStamp.APPROVED);
                // The rect is set again after choosing the standard stamp. The reopened stamp's
                // rect is then expected to equal cell(12).
                annotation.setRect(cell);
            } else if (annotation instanceof CPDFRedactAnnotation) {
                ((CPDFRedactAnnotation) annotation).setOutlineColor(Color.RED);
            }
            // The type name is the assertion message, so a failed appearance update names its
            // type.
            assertTrue(types[i].toString(), annotation.updateAp());
        }

        // A 612 × 792 bitmap matches the Letter page in points, so each pixel covers one point.
        Bitmap bitmap = Bitmap.createBitmap(612, 792, Bitmap.Config.ARGB_8888);
        assertTrue(document.renderPageAtIndex(bitmap, 0, 612, 792, 0, 0, 0, 0, 612, 792, 0, true, true));
        // Circle and ink have no colour or path setters in the core, so they draw nothing.
        for (int i = 0; i < types.length; i++) {
            // Each page-space cell is converted to bitmap pixels, with y flipped, before its
            // non-white pixels are counted.
            int inked = TestPdfs.inked(bitmap, page.convertRectFromPage(false, 612, 792, cell(i)));
            boolean drawable = types[i] != Type.CIRCLE && types[i] != Type.INK;
            // Drawable types must ink more than 20 pixels of their cell, while circle and ink must
            // ink 20 or fewer.
            assertEquals(types[i].toString(), drawable, inked > 20);
        }
        // Pixel (90, 82) is page point (90, 710), inside cell(0) and clear of its 4-point border,
        // so it shows the square's blue fill.
        assertEquals(Color.BLUE, bitmap.getPixel(90, 82));

        // Deleting index 1 removes the circle. The saved page has one annotation fewer, and the
        // line moves up to index 1.
        assertTrue(page.deleteAnnotation(page.getAnnotations().get(1)));
        File saved = new File(tmp.getRoot(), "saved.pdf");
        assertTrue(document.saveAs(saved.getAbsolutePath(), false));
        List<CPDFAnnotation> reopened = open(saved).pageAtIndex(0).getAnnotations();
        assertEquals(types.length - 1, reopened.size());
        CPDFSquareAnnotation square = (CPDFSquareAnnotation) reopened.get(0);
        assertEquals(Color.RED, square.getBorderColor());
        assertEquals(4f, square.getBorderStyle().getBorderWidth(), 0f);
        // The square's appearance stream survives saving and reopening.
        assertTrue(square.hasAp());
        assertEquals(Type.LINE, reopened.get(1).getType());
        // The stamp was added at index 12 and is now at 11, one place earlier after the deletion.
        assertEquals(cell(12), reopened.get(11).getRect());
    }

    @Test
    public void attributeSnapshotsUndoAndRedoChangesAndRemovals() throws Exception {
        CPDFDocument document = open(TestPdfs.make(tmp.getRoot(), "undo.pdf", ""));
        CPDFPage page = document.pageAtIndex(0);
        CPDFSquareAnnotation square = (CPDFSquareAnnotation) page.addAnnot(Type.SQUARE);
        square.setRect(cell(0));
        square.setBorderColor(Color.RED);
        // The red state gets its appearance before the listener is set, so the snapshot captured
        // later describes red.
        square.updateAp();
        // A second annotation of another type is used below to check that a snapshot does not
        // apply across types, and to give the square a neighbour when indexes are compared.
        page.addAnnot(Type.TEXT).setRect(cell(1));
        RectF redRect = square.getRect();

        CPDFAnnotationUndoAttr[] before = new CPDFAnnotationUndoAttr[1];
        // The listener hands over the old attributes, stored in an array so the lambda can write
        // to it. After the changes and updateAp, this holds the red state.
        square.setOnAnnotationChangedListener((annotation, oldAttr) -> before[0] = oldAttr);
        square.setBorderColor(Color.BLUE);
        square.setRect(cell(2));
        assertTrue(square.updateAp());
        assertEquals(Type.SQUARE, before[0].getType());
        // The change records the blue state as the side to restore on redo.
        CPDFAnnotationChange change = new CPDFAnnotationChange(CPDFAnnotationChange.Operation.ATTRIBUTE, 0);
        change.setAnnotationAttr(square.getAnnotationAttr());

        // Applying the old snapshot acts as undo, bringing back both the red colour and the
        // original rect.
        assertTrue(square.applyAnnotationAttr(before[0]));
        square.updateAp();
        assertEquals(Color.RED, square.getBorderColor());
        assertEquals(redRect, square.getRect());
        // Applying the recorded attributes acts as redo, returning to blue in cell(2).
        assertTrue(square.applyAnnotationAttr(change.getAnnotationAttr()));
        assertEquals(Color.BLUE, square.getBorderColor());
        assertEquals(cell(2), square.getRect());
        // A square's snapshot applied to the text annotation is refused.
        assertFalse(page.getAnnotations().get(1).applyAnnotationAttr(before[0]));

        // A removal undone: the same annotation back at its index, or a new one given its attributes.
        assertEquals(0, square.getAnnotIndexFromNative());
        // After removal and a release, the page lists only the text annotation.
        assertTrue(square.removeFromPageIncludeReplyAnnot());
        page.releaseAllAnnotations();
        assertEquals(1, page.getAnnotations().size());
        // Re-adding appends the square at index 1, and moveAnnotIndex(0) returns it to the place
        // it had before removal.
        assertTrue(square.addToPage());
        assertEquals(1, square.getAnnotIndexFromNative());
        assertTrue(square.moveAnnotIndex(0));
        assertEquals(0, square.getAnnotIndexFromNative());
        // The other undo path: a new square, added after the two existing annotations at index 2,
        // takes the old square's attributes.
        CPDFSquareAnnotation copy = (CPDFSquareAnnotation) page.addAnnot(Type.SQUARE);
        assertTrue(copy.applyAnnotationAttr(square.getAnnotationAttr()));
        assertEquals(Color.BLUE, copy.getBorderColor());
        assertEquals(2, copy.getAnnotIndexFromNative());
    }
}
