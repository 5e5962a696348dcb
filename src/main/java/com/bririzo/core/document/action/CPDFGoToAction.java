/*
 * Resolves a native go-to action's destination through the engine, which needs the owning
 * document's handle alongside the action's own.
 */
package com.bririzo.core.document.action;

import com.bririzo.core.document.CPDFDestination;
import com.bririzo.core.document.CPDFDocument;

public class CPDFGoToAction extends CPDFAction {

    public CPDFGoToAction(long actionPtr) {
        super(ActionType.PDFActionType_GoTo, actionPtr);
    }

    /**
     * The target, or null when it cannot be resolved in the document.
     */
    public CPDFDestination getDestination(CPDFDocument document) {
        // A zero action handle or a null or invalid document returns null before any native call.
        if (actionPtr == 0L || document == null || !document.isValid()) {
            return null;
        }
        return nativeGetDestination(document.getDocPtr(), actionPtr);
    }

    private native CPDFDestination nativeGetDestination(long docPtr, long actionPtr);
}
