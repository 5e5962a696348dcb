/*
 * Reads a native URI action's URI; a zero handle returns null without calling the engine, and
 * otherwise the native result is returned unchanged.
 */
package com.bririzo.core.document.action;

public class CPDFUriAction extends CPDFAction {

    public CPDFUriAction(long actionPtr) {
        super(ActionType.PDFActionType_URI, actionPtr);
    }

    /**
     * Returns null when the action has no URI.
     */
    public String getUri() {
        if (actionPtr == 0L) {
            return null;
        }
        return nativeGetUri(actionPtr);
    }

    private native String nativeGetUri(long actionPtr);
}
