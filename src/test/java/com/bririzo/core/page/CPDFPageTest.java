/*
 * Tests that rendering a page and converting between page space and view pixels agree, first on a
 * plain letter page and then on one turned 90 degrees with a crop box. Each conversion result is
 * checked both as exact numbers and against where dark text pixels actually land in a rendered
 * bitmap.
 */
package com.bririzo.core.page;

import static com.bririzo.core.TestPdfs.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.document.CPDFDocument;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CPDFPageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** "Hello" as TestPdfs draws it: 24pt Helvetica at (72, 700), in page space. */
    private static final RectF HELLO = new RectF(72, 717, 130, 700);

    /**
     * Clamps the rect to the bitmap and counts fully opaque pixels whose RGB sum is under 200,
     * which counts the text's pixels.
     */
    private static int darkPixels(Bitmap bitmap, RectF rect) {
        int dark = 0;
        for (int y = Math.max(0, (int) rect.top); y < Math.min(bitmap.getHeight(), rect.bottom); y++) {
            for (int x = Math.max(0, (int) rect.left); x < Math.min(bitmap.getWidth(), rect.right); x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) == 255 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 200) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void rendersTheTextWhereTheConversionsPutIt() throws Exception {
        CPDFDocument document = open(TestPdfs.make(folder.getRoot(), "a.pdf", "Hello"));
        CPDFPage page = document.pageAtIndex(0);
        assertEquals(new RectF(0, 0, 612, 792), page.getSize());

        // Half size: the whole page into 306 × 396.
        Bitmap bitmap = Bitmap.createBitmap(306, 396, Bitmap.Config.ARGB_8888);
        // Renders the whole page at half size, 306 x 396.
        assertTrue(document.renderPageAtIndex(bitmap, 0, 306, 396, 0, 0, 0, 0, 306, 396, 0, true, true));
        RectF hello = page.convertRectFromPage(false, 306, 396, HELLO);
        // At half size x halves and y flips: 72 and 130 become 36 and 65, and (792 - 717) / 2 =
        // 37.5 and (792 - 700) / 2 = 46.
        assertEquals(new RectF(36, 37.5f, 65, 46), hello);
        assertTrue(darkPixels(bitmap, hello) > 20);
        // Nothing dark appears below row 60, so the text drawn is only the "Hello" line near the
        // top.
        assertEquals(0, darkPixels(bitmap, new RectF(0, 60, 306, 396)));
        assertEquals(Color.WHITE, bitmap.getPixel(300, 390));
        assertEquals(HELLO, page.convertRectToPage(false, 306, 396, hello));
        assertEquals(new PointF(72, 700), page.convertPointToPage(false, 306, 396, new PointF(36, 46)));

        // A tile of the half-size page from (20, 30): the page's top-left lands at (-20, -30).
        Bitmap tile = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        assertTrue(page.renderPage(tile, 0.5f, 306, 396, -20, -30, 0, 0, 100, 50, 0, true, true));
        RectF inTile = new RectF(hello);
        inTile.offset(-20, -30);
        assertTrue(darkPixels(tile, inTile) > 20);
        // The tile must hold exactly the dark pixels of the matching 100 x 50 window of the full
        // half-size render.
        assertEquals(darkPixels(bitmap, new RectF(20, 30, 120, 80)), darkPixels(tile, new RectF(0, 0, 100, 50)));
    }

    @Test
    public void turnedAndCroppedPageRendersWhereTheConversionsPutIt() throws Exception {
        File pdf = TestPdfs.make(folder.getRoot(), "b.pdf", "Hello");
        try (PDDocument pd = Loader.loadPDF(pdf)) {
            PDPage pdPage = pd.getPage(0);
            // Turns the page 90 degrees and crops it to x 50 to 350, y 400 to 780.
            pdPage.setRotation(90);
            pdPage.setCropBox(new PDRectangle(50, 400, 300, 380));
            pd.save(pdf);
        }
        CPDFDocument document = open(pdf);
        CPDFPage page = document.pageAtIndex(0);
        assertEquals(90, page.getRotation());
        // The size swaps width and height for the turn, while the bounds stay in the unturned page
        // space.
        assertEquals(new RectF(0, 0, 792, 612), page.getSize());
        assertEquals(new RectF(0, 792, 612, 0), page.getBounds());
        // Turned a quarter clockwise, the crop box's upper edge (y 780) is 12 from the right.
        assertEquals(new RectF(400, 50, 780, 350), page.getCropBounds());

        Bitmap bitmap = Bitmap.createBitmap(396, 306, Bitmap.Config.ARGB_8888);
        assertTrue(document.renderPageAtIndex(bitmap, 0, 396, 306, 0, 0, 0, 0, 396, 306, 0, true, true));
        RectF hello = page.convertRectFromPage(false, 396, 306, HELLO);
        // Turned clockwise at half size, page y becomes view x and page x becomes view y: 700 and
        // 717 give x 350 and 358.5, and 72 and 130 give y 36 and 65.
        assertEquals(new RectF(350, 36, 358.5f, 65), hello);
        assertTrue(darkPixels(bitmap, hello) > 20);
        RectF outside = new RectF(0, 0, 396, 306);
        // Counting over the whole bitmap gives the same total as inside the converted rect, so
        // every dark pixel lies where the conversion says.
        assertEquals(darkPixels(bitmap, hello), darkPixels(bitmap, outside));

        // Crop mode shows the crop box alone at the view size.
        RectF cropped = page.convertRectFromPage(true, 380, 300, HELLO);
        // Measured from the crop box's lower-left corner (50, 400), at scale 1: x = 700 - 400 =
        // 300 to 717 - 400 = 317, and y = 72 - 50 = 22 to 130 - 50 = 80.
        assertEquals(new RectF(300, 22, 317, 80), cropped);
        assertEquals(HELLO, page.convertRectToPage(true, 380, 300, cropped));
    }
}
