package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReaderLayoutTest {

    @Test
    public void pageRectsFollowTheModesAndTheCurrentPageStaysShown() throws Exception {
        File pdf = Viewer.pdf("one", "two", "three", "four", "five");
        try (PDDocument pd = Loader.loadPDF(pdf)) {
            for (PDPage page : pd.getPages()) {
                page.setCropBox(new PDRectangle(0, 396, 612, 396));   // the upper half of US Letter
            }
            pd.save(pdf);
        }
        Viewer v = Viewer.open(pdf);
        ReaderView r = v.reader;
        float w = r.getWidth();
        float h = r.getHeight();

        // PDFActivity's mode: continuous, vertical, single pages, each as wide as the view
        assertEquals(r.getPageRect(0).bottom, r.getPageRect(1).top, 0.01f);
        assertEquals(w, r.getPageRect(1).width(), 0.01f);
        r.setDisplayPageIndex(2, false);
        shows(v, 2);

        r.setVerticalMode(false);
        shows(v, 2);
        assertEquals(r.getPageRect(2).right, r.getPageRect(3).left, 0.01f);

        r.setContinueMode(false);   // paged: one page per view-wide slot
        shows(v, 2);
        assertEquals(2.5f * w, r.getPageRect(2).centerX(), 1);

        r.setVerticalMode(true);
        shows(v, 2);
        assertEquals(2.5f * h, r.getPageRect(2).centerY(), 1);

        r.setDoublePageMode(true);   // the cover stands alone, then pages 1|2, 3|4
        shows(v, 2);
        assertEquals(w / 2, r.getPageRect(0).centerX(), 1);
        assertEquals(r.getPageRect(1).top, r.getPageRect(2).top, 0.01f);
        assertTrue(r.getPageRect(2).left >= r.getPageRect(1).right);

        r.setCoverPageMode(false);   // pages 0|1, 2|3, 4
        r.setContinueMode(true);
        shows(v, 2);
        assertEquals(r.getPageRect(2).top, r.getPageRect(3).top, 0.01f);
        assertEquals(r.getPageRect(2).bottom, r.getPageRect(4).top, 0.01f);

        r.setDoublePageMode(false);
        shows(v, 2);
        RectF whole = new RectF(r.getPageRect(2));
        r.setCropMode(true);
        v.waitFor(() -> r.getPageRect(2).height() < whole.height());
        shows(v, 2);
        assertEquals(whole.width(), r.getPageRect(2).width(), 0.01f);
        assertEquals(whole.height() / 2, r.getPageRect(2).height(), 0.01f);
    }

    @Test
    @Config(qualifiers = "w360dp-h590dp")   // the view a little higher than an A5 page at its width
    public void setScaleKeepsTheCurrentPage() throws Exception {
        File pdf = Viewer.pdf("one", "two", "three", "four", "five", "six", "seven");
        try (PDDocument pd = Loader.loadPDF(pdf)) {
            for (PDPage page : pd.getPages()) {
                page.setMediaBox(PDRectangle.A5);
            }
            pd.save(pdf);
        }
        Viewer v = Viewer.open(pdf);
        ReaderView r = v.reader;
        for (boolean continuous : new boolean[]{true, false}) {   // continuous, then paged; vertical
            r.setContinueMode(continuous);
            r.setScale(1);
            r.setDisplayPageIndex(5, false);
            shows(v, 5);
            r.setScale(2);
            Viewer.idleFor(250);   // past the scroll back
            shows(v, 5);
        }
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")   // wider than high: paged US Letter pages are as high as the view or higher
    public void pagedPagesFillingTheViewAreOneSpacingApart() throws Exception {
        Viewer v = Viewer.open("one", "two", "three");
        ReaderView r = v.reader;
        r.setPageSpacing(20);
        r.setContinueMode(false);   // vertical, each page fitted to the view
        spaced(v, true);
        r.equalPageWidths = true;   // each page as wide as the view
        r.setVerticalMode(false);
        spaced(v, false);
        r.setVerticalMode(true);
        spaced(v, true);
    }

    @Test
    public void aligningThePagedViewKeepsThePageJumpedTo() throws Exception {
        Viewer v = Viewer.open("one", "two", "three", "four", "five");
        ReaderView r = v.reader;
        r.setContinueMode(false);   // vertical, each page centred in a view-high slot
        r.setDisplayPageIndex(3, false);   // no touch
        shows(v, 3);
        r.clearPagedCache();   // as when the keyboard hides
        shows(v, 3);
    }

    /** Pages 0 and 1 are 20 px apart, and the content ends at page 2. */
    private static void spaced(Viewer v, boolean vertical) throws Exception {
        v.settle(300);
        RectF first = v.reader.getPageRect(0), second = v.reader.getPageRect(1), last = v.reader.getPageRect(2);
        assertEquals(vertical ? first.bottom + 20 : first.right + 20, vertical ? second.top : second.left, 0.5f);
        assertEquals(vertical ? last.bottom : last.right, vertical ? v.reader.getContentHeight() : v.reader.getContentWidth(), 0.5f);
    }

    /** The page is current, and its page view sits at its page rect, shifted by the scroll offset, on screen. */
    private static void shows(Viewer v, int pageNum) throws Exception {
        v.settle(300);
        assertEquals(pageNum, v.reader.getPageNum());
        View page = v.page(pageNum);
        assertNotNull(page);
        RectF rect = v.reader.getPageRect(pageNum);
        assertEquals((int) (rect.left - v.reader.getOffsetHorizontal()), page.getLeft());
        assertEquals((int) (rect.top - v.reader.getOffsetVertical()), page.getTop());
        assertTrue(v.reader.isPageInScreen(pageNum));
    }
}
