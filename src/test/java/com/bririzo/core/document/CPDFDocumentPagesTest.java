/*
 * Runs a chain of page edits on a three-page text PDF: insert blank, insert image, remove, move,
 * exchange, import from a second document, and copy. After saving, the page order is checked
 * through PDFBox text extraction. It also checks that moves fail once the document is closed. A
 * second test writes roman and decimal page labels with PDFBox and reads them back through the
 * library.
 */
package com.bririzo.core.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.page.CPDFPage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDPageLabelRange;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CPDFDocumentPagesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Each page's text, trimmed, joined with "|". */
    private static String texts(File pdf) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (PDDocument pd = Loader.loadPDF(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Pages are numbered from 1 and extracted one at a time, so each page contributes its
            // own trimmed text, even when that text is empty.
            for (int i = 1; i <= pd.getNumberOfPages(); i++) {
                stripper.setStartPage(i);
                stripper.setEndPage(i);
                sb.append(i > 1 ? "|" : "").append(stripper.getText(pd).trim());
            }
        }
        return sb.toString();
    }

    @Test
    public void insertRemoveMoveExchangeImportAndCopyPages() throws Exception {
        File pdf = TestPdfs.make(tmp.getRoot(), "pages.pdf", "A", "B", "C");
        File other = TestPdfs.make(tmp.getRoot(), "other.pdf", "X", "Y");
        File png = TestPdfs.png(tmp.getRoot(), "image.png", 40, 30);
        File out = new File(tmp.getRoot(), "out.pdf");
        CPDFDocument document = new CPDFDocument(context);
        document.open(pdf.getAbsolutePath());
        CPDFDocument source = new CPDFDocument(context);
        source.open(other.getAbsolutePath());

        // The order is now A, blank, B, C. The blank page is 200 by 300 points and starts at the
        // origin.
        CPDFPage blank = document.insertBlankPage(1, 200, 300);
        assertEquals(1, document.indexOfPage(blank));
        assertEquals(new RectF(0, 0, 200, 300), document.getPageSize(1));
        // Index 4 is one past the last page, so the image page is appended: A, blank, B, C, image.
        assertNotNull(document.insertPageWithImagePath(4, 612, 792, png.getAbsolutePath()));
        assertTrue(document.removePages(new int[]{1}));          // A B C img
        assertTrue(document.movePage(0, 2));                     // B C A img
        assertTrue(document.exchangePage(0, 3));                 // img C A B
        // Source pages X and Y go in at index 1, right after the image page, as the trace shows.
        assertTrue(document.importPages(source, 0, 1, 1));       // img X Y C A B
        // The copy of index 3, page C, is appended at index 6, the end.
        assertTrue(document.addPage(document.copyPage(3), 6));   // img X Y C A B C
        assertTrue(document.saveAs(out.getAbsolutePath(), false));

        // The image page has no text, so the joined result starts with an empty entry before the
        // first "|".
        assertEquals("|X|Y|C|A|B|C", texts(out));
        try (PDDocument pd = Loader.loadPDF(out)) {
            // The first page must draw its picture through an XObject in its resources.
            assertTrue(pd.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        }
        document.close();
        // After close, both moves return false, including the move of a page to its own index.
        assertFalse(document.movePage(2, 0));
        assertFalse(document.movePage(1, 1));
    }

    @Test
    public void pageLabelsComeFromTheDocument() throws Exception {
        // The labels are written into the file with PDFBox before the library opens it. Roman
        // numbering starts at page 0 and decimal restarts at page 2, so the third page is labelled
        // "1", not "iii".
        File pdf = TestPdfs.make(tmp.getRoot(), "labels.pdf", "i", "ii", "1");
        try (PDDocument pd = Loader.loadPDF(pdf)) {
            PDPageLabels labels = new PDPageLabels(pd);
            PDPageLabelRange roman = new PDPageLabelRange();
            roman.setStyle(PDPageLabelRange.STYLE_ROMAN_LOWER);
            labels.setLabelItem(0, roman);
            PDPageLabelRange decimal = new PDPageLabelRange();
            decimal.setStyle(PDPageLabelRange.STYLE_DECIMAL);
            labels.setLabelItem(2, decimal);
            pd.getDocumentCatalog().setPageLabels(labels);
            pd.save(pdf);
        }
        CPDFDocument document = new CPDFDocument(context);
        document.open(pdf.getAbsolutePath());
        assertEquals("ii", document.getPageLabel(1));
        assertEquals("1", document.getPageLabel(2));
    }
}
