/*
 * Reads a native named action's name; a zero handle and a null native result both become the empty
 * string, so callers never get null.
 */
package com.bririzo.core.document.action;

public class CPDFNamedAction extends CPDFAction {

    public CPDFNamedAction(long actionPtr) {
        super(ActionType.PDFActionType_Named, actionPtr);
    }

    /**
     * The action name, such as "NextPage"; never null.
     */
    public String getNamedAction() {
        if (actionPtr == 0L) {
            return "";
        }
        String name = nativeGetNamedAction(actionPtr);
        return name == null ? "" : name;
    }

    private native String nativeGetNamedAction(long actionPtr);
}
