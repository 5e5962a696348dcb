/*
 * Compile-only placeholder for the stand-in engine's watermarks (helper G writes the real one).
 */
package pdfengine;

import com.bririzo.core.watermark.CPDFWatermark;

public final class Watermarks {

    private Watermarks() {
    }

    public static CPDFWatermark create(DocState doc, long docPtr, int type) {
        return null;
    }

    public static int count(DocState doc) {
        return 0;
    }

    public static CPDFWatermark get(DocState doc, long docPtr, int index) {
        return null;
    }
}
