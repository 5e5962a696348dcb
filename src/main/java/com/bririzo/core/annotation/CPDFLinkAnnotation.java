package com.bririzo.core.annotation;

import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.document.action.CPDFAction;

public class CPDFLinkAnnotation extends CPDFAnnotation {

    public CPDFLinkAnnotation(long pagePtr, long annotPtr) {
        super(Type.LINK, pagePtr, annotPtr);
    }

    /**
     * The explicit destination (PDF /Dest), or null when the link has none or it cannot be
     * resolved in the document.
     */
    public CPDFDestination getDestination(CPDFDocument document) {
        if (annotPtr == 0L || document == null || !document.isValid()) {
            return null;
        }
        return nativeGetDestination(document.getDocPtr(), annotPtr);
    }

    /**
     * The action (PDF /A), or null.
     */
    public CPDFAction getLinkAction() {
        if (annotPtr == 0L) {
            return null;
        }
        return CPDFAction.create(nativeGetLinkAction(annotPtr));
    }

    private native CPDFDestination nativeGetDestination(long docPtr, long annotPtr);

    private native long nativeGetLinkAction(long annotPtr);
}
