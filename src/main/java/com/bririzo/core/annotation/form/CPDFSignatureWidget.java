/*
 * Signature form field that reports whether it is signed, fetches its signature, tests whether a
 * given signature belongs to it and clears it. The getter needs the owning document as well as the
 * widget, because the engine call takes both the document handle and the annotation handle.
 */
package com.bririzo.core.annotation.form;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.signature.CPDFSignature;

public class CPDFSignatureWidget extends CPDFWidget {

    public CPDFSignatureWidget(long pagePtr, long annotPtr) {
        super(WidgetType.Widget_SignatureFields, pagePtr, annotPtr);
    }

    public boolean isSigned() {
        if (annotPtr == 0L) {
            return false;
        }
        return nativeIsSigned(annotPtr);
    }

    /**
     * The signature held by this field, or null when it is unsigned.
     */
    public CPDFSignature getSignature(CPDFDocument document) {
        // The document must be non-null and valid; otherwise null comes back without a native
        // call, the same result as an unsigned field.
        if (annotPtr == 0L || document == null || !document.isValid()) {
            return null;
        }
        return nativeGetSignature(document.getDocPtr(), annotPtr);
    }

    /**
     * true when this field holds the given signature.
     */
    public boolean checkSignatureToWidget(CPDFSignature signature) {
        // The match is made on the signature's native handle, so an invalid signature wrapper is
        // rejected here as false.
        if (annotPtr == 0L || signature == null || !signature.isValid()) {
            return false;
        }
        return nativeCheckSignatureToWidget(annotPtr, signature.getSignaturePtr());
    }

    /**
     * Clears the field's value, making it an unsigned field again.
     */
    public boolean resetForm() {
        if (annotPtr == 0L) {
            return false;
        }
        // Returns the engine's result as is; false also comes back for a 0 handle.
        return nativeResetForm(annotPtr);
    }

    private native boolean nativeIsSigned(long annotPtr);

    private native CPDFSignature nativeGetSignature(long docPtr, long annotPtr);

    private native boolean nativeCheckSignatureToWidget(long annotPtr, long signaturePtr);

    private native boolean nativeResetForm(long annotPtr);
}
