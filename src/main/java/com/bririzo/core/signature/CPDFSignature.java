package com.bririzo.core.signature;

/**
 * Wraps a native digital signature of a document. A signaturePtr of 0 means invalid.
 */
public class CPDFSignature {
    /**
     * Serializes reading and changing the document's signatures.
     */
    public static final Object lockObj = new Object();

    private long signaturePtr;

    public CPDFSignature(long signaturePtr) {
        this.signaturePtr = signaturePtr;
    }

    public boolean isValid() {
        return signaturePtr != 0L;
    }

    public long getSignaturePtr() {
        return signaturePtr;
    }
}
