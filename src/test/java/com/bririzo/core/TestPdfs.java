package com.bririzo.core;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

/** Makes small test PDFs with PDFBox. */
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
}
