/*
 * Stand-in for the native engine behind CPDFMarkupAnnotation (highlight, underline, strikeout,
 * squiggly): colour (/C), opacity (/CA), quad points and marked text (/Contents).
 */
package pdfengine;

import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFMarkupAnnotation;

import org.apache.pdfbox.cos.COSName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFMarkupAnnotation.class, isInAndroidSdk = false)
public class ShadowCPDFMarkupAnnotation extends ShadowCPDFAnnotation {

    @Implementation
    protected int nativeGetColor(long annotPtr) {
        return Annots.colorOf(annot(annotPtr).dict.getDictionaryObject(COSName.C));
    }

    @Implementation
    protected boolean nativeSetColor(long annotPtr, int color) {
        return set(annotPtr, COSName.C, Annots.rgbArray(color));
    }

    @Implementation
    protected int nativeGetAlpha(long annotPtr) {
        return Annots.to255(annot(annotPtr).dict.getFloat(COSName.CA, 1));
    }

    @Implementation
    protected boolean nativeSetAlpha(long annotPtr, int alpha) {
        return setFloat(annotPtr, COSName.CA, alpha / 255f);
    }

    @Implementation
    protected RectF[] nativeGetQuadRects(long annotPtr) {
        return Annots.quadRects(annot(annotPtr).dict.getCOSArray(COSName.QUADPOINTS));
    }

    @Implementation
    protected boolean nativeSetQuadRects(long annotPtr, RectF[] quadRects) {
        return set(annotPtr, COSName.QUADPOINTS, Annots.quadPoints(quadRects));
    }

    @Implementation
    protected boolean nativeSetMarkedText(long annotPtr, String markedText) {
        AnnotState annot = annot(annotPtr);
        annot.dict.setString(COSName.CONTENTS, markedText);
        annot.changed();
        return true;
    }
}
