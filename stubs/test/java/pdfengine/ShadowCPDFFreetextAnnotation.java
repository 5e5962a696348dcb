/*
 * Stand-in for the native engine behind CPDFFreetextAnnotation: opacity (/CA), text (/Contents)
 * and default appearance (/DA).
 */
package pdfengine;

import com.bririzo.core.annotation.CPDFFreetextAnnotation;
import com.bririzo.core.annotation.CPDFTextAttribute;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(value = CPDFFreetextAnnotation.class, isInAndroidSdk = false)
public class ShadowCPDFFreetextAnnotation extends ShadowCPDFAnnotation {

    /** The base font of a form font resource name, else the name itself. */
    static String fontName(PDDocument pd, String key) {
        PDAcroForm form = pd.getDocumentCatalog().getAcroForm();
        try {
            PDFont font = form == null || form.getDefaultResources() == null ? null
                    : form.getDefaultResources().getFont(COSName.getPDFName(key));
            return font == null ? key : font.getName();
        } catch (IOException e) {
            return key;
        }
    }

    @Implementation
    protected int nativeGetAlpha(long annotPtr) {
        return Annots.to255(annot(annotPtr).dict.getFloat(COSName.CA, 1));
    }

    @Implementation
    protected String nativeGetContent(long annotPtr) {
        String contents = annot(annotPtr).dict.getString(COSName.CONTENTS);
        return contents == null ? "" : contents;
    }

    @Implementation
    protected CPDFTextAttribute nativeGetFreetextDa(long annotPtr) {
        AnnotState annot = annot(annotPtr);
        Annots.Da da = Annots.Da.parse(annot.dict.getString(COSName.DA));
        return new CPDFTextAttribute(fontName(annot.pd(), da.font), da.size, da.color);
    }

    @Implementation
    protected boolean nativeSetContentAndRect(long annotPtr, String content, float left, float top, float right, float bottom) {
        AnnotState annot = annot(annotPtr);
        annot.dict.setString(COSName.CONTENTS, content);
        annot.annot().setRectangle(Annots.pdRect(left, top, right, bottom));
        annot.changed();
        return true;
    }
}
