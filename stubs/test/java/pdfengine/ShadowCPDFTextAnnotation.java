/*
 * Stand-in for the native engine behind CPDFTextAnnotation (sticky note): colour (/C) and opacity (/CA).
 */
package pdfengine;

import com.bririzo.core.annotation.CPDFTextAnnotation;

import org.apache.pdfbox.cos.COSName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFTextAnnotation.class, isInAndroidSdk = false)
public class ShadowCPDFTextAnnotation extends ShadowCPDFAnnotation {

    @Implementation
    protected int nativeGetColor(long annotPtr) {
        return Annots.colorOf(annot(annotPtr).dict.getDictionaryObject(COSName.C));
    }

    @Implementation
    protected int nativeGetAlpha(long annotPtr) {
        return Annots.to255(annot(annotPtr).dict.getFloat(COSName.CA, 1));
    }
}
