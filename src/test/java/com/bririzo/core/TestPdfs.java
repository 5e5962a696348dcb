package com.bririzo.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.bririzo.core.document.CPDFDocument;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

/** Makes small test PDFs with PDFBox, opens them, and counts ink in their renders. */
public final class TestPdfs {

    private TestPdfs() {
    }

    /** A PDF with one US Letter page per text, each text drawn at (72, 700) in 24pt Helvetica. */
    public static File make(File dir, String name, String... pageTexts) throws IOException {
        File file = new File(dir, name);
        try (PDDocument pd = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (String text : pageTexts) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                pd.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(pd, page)) {
                    cs.beginText();
                    cs.setFont(font, 24);
                    cs.newLineAtOffset(72, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            pd.save(file);
        }
        return file;
    }

    /** Encrypts the PDF in place (AES-128, all permissions) and returns it. */
    public static File encrypt(File pdf, String userPassword, String ownerPassword) throws IOException {
        try (PDDocument pd = Loader.loadPDF(Files.readAllBytes(pdf.toPath()))) {
            StandardProtectionPolicy policy =
                    new StandardProtectionPolicy(ownerPassword, userPassword, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            policy.setPreferAES(true);
            pd.protect(policy);
            pd.save(pdf);
        }
        return pdf;
    }

    /** A PNG of the given size with a colour gradient and a little noise (so JPEG shrinks it). */
    public static File png(File dir, String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | random.nextInt(64));
            }
        }
        File file = new File(dir, name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** A PDF with one page per image, each image filling its US Letter page, and no text. */
    public static File imagePdf(File dir, String name, File... images) throws IOException {
        File file = new File(dir, name);
        try (PDDocument pd = new PDDocument()) {
            for (File image : images) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                pd.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(pd, page)) {
                    cs.drawImage(PDImageXObject.createFromFileByExtension(image, pd), 0, 0, 612, 792);
                }
            }
            pd.save(file);
        }
        return file;
    }

    /** An AcroForm set on the document, with Helvetica as /Helv and "/Helv 12 Tf 0 g" as its default appearance. */
    public static PDAcroForm acroForm(PDDocument pd) {
        PDAcroForm form = new PDAcroForm(pd);
        pd.getDocumentCatalog().setAcroForm(form);
        PDResources resources = new PDResources();
        resources.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
        form.setDefaultResources(resources);
        form.setDefaultAppearance("/Helv 12 Tf 0 g");
        return form;
    }

    /** The PDF opened as a CPDFDocument of the application; the test fails if it does not open. */
    public static CPDFDocument open(File pdf) {
        return open(RuntimeEnvironment.getApplication(), pdf);
    }

    /** The PDF opened as a CPDFDocument of the context; the test fails if it does not open. */
    public static CPDFDocument open(Context context, File pdf) {
        CPDFDocument document = new CPDFDocument(context);
        assertEquals(CPDFDocument.PDFDocumentError.PDFDocumentErrorSuccess, document.open(pdf.getAbsolutePath()));
        return document;
    }

    /** Pixels in the rect (bitmap pixels) that are not white. */
    public static int inked(Bitmap bitmap, RectF rect) {
        int inked = 0;
        for (int y = Math.max(0, (int) rect.top); y < Math.min(bitmap.getHeight(), rect.bottom); y++) {
            for (int x = Math.max(0, (int) rect.left); x < Math.min(bitmap.getWidth(), rect.right); x++) {
                if (bitmap.getPixel(x, y) != Color.WHITE) {
                    inked++;
                }
            }
        }
        return inked;
    }
}
