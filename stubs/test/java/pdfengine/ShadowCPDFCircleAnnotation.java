/*
 * Stand-in for the native engine behind CPDFCircleAnnotation: border colour (/C), border opacity
 * (/CA), border style (/BS), fill colour (/IC) and fill opacity (/ca).
 */
package pdfengine;

import com.bririzo.core.annotation.CPDFBorderStyle;
import com.bririzo.core.annotation.CPDFCircleAnnotation;

import org.apache.pdfbox.cos.COSName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFCircleAnnotation.class, isInAndroidSdk = false)
public class ShadowCPDFCircleAnnotation extends ShadowCPDFAnnotation {

    @Implementation
    protected int nativeGetBorderColor(long annotPtr) {
        return Annots.colorOf(annot(annotPtr).dict.getDictionaryObject(COSName.C));
    }

    @Implementation
    protected int nativeGetBorderAlpha(long annotPtr) {
        return Annots.to255(annot(annotPtr).dict.getFloat(COSName.CA, 1));
    }

    @Implementation
    protected CPDFBorderStyle nativeGetBorderStyle(long annotPtr) {
        return borderStyle(annot(annotPtr).dict);
    }

    @Implementation
    protected int nativeGetFillColor(long annotPtr) {
        return Annots.colorOf(annot(annotPtr).dict.getDictionaryObject(COSName.IC));
    }

    @Implementation
    protected int nativeGetFillAlpha(long annotPtr) {
        return Annots.to255(alpha(annot(annotPtr).dict, COSName.CA_NS));
    }
}
