/*
 * Stand-in for the native engine behind CPDFSignatureWidget: its field's signature value (/V)
 * as a CPDFSignature (a handle to the signature dictionary).
 */
package pdfengine;

import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.signature.CPDFSignature;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFSignatureWidget.class, isInAndroidSdk = false)
public class ShadowCPDFSignatureWidget extends ShadowCPDFWidget {

    static COSDictionary signature(AnnotState widget) {
        PDField field = AnnotForms.fieldOf(widget);
        return field == null ? null : field.getCOSObject().getCOSDictionary(COSName.V);
    }

    @Implementation
    protected boolean nativeIsSigned(long annotPtr) {
        return signature(annot(annotPtr)) != null;
    }

    @Implementation
    protected CPDFSignature nativeGetSignature(long docPtr, long annotPtr) {
        COSDictionary signature = signature(annot(annotPtr));
        return signature == null ? null : new CPDFSignature(Engine.handleOf(signature));
    }

    @Implementation
    protected boolean nativeCheckSignatureToWidget(long annotPtr, long signaturePtr) {
        COSDictionary signature = signature(annot(annotPtr));
        return signature != null && signature == Engine.get(signaturePtr);
    }

    /** Clears the field's signature value and shows it unsigned. */
    @Implementation
    protected boolean nativeResetForm(long annotPtr) {
        AnnotState widget = annot(annotPtr);
        PDField field = AnnotForms.fieldOf(widget);
        if (field == null) {
            return false;
        }
        field.getCOSObject().removeItem(COSName.V);
        AnnotAp.signatureAppearance(widget.pd(), new PDAnnotationWidget(widget.dict), null);
        widget.changed();
        return true;
    }
}
