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

import java.io.File;
import java.io.IOException;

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
        try (PDDocument pd = Loader.loadPDF(pdf)) {
            StandardProtectionPolicy policy =
                    new StandardProtectionPolicy(ownerPassword, userPassword, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            pd.protect(policy);
            pd.save(pdf);
        }
        return pdf;
    }
}
