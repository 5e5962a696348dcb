/*
 * Covers two whole-document conversions. In the first, a PDF built from two PNG images is
 * recognised as an image document, and its images are extracted to files named by a callback; a
 * text-only PDF is recognised as not being one. In the second, a plain PDF is converted to
 * PDF/A-2b and saved, then PDFBox checks that the output carries a single sRGB output intent with
 * an RGB ICC profile.
 */
package com.bririzo.core.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.document.CPDFDocument.PDFDocumentType;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CPDFDocumentImageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void extractsImagesOfAnImageDocument() throws Exception {
        // Two images of different widths, 40 and 20 pixels, let the test tell the extracted files
        // apart.
        File pdf = TestPdfs.imagePdf(tmp.getRoot(), "scan.pdf",
                TestPdfs.png(tmp.getRoot(), "a.png", 40, 30), TestPdfs.png(tmp.getRoot(), "b.png", 20, 10));
        File folder = new File(tmp.getRoot(), "images");
        CPDFDocument document = new CPDFDocument(context);
        document.open(pdf.getAbsolutePath());
        assertTrue(document.isImageDoc());

        List<String> calls = new ArrayList<>();
        // The callback receives the page index, the running image index and the image total, and
        // returns the file name to write. The recorded calls show one image per page, with a total
        // of 2 each time.
        assertTrue(document.extractImage(folder.getAbsolutePath(), (page, image, total) -> {
            calls.add(page + "/" + image + "/" + total);
            return "image" + image + ".png";
        }));
        assertEquals(List.of("0/0/2", "1/1/2"), calls);
        // image1.png must be the second image, the one 20 pixels wide.
        assertEquals(20, ImageIO.read(new File(folder, "image1.png")).getWidth());

        CPDFDocument text = new CPDFDocument(context);
        text.open(TestPdfs.make(tmp.getRoot(), "text.pdf", "words").getAbsolutePath());
        assertFalse(text.isImageDoc());
    }

    @Test
    public void convertsToPdfAWithTheSrgbOutputIntent() throws Exception {
        File pdf = TestPdfs.make(tmp.getRoot(), "plain.pdf", "text");
        File out = new File(tmp.getRoot(), "pdfa.pdf");
        CPDFDocument document = new CPDFDocument(context);
        document.open(pdf.getAbsolutePath());
        assertEquals(PDFDocumentType.PDFType, document.getType());

        // The type changes in memory straight away, before the save.
        assertTrue(document.convertType(PDFDocumentType.PDFTypeA2b));
        assertEquals(PDFDocumentType.PDFTypeA2b, document.getType());
        assertTrue(document.saveAs(out.getAbsolutePath(), false));

        try (PDDocument pd = Loader.loadPDF(out)) {
            List<PDOutputIntent> intents = pd.getDocumentCatalog().getOutputIntents();
            assertEquals(1, intents.size());
            assertEquals("sRGB IEC61966-2.1", intents.get(0).getOutputConditionIdentifier());
            byte[] profile = intents.get(0).getDestOutputIntent().createInputStream().readAllBytes();
            // In an ICC profile header, bytes 16 to 19 hold the data colour space ("RGB ") and
            // bytes 36 to 39 the "acsp" file signature.
            assertEquals("RGB acsp", new String(profile, 16, 4) + new String(profile, 36, 4));
        }
    }
}
