/*
 * Stand-in for the native engine behind CPDFLineAnnotation: colour (/C), opacity (/CA, /ca),
 * border style (/BS), fill of closed endings (/IC), line points (/L) and endings (/LE).
 */
package pdfengine;

import com.bririzo.core.annotation.CPDFLineAnnotation;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFLineAnnotation.class, isInAndroidSdk = false)
public class ShadowCPDFLineAnnotation extends ShadowCPDFAnnotation {

    /** PDF line ending names, at the ids of CPDFLineAnnotation.LineType. */
    static final String[] LINE_ENDINGS = {"None", "OpenArrow", "ClosedArrow", "Square", "Circle", "Diamond",
            "Butt", "ROpenArrow", "RClosedArrow", "Slash"};

    @Implementation
    protected boolean nativeSetBorderColor(long annotPtr, int color) {
        return set(annotPtr, COSName.C, Annots.rgbArray(color));
    }

    @Implementation
    protected boolean nativeSetBorderAlpha(long annotPtr, int alpha) {
        return setFloat(annotPtr, COSName.CA, alpha / 255f);
    }

    @Implementation
    protected boolean nativeSetBorderStyle(long annotPtr, int style, float borderWidth, float[] dashArr) {
        return setBorderStyle(annotPtr, style, borderWidth, dashArr);
    }

    /** 0 takes the fill away. */
    @Implementation
    protected boolean nativeSetFillColor(long annotPtr, int color) {
        return set(annotPtr, COSName.IC, color == 0 ? null : Annots.rgbArray(color));
    }

    @Implementation
    protected boolean nativeSetFillAlpha(long annotPtr, int alpha) {
        return setFloat(annotPtr, COSName.CA_NS, alpha / 255f);
    }

    @Implementation
    protected boolean nativeSetLinePoints(long annotPtr, float startX, float startY, float endX, float endY) {
        COSArray line = new COSArray();
        line.setFloatArray(new float[]{startX, startY, endX, endY});
        return set(annotPtr, COSName.L, line);
    }

    @Implementation
    protected boolean nativeSetLineType(long annotPtr, int headType, int tailType) {
        COSArray endings = new COSArray();
        endings.add(COSName.getPDFName(LINE_ENDINGS[Math.max(0, Math.min(9, headType))]));
        endings.add(COSName.getPDFName(LINE_ENDINGS[Math.max(0, Math.min(9, tailType))]));
        return set(annotPtr, COSName.LE, endings);
    }
}
