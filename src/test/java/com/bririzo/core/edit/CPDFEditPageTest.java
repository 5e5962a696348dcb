/*
 * Tests content editing on one page. Before each test, PDFBox builds a letter page with two text
 * lines and a four-colour image, and the test takes that page's edit page. The tests list the text
 * and image areas, change text and images, find and replace text, and undo and redo. Results are
 * checked through the area getters and by rendering the page at scale 1, one pixel per point, then
 * counting pixels of a colour inside page-space rectangles.
 */
package com.bririzo.core.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.document.CPDFAbility;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Content editing sits behind the licence gate, which the stand-in never opens; the tests begin
 * behind it and call the edit classes directly.
 */
@RunWith(RobolectricTestRunner.class)
public class CPDFEditPageTest {

    /**
     * ARGB colours of the image's four quarters, compared exactly against rendered and extracted
     * pixels.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, YELLOW = 0xFFFFFF00;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CPDFPage page;
    private CPDFEditPage editPage;

    /**
     * A letter page with "Hello world" at (72, 700) and "Say hello again" at (72, 500), 24pt
     * Helvetica, and a 40 x 20 image in red, blue / green, yellow quarters at (300, 300, 80 x 40).
     */
    @Before
    public void openEditPage() throws Exception {
        File file = new File(folder.getRoot(), "edit.pdf");
        try (PDDocument pd = new PDDocument()) {
            PDPage p = new PDPage(PDRectangle.LETTER);
            pd.addPage(p);
            BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 40; x++) {
                    // BufferedImage rows run downward, so rows 0-9 are the top half (red left,
                    // blue right) and the top-left pixel is red.
                    image.setRGB(x, y, y < 10 ? (x < 20 ? RED : BLUE) : (x < 20 ? GREEN : YELLOW));
                }
            }
            try (PDPageContentStream cs = new PDPageContentStream(pd, p)) {
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                // Each entry pairs a line's text with its baseline y, so a single loop draws both
                // lines.
                for (Object[] line : new Object[][]{{"Hello world", 700f}, {"Say hello again", 500f}}) {
                    cs.beginText();
                    cs.newLineAtOffset(72, (Float) line[1]);
                    cs.showText((String) line[0]);
                    cs.endText();
                }
                // The 40 x 20 pixel image is drawn at (300, 300) and stretched to 80 x 40 points,
                // twice its pixel size.
                cs.drawImage(LosslessFactory.createFromImage(pd, image), 300, 300, 80, 40);
            }
            pd.save(file);
        }
        CPDFDocument document = TestPdfs.open(file);
        // The edit ability check reports false here, so the tests reach the edit page straight
        // from the page.
        assertFalse(CPDFAbility.checkAbility(CPDFAbility.Ability.EDIT_TEXT));
        page = document.pageAtIndex(0);
        editPage = page.getEditPage(false);
    }

    private Bitmap render() {
        // A 612 x 792 bitmap matches the letter page in points, so at scale 1 each point is one
        // pixel.
        Bitmap bitmap = Bitmap.createBitmap(612, 792, Bitmap.Config.ARGB_8888);
        assertTrue(page.renderPage(bitmap, 1, 612, 792, 0, 0, 0, 0, 612, 792, 0, true, true));
        return bitmap;
    }

    /** Pixels of a colour test in a page-space rectangle of a render at scale 1. */
    private static int count(Bitmap bitmap, RectF rect, int color) {
        int n = 0;
        // Page y runs upward and bitmap rows run downward, so rows go from 792 - top to 792 -
        // bottom; for a rect with top 716 and bottom 700 that is rows 76 to 91.
        for (int y = 792 - (int) rect.top; y < 792 - (int) rect.bottom; y++) {
            for (int x = (int) rect.left; x < (int) rect.right; x++) {
                int p = bitmap.getPixel(x, y);
                // Black is matched loosely, as any pixel whose RGB sum is under 200, so
                // anti-aliased glyph edges count; every other colour must match exactly.
                boolean dark = Color.red(p) + Color.green(p) + Color.blue(p) < 200;
                if (color == Color.BLACK ? dark : p == color) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void listsTheTextAndImageAreasOfThePage() {
        List<CPDFEditTextArea> texts = editPage.getEditTextAreas();
        assertEquals(2, texts.size());
        assertEquals("Hello world", texts.get(0).getAllText());
        assertEquals("Say hello again", texts.get(1).getAllText());
        RectF frame = texts.get(0).getFrame(false);
        assertEquals(72, frame.left, 0.5);
        // The frame's top is above 710 and its bottom below the 700 baseline, so it spans more
        // than the glyphs' baseline-to-cap height; its right edge past 180 covers all eleven
        // characters.
        assertTrue(frame.top > 710 && frame.bottom < 700 && frame.right > 180);
        List<CPDFEditImageArea> images = editPage.getEditImageAreas();
        assertEquals(1, images.size());
        // The frame is the drawn rect in page space, with top 300 + 40 = 340 above bottom 300.
        assertEquals(new RectF(300, 340, 380, 300), images.get(0).getFrame(false));
        assertEquals(RED, images.get(0).getImage().getPixel(0, 0));
    }

    @Test
    public void changedTextShowsInTheAreaTheRenderAndThePageContent() {
        CPDFEditTextArea area = editPage.getEditTextAreas().get(0);
        // A strip just right of "Hello world" on its line, blank until text is appended there.
        RectF after = new RectF(200, 716, 280, 700);
        assertEquals(0, count(render(), after, Color.BLACK));

        // Inserting at the end place returns the char item that is now the area's new end.
        CPDFEditCharItem end = area.insertText(area.getEndCharPlace().getPlace(), " WWWW");
        assertEquals("Hello world WWWW", area.getAllText());
        assertEquals(area.getEndCharPlace(), end);
        assertTrue(count(render(), after, Color.BLACK) > 50);

        // endEdit writes the edits into the page content; a new edit page built afterwards lists
        // the changed area after the untouched one.
        page.endEdit();
        // Read anew from the page content, where the changed area is now drawn last.
        List<String> reread = new ArrayList<>();
        for (CPDFEditTextArea text : page.getEditPage(false).getEditTextAreas()) {
            reread.add(text.getAllText());
        }
        assertEquals(List.of("Say hello again", "Hello world WWWW"), reread);
    }

    @Test
    public void eachImageOperationChangesTheFrameOrThePixels() {
        CPDFEditImageArea area = editPage.getEditImageAreas().get(0);
        // Moves the image to left 100, bottom 160, keeping its 80 x 40 size.
        RectF moved = new RectF(100, 200, 180, 160);
        assertTrue(area.setFrame(moved, true));
        assertEquals(moved, area.getFrame(false));
        Bitmap render = render();
        assertEquals(0, count(render, new RectF(300, 340, 380, 300), RED));
        // The red quarter is now the 40 x 20 point rect at the top left of the new frame, 800
        // pixels in all; more than 500 leaves room for edge pixels.
        assertTrue(count(render, new RectF(100, 200, 140, 180), RED) > 500);

        // A horizontal mirror brings blue to the top-left pixel, and a vertical mirror after it
        // brings yellow there.
        area.horizontalMirror();
        assertEquals(BLUE, area.getImage().getPixel(0, 0));
        area.verticleMirror();
        assertEquals(YELLOW, area.getImage().getPixel(0, 0));
        // Turning by 90 about the centre (140, 180) swaps the frame to 40 wide and 80 high, giving
        // (120, 220, 160, 140), and the image's pixel width becomes 20.
        area.rotate(90);
        assertEquals(new RectF(120, 220, 160, 140), area.getFrame(false));
        assertEquals(20, area.getImage().getWidth());
        area.cutWithRect(120, 200, 150, 150);
        assertEquals(new RectF(120, 200, 150, 150), area.getClipRect());
        area.setTransparency(0.5f);
        // Transparency 0.5 gives alpha 0.5 x 255 = 127.5, so 128 is checked within 1.
        assertEquals(128, Color.alpha(area.getImage().getPixel(0, 0)), 1);

        Bitmap green = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        green.eraseColor(GREEN);
        // The replacement fills the clip rect with a 10 x 10 green bitmap; the page still has one
        // image area, and the 30 x 50 point rect (1500 pixels) renders mostly green.
        CPDFEditImageArea replaced = editPage.replaceEditImageAreaWithBitmap(area, area.getClipRect(), green);
        assertEquals(GREEN, replaced.getImage().getPixel(5, 5));
        assertEquals(1, editPage.getEditImageAreas().size());
        assertTrue(count(render(), new RectF(120, 200, 150, 150), GREEN) > 1000);
    }

    @Test
    public void findsAndReplacesAcrossAreas() {
        // Two hits come back, one on each line, so "Hello" matches as well as "hello".
        assertTrue(editPage.findStart("hello", 0, 0));
        List<CPDFEditFindSelection> hits = editPage.getFinSelections();
        // The selections are read before findClose and used after it.
        editPage.findClose();
        assertEquals(2, hits.size());
        for (CPDFEditFindSelection hit : hits) {
            // Each hit's area and char range are enough to replace its text.
            assertNotNull(hit.getTextArea().replaceText(hit.getCharRange(), "Bye"));
        }
        List<CPDFEditTextArea> texts = editPage.getEditTextAreas();
        assertEquals("Bye world", texts.get(0).getAllText());
        assertEquals("Say Bye again", texts.get(1).getAllText());
        // After the replacements no "hello" is left, yet findStart still returns true and the
        // selection list is empty.
        assertTrue(editPage.findStart("hello", 0, 0));   // a search without hits starts all the same
        assertTrue(editPage.getFinSelections().isEmpty());
    }

    @Test
    public void undoesAndRedoesAnEditAndTellsTheCallback() {
        List<String> calls = new ArrayList<>();
        editPage.setEditUndoRedoCallback(new CPDFEditPage.EditUndoRedoCallback() {
            @Override
            public void onUndoRedoCallback(int pageIndex, boolean canUndo, boolean canRedo) {
                calls.add(pageIndex + " " + canUndo + " " + canRedo);
            }

            @Override
            public void onUpdateUI(int pageIndex) {
                calls.add("update " + pageIndex);
            }
        });
        CPDFEditTextArea area = editPage.getEditTextAreas().get(1);
        // Deletes from the area's start up to the char at (120, 505) on the lower line, removing
        // "Say ".
        area.deleteText(area.getBeginCharPlace().getPlace(), area.selectCharItemAtPos(120, 505).getPlace());
        assertEquals("hello again", area.getAllText());

        // undo returns the area it changed, which is the same object as the edited area.
        assertEquals(area.getPtr(), editPage.undo().getPtr());
        assertEquals("Say hello again", area.getAllText());
        assertTrue(editPage.canRedo());
        editPage.redo();
        assertEquals("hello again", area.getAllText());
        assertFalse(editPage.canRedo());
        // Each edit, undo and redo first reports page 0's undo and redo state and then asks for a
        // UI update, in that order.
        assertEquals(List.of("0 true false", "update 0", "0 false true", "update 0", "0 true false", "update 0"), calls);
    }
}
