/*
 * Tests text and image watermarks on a document: creating them, reading them back, changing and
 * removing them, and keeping them across a save and reopen. Each effect is checked through the
 * watermark count and getters and by counting pixels near a colour in a half-size render of page
 * 0.
 */
package com.bririzo.core.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFTextRange;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CPDFWatermarkTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Pixels of the page, rendered at half size, that are near the colour. */
    private static int pixels(CPDFDocument document, int color) {
        Bitmap bitmap = Bitmap.createBitmap(306, 396, Bitmap.Config.ARGB_8888);
        assertTrue(document.renderPageAtIndex(bitmap, 0, 306, 396, 0, 0, 0, 0, 306, 396, 0, true, true));
        int count = 0;
        for (int y = 0; y < 396; y++) {
            for (int x = 0; x < 306; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                        + Math.abs(Color.blue(pixel) - Color.blue(color)) < 60) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void textAndImageWatermarksAreDrawnKeptAndRemoved() throws Exception {
        CPDFDocument document = new CPDFDocument(RuntimeEnvironment.getApplication());
        document.open(TestPdfs.make(folder.getRoot(), "w.pdf", "Hello").getAbsolutePath());

        CPDFWatermark text = document.createWatermark(CPDFWatermark.Type.WATERMARK_TYPE_TEXT);
        assertTrue(text.setText("DRAFT"));
        assertTrue(text.setFontSize(72));
        assertTrue(text.setTextRGBColor(Color.RED));
        assertTrue(text.setRotation(45));
        // Setting properties alone adds no watermark; only create() makes the text watermark count
        // and draw.
        assertEquals(0, document.getWatermarkCount());
        assertTrue(text.create());
        assertTrue(pixels(document, Color.RED) > 200);

        Bitmap blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        CPDFWatermark image = document.createWatermark(CPDFWatermark.Type.WATERMARK_TYPE_IMG);
        // A 4 x 4 blue bitmap is stretched to 100 x 50 points; setPages rejects "two".
        assertTrue(image.setImage(blue, 100, 50));
        assertTrue(image.setVertalign(CPDFWatermark.Vertalign.WATERMARK_VERTALIGN_BOTTOM));
        assertFalse(image.setPages("two"));
        // The image watermark is added by update() here, and afterwards the document counts two
        // watermarks.
        assertTrue(image.update());
        // 100 × 50 points at half size.
        assertEquals(50 * 25, pixels(document, Color.BLUE));

        assertEquals(2, document.getWatermarkCount());
        CPDFWatermark first = document.getWatermark(0);
        assertEquals(CPDFWatermark.Type.WATERMARK_TYPE_TEXT, first.getType());
        assertEquals("DRAFT", first.getText());
        assertEquals(Color.RED, first.getTextRGBColor());
        assertEquals(CPDFWatermark.Vertalign.WATERMARK_VERTALIGN_BOTTOM, document.getWatermark(1).getVertalign());
        // Drawn into the page content, the text is the page's text too.
        assertTrue(document.pageAtIndex(0).getTextPage().getText(new CPDFTextRange(0, 100)).contains("DRAFT"));

        // The first watermark's text is changed and applied, then cleared: it turns invalid, no
        // red is left, and one watermark remains.
        assertTrue(first.setText("FINAL"));
        assertTrue(first.update());
        assertTrue(first.clear());
        assertFalse(first.isValid());
        assertEquals(0, pixels(document, Color.RED));
        assertEquals(1, document.getWatermarkCount());
    }

    /**
     * A text watermark saved with the document is read back on reopening with its text, size and
     * colour; recolouring it with update() redraws it blue without adding a watermark, and
     * clearing it removes it entirely.
     */
    @Test
    public void aSavedWatermarkIsFoundAgainOnReopening() throws Exception {
        CPDFDocument document = TestPdfs.open(TestPdfs.make(folder.getRoot(), "r.pdf", "Hello", "World"));
        CPDFWatermark text = document.createWatermark(CPDFWatermark.Type.WATERMARK_TYPE_TEXT);
        assertTrue(text.setText("DRAFT"));
        assertTrue(text.setFontSize(72));
        assertTrue(text.setTextRGBColor(Color.RED));
        assertTrue(text.create());
        File saved = new File(folder.getRoot(), "saved.pdf");
        // Saved to a new path, keeping the document's (absent) password.
        assertTrue(document.saveAs(saved.getAbsolutePath(), false));

        CPDFDocument reopened = TestPdfs.open(saved);
        assertEquals(1, reopened.getWatermarkCount());
        CPDFWatermark found = reopened.getWatermark(0);
        assertEquals("DRAFT", found.getText());
        assertEquals(72f, found.getFontSize(), 0f);
        assertEquals(Color.RED, found.getTextRGBColor());
        assertTrue(found.setTextRGBColor(Color.BLUE));
        assertTrue(found.update());
        assertEquals(0, pixels(reopened, Color.RED));
        assertTrue(pixels(reopened, Color.BLUE) > 200);
        assertEquals(1, reopened.getWatermarkCount());
        assertTrue(found.clear());
        assertEquals(0, pixels(reopened, Color.BLUE));
        assertEquals(0, reopened.getWatermarkCount());
    }
}
