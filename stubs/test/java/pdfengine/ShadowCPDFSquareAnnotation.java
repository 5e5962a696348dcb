/*
 * Stand-in for the native engine behind CPDFSquareAnnotation: border colour (/C), border opacity
 * (/CA), border style (/BS), fill colour (/IC) and fill opacity (/ca).
 */
package pdfengine;

import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFSquareAnnotation;

import org.apache.pdfbox.cos.COSName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFSquareAnnotation.class, isInAndroidSdk = false)
public class ShadowCPDFSquareAnnotation extends ShadowCPDFAnnotation {

    @Implementation
    protected int nativeGetBorderColor(long annotPtr) {
        return Annots.colorOf(annot(annotPtr).dict.getDictionaryObject(COSName.C));
    }

    @Implementation
    protected boolean nativeSetBorderColor(long annotPtr, int color) {
        return set(annotPtr, COSName.C, Annots.rgbArray(color));
    }

    @Implementation
    protected int nativeGetBorderAlpha(long annotPtr) {
        return Annots.to255(annot(annotPtr).dict.getFloat(COSName.CA, 1));
    }

    @Implementation
    protected boolean nativeSetBorderAlpha(long annotPtr, int alpha) {
        return setFloat(annotPtr, COSName.CA, alpha / 255f);
    }

    @Implementation
    protected CPDFBorderStyle nativeGetBorderStyle(long annotPtr) {
        return borderStyle(annot(annotPtr).dict);
    }

    @Implementation
    protected boolean nativeSetBorderStyle(long annotPtr, int style, float borderWidth, float[] dashArr) {
        return setBorderStyle(annotPtr, style, borderWidth, dashArr);
    }

    @Implementation
    protected int nativeGetFillColor(long annotPtr) {
        return Annots.colorOf(annot(annotPtr).dict.getDictionaryObject(COSName.IC));
    }

    /** 0 takes the fill away. */
    @Implementation
    protected boolean nativeSetFillColor(long annotPtr, int color) {
        return set(annotPtr, COSName.IC, color == 0 ? null : Annots.rgbArray(color));
    }

    @Implementation
    protected int nativeGetFillAlpha(long annotPtr) {
        return Annots.to255(alpha(annot(annotPtr).dict, COSName.CA_NS));
    }

    @Implementation
    protected boolean nativeSetFillAlpha(long annotPtr, int alpha) {
        return setFloat(annotPtr, COSName.CA_NS, alpha / 255f);
    }
}
