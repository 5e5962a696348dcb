/*
 * Robolectric tests of how CPDFDocument writes a document: saving in place, saving to a file
 * descriptor, saving to another path or Uri with or without the password, and a compressed
 * save-as. Each test builds its PDF with TestPdfs in a temporary folder and changes or opens it
 * through CPDFDocument. It then reads the written file back with PDFBox to check page counts,
 * encryption or image filters, so the checks do not rest on the reader being tested.
 */
package com.bririzo.core.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.common.CPDFDocumentException;
import com.bririzo.core.document.CPDFDocument.PDFDocumentError;
import com.bririzo.core.document.CPDFDocument.PDFDocumentSaveType;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CPDFDocumentSaveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Counts pages with PDFBox rather than CPDFDocument, so a save can be checked apart from the
     * code that wrote it; callers pass "" for files without a password, and try-with-resources
     * closes the loaded document.
     */
    private static int pagesOf(File pdf, String password) throws Exception {
        try (PDDocument pd = Loader.loadPDF(pdf, password)) {
            return pd.getNumberOfPages();
        }
    }

    @Test
    public void saveKeepsTheDocumentOpenAndDescriptorSaveClosesIt() throws Exception {
        File pdf = TestPdfs.make(tmp.getRoot(), "doc.pdf", "one", "two");
        CPDFDocument document = new CPDFDocument(context);
        document.open(pdf.getAbsolutePath());
        // Adds a blank 300 x 400 page at index 2 of a two-page file, so the document has 3 pages
        // and reports unsaved changes.
        document.insertBlankPage(2, 300, 400);
        assertTrue(document.hasChanges());

        // An in-place save leaves the document open and valid and clears the change flag, and the
        // file on disk now holds all 3 pages.
        assertTrue(document.save());
        assertTrue(document.isValid());
        assertFalse(document.hasChanges());
        assertEquals(3, pagesOf(pdf, ""));

        File copy = tmp.newFile("copy.pdf");
        // Page 0 is removed in memory only, so the descriptor save that follows writes 2 pages to
        // the copy.
        document.removePages(new int[]{0});
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_WRITE)) {
            assertTrue(document.save(pfd.getFd(), PDFDocumentSaveType.PDFDocumentSaveNoIncremental));
        }
        // After a descriptor save the document is no longer valid and asks to be reloaded, while
        // the original file keeps its 3 pages because the removal went only to the copy.
        assertFalse(document.isValid());
        assertTrue(document.shouleReloadDocument());
        assertEquals(2, pagesOf(copy, ""));
        assertEquals(3, pagesOf(pdf, ""));
    }

    @Test
    public void saveAsRefusesAnEqualUriOfTheOpenFile() throws Exception {
        File pdf = TestPdfs.make(tmp.getRoot(), "doc.pdf", "one");
        CPDFDocument document = new CPDFDocument(context);
        document.open(pdf.getAbsolutePath());

        // A Uri built from the open file's own path is refused with an exception carrying this
        // message, and the open document stays valid.
        CPDFDocumentException e = assertThrows(CPDFDocumentException.class, () -> document.saveAs(Uri.fromFile(pdf), false, false));
        assertEquals("CANNOT_SAVEAS_CURRENTFILE", e.getMessage());
        assertTrue(document.isValid());
    }

    @Test
    public void saveAsKeepsOrRemovesThePassword() throws Exception {
        File pdf = TestPdfs.encrypt(TestPdfs.make(tmp.getRoot(), "locked.pdf", "secret"), "user", "owner");
        File kept = new File(tmp.getRoot(), "kept.pdf");
        File open = new File(tmp.getRoot(), "open.pdf");
        CPDFDocument document = new CPDFDocument(context);

        // Opened with the owner password, the file is first saved keeping its password, then
        // reloaded and saved again with the password removed.
        document.open(pdf.getAbsolutePath(), "owner");
        assertTrue(document.saveAs(kept.getAbsolutePath(), false));
        document.reload();
        assertTrue(document.saveAs(open.getAbsolutePath(), true));

        CPDFDocument reopened = new CPDFDocument(context);
        // Without a password the kept copy fails with a password error, with "user" it opens, and
        // "owner" still checks as the owner password.
        assertEquals(PDFDocumentError.PDFDocumentErrorPassword, reopened.open(kept.getAbsolutePath()));
        assertEquals(PDFDocumentError.PDFDocumentErrorSuccess, reopened.open(kept.getAbsolutePath(), "user"));
        assertTrue(reopened.checkOwnerPassword("owner"));
        // The copy saved with the password removed loads in PDFBox with no password and is not
        // encrypted.
        try (PDDocument pd = Loader.loadPDF(open)) {
            assertFalse(pd.isEncrypted());
        }
    }

    @Test
    public void compressOptimizeWritesTheImagesAsJpeg() throws Exception {
        File png = TestPdfs.png(tmp.getRoot(), "photo.png", 400, 300);
        File pdf = TestPdfs.imagePdf(tmp.getRoot(), "photo.pdf", png);
        File small = new File(tmp.getRoot(), "small.pdf");
        CPDFDocument document = new CPDFDocument(context);
        document.open(pdf.getAbsolutePath());

        // After a compressed save at the MICRO level the document is no longer valid, the written
        // file is smaller than the input, and the image is stored with the DCTDecode (JPEG)
        // filter.
        assertTrue(document.saveAsCompressOptimize(small.getAbsolutePath(), CPDFDocument.PDFDocumentCompressLevel.MICRO));
        assertFalse(document.isValid());
        assertTrue(small.length() < pdf.length());
        try (PDDocument pd = Loader.loadPDF(small)) {
            // Takes the first XObject named in page 0's resources as the image to check.
            PDImageXObject image = (PDImageXObject) pd.getPage(0).getResources()
                    .getXObject(pd.getPage(0).getResources().getXObjectNames().iterator().next());
            assertEquals(COSName.DCT_DECODE, image.getCOSObject().getFilters());
        }
    }
}
