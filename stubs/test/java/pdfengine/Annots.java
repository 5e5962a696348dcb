/*
 * Compile-only placeholder for the stand-in of the engine's page annotations (helper H writes the
 * real one); every call answers as if the page had none.
 */
package pdfengine;

public final class Annots {

    private Annots() {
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
