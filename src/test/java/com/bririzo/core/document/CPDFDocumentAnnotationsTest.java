/*
 * Exercises whole-document annotation operations on a one-page sample. The sample holds two words
 * of text, a red square annotation and a text field set to "x". The tests cover XFDF export and
 * import, removal of all annotations or only form widgets, form reset, redaction, flattening, and
 * the sign-stamp and digital-signature paths. Results are checked through the library's own text
 * extraction and rendering, and through PDFBox reading the saved bytes. A small content provider
 * serves the sample by a content Uri, so signing can be tested on a document opened only by Uri.
 */
package com.bririzo.core.document;

import static com.bririzo.core.TestPdfs.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFRedactAnnotation;
import com.bririzo.core.annotation.CPDFSquareAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.annotation.form.CPDFTextWidget;
import com.bririzo.core.annotation.form.CPDFWidget;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextRange;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CPDFDocumentAnnotationsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** "SECRET" and "PUBLIC" (24pt, y 700) in two text objects, a red square and a text field holding "x". */
    private File sample() throws Exception {
        File file = tmp.newFile();
        try (PDDocument pd = new PDDocument()) {
            PDPage page = new PDPage();
            pd.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(pd, page)) {
                for (String text : new String[]{"SECRET", "PUBLIC"}) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    // SECRET starts at x 72 and PUBLIC at x 300 on the same baseline, so a
                    // redaction box can cover the first word without touching the second.
                    cs.newLineAtOffset(text.equals("SECRET") ? 72 : 300, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            PDAnnotationSquare square = new PDAnnotationSquare();
            square.setRectangle(new PDRectangle(72, 400, 100, 100));
            square.setColor(new PDColor(new float[]{1, 0, 0}, PDDeviceRGB.INSTANCE));
            // Building the appearance now gives the square an appearance stream in the file, which
            // the flatten and render checks depend on.
            square.constructAppearances(pd);
            page.getAnnotations().add(square);
            PDAcroForm form = TestPdfs.acroForm(pd);
            PDTextField field = new PDTextField(form);
            field.setPartialName("name");
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(300, 400, 150, 20));
            widget.setPage(page);
            page.getAnnotations().add(widget);
            form.getFields().add(field);
            // The value is set only after the widget has its rectangle and page.
            field.setValue("x");
            pd.save(file);
        }
        return file;
    }

    /**
     * Collapses a page's annotations to their types, in page order, so order-sensitive checks can
     * use one array comparison.
     */
    private static CPDFAnnotation.Type[] types(CPDFPage page) {
        List<CPDFAnnotation> annotations = page.getAnnotations();
        CPDFAnnotation.Type[] types = new CPDFAnnotation.Type[annotations.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = annotations.get(i).getType();
        }
        return types;
    }

    @Test
    public void exportsImportsAndRemovesAnnotations() throws Exception {
        CPDFDocument document = open(sample());
        CPDFPage page = document.pageAtIndex(0);
        // The square was added to the page before the widget, so index 0 is the square. Its
        // rectangle is kept to check that the import restores the same geometry.
        RectF rect = page.getAnnotations().get(0).getRect();
        String xfdf = new File(tmp.getRoot(), "notes.xfdf").getAbsolutePath();
        assertTrue(document.exportAnnotations(xfdf, "sample.pdf"));
        // Clearing all annotations still leaves the text field's widget, so form widgets are not
        // counted here.
        assertTrue(document.removeAllAnnotations());
        assertArrayEquals(new CPDFAnnotation.Type[]{CPDFAnnotation.Type.WIDGET}, types(page));

        assertTrue(document.importAnnotations(xfdf, null));
        // The imported square is appended after the surviving widget, which reverses the original
        // order to WIDGET then SQUARE.
        assertArrayEquals(new CPDFAnnotation.Type[]{CPDFAnnotation.Type.WIDGET, CPDFAnnotation.Type.SQUARE}, types(page));
        CPDFSquareAnnotation square = (CPDFSquareAnnotation) page.getAnnotations().get(1);
        assertEquals(Color.RED, square.getBorderColor());
        assertEquals(rect, square.getRect());
        // The imported square must come with an appearance stream, not only its dictionary
        // entries.
        assertTrue(square.hasAp());

        // Removing form annotations takes only the widget and leaves the imported square.
        assertTrue(document.removeAllFormAnnotations());
        assertArrayEquals(new CPDFAnnotation.Type[]{CPDFAnnotation.Type.SQUARE}, types(page));
    }

    @Test
    public void resetsRedactsAndFlattens() throws Exception {
        CPDFDocument document = open(sample());
        CPDFPage page = document.pageAtIndex(0);
        assertTrue(document.resetAllForm());
        // After the reset the widget is at index 1, behind the square, and its "x" value is
        // cleared to an empty string.
        assertEquals("", ((CPDFTextWidget) page.getAnnotations().get(1)).getText());
        CPDFRedactAnnotation redact = (CPDFRedactAnnotation) page.addAnnot(CPDFAnnotation.Type.REDACT);
        // The box spans x 60 to 170 and y 690 to 730. That encloses SECRET, which starts at x 72
        // on baseline 700 at 24pt, and stays far left of PUBLIC at x 300.
        redact.setRect(new RectF(60, 730, 170, 690));
        assertTrue(document.applyRedactions());
        // Applying the redaction removes the redact annotation itself, so only the square and the
        // widget remain, in their original order.
        assertArrayEquals(new CPDFAnnotation.Type[]{CPDFAnnotation.Type.SQUARE, CPDFAnnotation.Type.WIDGET}, types(page));
        // Flattening draws the annotations into the page content, which is why the reopened page
        // has no annotations left.
        assertTrue(document.flattenAllPages(CPDFPage.PDFFlattenOption.FLAT_NORMALDISPLAY));

        File saved = new File(tmp.getRoot(), "flat.pdf");
        assertTrue(document.saveAs(saved.getAbsolutePath(), false));
        CPDFDocument reopened = open(saved);
        CPDFPage flat = reopened.pageAtIndex(0);
        assertTrue(flat.getAnnotations().isEmpty());
        // A range of 100 characters covers all the text on this page.
        String text = flat.getTextPage().getText(new CPDFTextRange(0, 100));
        assertFalse(text, text.contains("SECRET"));
        assertTrue(text, text.contains("PUBLIC"));
        // A 612 by 792 bitmap matches the default PDFBox page size at one pixel per point. A
        // bitmap y is therefore 792 minus the page y.
        Bitmap bitmap = Bitmap.createBitmap(612, 792, Bitmap.Config.ARGB_8888);
        assertTrue(reopened.renderPageAtIndex(bitmap, 0, 612, 792, 0, 0, 0, 0, 612, 792, 0, true, true));
        // Pixel (100, 82) is page point (100, 710), inside the redacted box, and must be painted
        // black.
        assertEquals(Color.BLACK, bitmap.getPixel(100, 82));
        // Pixel (72, 340) is page point (72, 452). That lies on the left edge of the square, which
        // spans x 72 to 172 and y 400 to 500, so the flattened red border must show there.
        assertEquals(Color.RED, bitmap.getPixel(72, 340));
    }

    @Test
    public void redactionTakesOnlyTheGlyphsUnderItAndThePageTextFollows() throws Exception {
        CPDFDocument document = open(TestPdfs.make(tmp.getRoot(), "due.pdf", "Total due: 418 dollars"));
        CPDFPage page = document.pageAtIndex(0);
        String before = page.getTextPage().getText(new CPDFTextRange(0, 100));
        // Both boxes are measured from the text before redaction. The dollars box is the reference
        // for checking that the glyphs after the cut have not moved.
        RectF digits = rectOf(page, before, "418");
        RectF dollars = rectOf(page, before, "dollars");
        CPDFRedactAnnotation redact = (CPDFRedactAnnotation) page.addAnnot(CPDFAnnotation.Type.REDACT);
        redact.setRect(digits);
        assertTrue(page.applyRedactions());

        String after = page.getTextPage().getText(new CPDFTextRange(0, 100));
        // Only the digits may leave the text; the words before and after them must survive.
        assertTrue(after, after.startsWith("Total due:") && after.endsWith("dollars") && !after.contains("418"));
        // An identical box after redaction shows the following glyphs were neither shifted nor
        // re-laid out.
        assertEquals(dollars, rectOf(page, after, "dollars"));
        Bitmap bitmap = Bitmap.createBitmap(612, 792, Bitmap.Config.ARGB_8888);
        assertTrue(document.renderPageAtIndex(bitmap, 0, 612, 792, 0, 0, 0, 0, 612, 792, 0, true, true));
        // The inked area runs from x 72 to 8 points left of the digits, at the height of the
        // dollars line. The top and bottom are flipped into bitmap rows as 792 minus the page y,
        // so "Total due:" must still be drawn.
        assertTrue(TestPdfs.inked(bitmap, new RectF(72, 792 - dollars.top, digits.left - 8, 792 - dollars.bottom)) > 0);
        assertTrue(TestPdfs.inked(bitmap, new RectF(dollars.left, 792 - dollars.top, dollars.right, 792 - dollars.bottom)) > 0);

        CPDFFreetextAnnotation note = (CPDFFreetextAnnotation) page.addAnnot(CPDFAnnotation.Type.FREETEXT);
        // The note's content and rectangle are set together, and its appearance is then rebuilt so
        // flattening has something to draw into the page.
        assertTrue(note.setContentAndRect("PAID", new RectF(72, 500, 300, 450)));
        assertTrue(note.updateAp());
        assertTrue(page.flatten(CPDFPage.PDFFlattenOption.FLAT_NORMALDISPLAY));
        // Once flattened, the note's text is part of the page content and shows up in text
        // extraction.
        assertTrue(page.getTextPage().getText(new CPDFTextRange(0, 100)).contains("PAID"));
    }

    /** The page-space box of the word's text. */
    private static RectF rectOf(CPDFPage page, String text, String word) {
        // Finds the word's start with indexOf and uses only the first selection rectangle, so the
        // word is expected to sit on a single line.
        return page.getTextPage().getSelectionsByTextForRange(new CPDFTextRange(text.indexOf(word), word.length()))[0].getRectF();
    }

    @Test
    public void signsAndRemovesSignatures() throws Exception {
        File file = sample();
        CPDFDocument document = open(file);
        CPDFPage page = document.pageAtIndex(0);
        CPDFSignatureWidget field = (CPDFSignatureWidget) page.addFormWidget(CPDFWidget.WidgetType.Widget_SignatureFields);
        field.setRect(new RectF(300, 200, 500, 150));
        CPDFStampAnnotation signStamp = (CPDFStampAnnotation) page.addAnnot(CPDFAnnotation.Type.STAMP);
        signStamp.setStandardStamp(CPDFStampAnnotation.StandardStamp.APPROVED);
        signStamp.setStampSignature(true);
        // A second, plain stamp is a control: it must survive removeAllSignStamps.
        page.addAnnot(CPDFAnnotation.Type.STAMP);
        assertTrue(document.removeAllSignStamps());
        // Four annotations remain: the square, the text field, the new signature field and the
        // plain stamp. Only the stamp flagged as a signature stamp is gone.
        assertEquals(4, page.getAnnotations().size());

        assertEquals(0, document.getSignatureCount());
        assertTrue(document.writeSignature(field, "approve", "Berlin", "ann@example.com", "D:20240102030405Z", "Ann",
                CPDFDocument.PDFDocMdpP.PDFDocMdpPAllowAnnotation));
        assertEquals(1, document.getSignatureCount());
        assertTrue(field.isSigned());
        assertTrue(field.checkSignatureToWidget(document.getPdfSignature(0)));

        // The bytes are read from the file the document was opened from, so the signature has to
        // be written back to that same file.
        byte[] bytes = Files.readAllBytes(file.toPath());
        try (PDDocument pd = Loader.loadPDF(bytes)) {
            PDSignature signature = pd.getSignatureDictionaries().get(0);
            assertEquals("Ann", signature.getName());
            assertEquals("approve", signature.getReason());
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.getSignedContent(bytes));
            // The first 32 bytes of the signature contents, the length of a SHA-256 digest, must
            // equal the SHA-256 of the byte ranges the signature covers.
            assertArrayEquals(digest, java.util.Arrays.copyOf(signature.getContents(bytes), 32));
        }

        // Reopening from disk checks that the signature was persisted, not only recorded in the
        // first document object.
        CPDFDocument signed = open(file);
        assertEquals(1, signed.getSignatureCount());
        // A one-element array holds the widget the callback receives, since a lambda can only
        // assign into an effectively final reference.
        CPDFSignatureWidget[] removed = new CPDFSignatureWidget[1];
        assertTrue(signed.removeSignature(signed.getPdfSignature(0), false, widget -> removed[0] = widget));
        assertEquals(0, signed.getSignatureCount());
        // The widget handed to the callback is the one that lost its signature.
        assertFalse(removed[0].isSigned());
    }

    /** Serves one file under content://docs/ with no path or name columns, like a document provider. */
    public static class DocsProvider extends ContentProvider {
        /**
         * Static because the provider instance is created by Robolectric; the test sets the file
         * before registering the provider.
         */
        static File file;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The mode string from the caller, such as "r" or "rw", is turned into the matching
            // open flags, so signing can open the file for writing.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A document known only by its content Uri is signed through that Uri, every argument in its place. */
    @Test
    public void signsADocumentThatHasOnlyAUri() throws Exception {
        DocsProvider.file = sample();
        // The authority "docs" matches the host of the content Uri opened below.
        Robolectric.setupContentProvider(DocsProvider.class, "docs");
        CPDFDocument document = new CPDFDocument(RuntimeEnvironment.getApplication());
        assertEquals(CPDFDocument.PDFDocumentError.PDFDocumentErrorSuccess, document.open(Uri.parse("content://docs/sample.pdf"), null));
        CPDFSignatureWidget field = (CPDFSignatureWidget) document.pageAtIndex(0).addFormWidget(CPDFWidget.WidgetType.Widget_SignatureFields);
        field.setRect(new RectF(300, 200, 500, 150));
        // The signature is written back through the provider, which is why the check reads
        // DocsProvider.file directly afterward.
        assertTrue(document.writeSignature(field, "approve", "Berlin", "ann@example.com", "D:20240102030405Z", "Ann",
                CPDFDocument.PDFDocMdpP.PDFDocMdpPForbidAllModify));
        try (PDDocument pd = Loader.loadPDF(DocsProvider.file)) {
            PDSignature signature = pd.getSignatureDictionaries().get(0);
            assertEquals("approve", signature.getReason());
            assertEquals("Berlin", signature.getLocation());
            assertEquals("ann@example.com", signature.getContactInfo());
        }
    }
}
