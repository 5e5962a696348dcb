/*
 * Stand-in for the native engine behind CPDFRedactAnnotation: quad points, fill (/IC) and outline
 * (/OC) colours and the overlay text's default appearance (/DA).
 */
package pdfengine;

import android.graphics.RectF;

import com.bririzo.core.annotation.CPDFRedactAnnotation;

import org.apache.pdfbox.cos.COSName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFRedactAnnotation.class, isInAndroidSdk = false)
public class ShadowCPDFRedactAnnotation extends ShadowCPDFAnnotation {

    @Implementation
    protected RectF[] nativeGetQuadRects(long annotPtr) {
        return Annots.quadRects(annot(annotPtr).dict.getCOSArray(COSName.QUADPOINTS));
    }

    @Implementation
    protected boolean nativeSetQuadRects(long annotPtr, RectF[] quadRects) {
        return set(annotPtr, COSName.QUADPOINTS, Annots.quadPoints(quadRects));
    }

    @Implementation
    protected boolean nativeSetFillColor(long annotPtr, int color) {
        return set(annotPtr, COSName.IC, Annots.rgbArray(color));
    }

    @Implementation
    protected boolean nativeSetOutlineColor(long annotPtr, int color) {
        return set(annotPtr, Annots.OC, Annots.rgbArray(color));
    }

    @Implementation
    protected boolean nativeSetTextDa(long annotPtr, String fontName, float fontSize, int color) {
        AnnotState annot = annot(annotPtr);
        Annots.Da da = new Annots.Da();
        da.font = fontName;
        da.size = fontSize;
        da.color = color;
        annot.dict.setString(COSName.DA, da.format());
        annot.changed();
        return true;
    }
}
