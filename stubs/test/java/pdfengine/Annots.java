/*
 * Compile-only placeholder for the stand-in engine's document-level and page annotation, form and
 * signature work (helper H writes the real one); pages answer as if they had no annotations.
 */
package pdfengine;

import com.bririzo.core.signature.CPDFSignature;

public final class Annots {

    private Annots() {
    }

    public static boolean exportAnnotations(DocState doc, long docPtr, String xfdfFilePath, String pdfFilePath) {
        return false;
    }

    public static boolean importAnnotations(DocState doc, long docPtr, String xfdfFilePath, String pdfFilePath) {
        return false;
    }

    public static boolean exportWidgets(DocState doc, long docPtr, String xfdfFilePath, String pdfFilePath) {
        return false;
    }

    public static boolean importCustomWidgets(DocState doc, long docPtr, String xfdfFilePath, String pdfFilePath) {
        return false;
    }

    public static boolean exportCustomWidgets(DocState doc, long docPtr, String xfdfFilePath, String pdfFilePath,
                                              String[] filterList) {
        return false;
    }

    public static int getSignatureCount(DocState doc, long docPtr) {
        return 0;
    }

    public static CPDFSignature getPdfSignature(DocState doc, long docPtr, int index) {
        return null;
    }

    public static CPDFSignature pdfSignatureByWidget(DocState doc, long docPtr) {
        return null;
    }

    public static boolean removeSignature(DocState doc, long docPtr, long signaturePtr, boolean bufSaveOrSaveAs) {
        return false;
    }

    public static boolean writeSignatureToPath(DocState doc, long docPtr, long annotPtr, String filePath, String reason,
                                               String location, String contact, String date, String issuser, int mdp) {
        return false;
    }

    public static boolean writeSignatureFdToPath(DocState doc, long docPtr, long annotPtr, int fd, String filePath,
                                                 String reason, String location, String contact, String date, int mdp) {
        return false;
    }

    public static long[] getAnnotations(PageState page) {
        return null;
    }

    public static long addAnnot(PageState page, int type) {
        return 0;
    }

    public static long addFormWidget(PageState page, int widgetType) {
        return 0;
    }

    public static boolean deleteAnnotation(PageState page, long annotPtr) {
        return false;
    }

    public static boolean removeAllAnnotations(PageState page) {
        return false;
    }

    public static boolean removeAllFormAnnotations(PageState page) {
        return false;
    }

    public static boolean removeAllSign(PageState page) {
        return false;
    }

    public static boolean removeAllSignStamps(PageState page) {
        return false;
    }

    public static boolean flatten(PageState page, int option) {
        return false;
    }

    public static boolean applyRedactions(PageState page) {
        return false;
    }

    public static boolean resetAllForm(PageState page) {
        return false;
    }
}
