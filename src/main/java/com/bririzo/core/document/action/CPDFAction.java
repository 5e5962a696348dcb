package com.bririzo.core.document.action;

/**
 * Wraps a native PDF action. An actionPtr of 0 means invalid.
 */
public class CPDFAction {
    protected long actionPtr;
    private final ActionType actionType;

    public CPDFAction(ActionType actionType, long actionPtr) {
        this.actionType = actionType;
        this.actionPtr = actionPtr;
    }

    /**
     * Builds the wrapper class that matches the native action type. Returns null for a 0 handle.
     */
    public static CPDFAction create(long actionPtr) {
        if (actionPtr == 0L) {
            return null;
        }
        ActionType type = ActionType.valueOf(nativeGetActionType(actionPtr));
        switch (type) {
            case PDFActionType_GoTo:
                return new CPDFGoToAction(actionPtr);
            case PDFActionType_URI:
                return new CPDFUriAction(actionPtr);
            case PDFActionType_Named:
                return new CPDFNamedAction(actionPtr);
            default:
                return new CPDFAction(type, actionPtr);
        }
    }

    public boolean isValid() {
        return actionPtr != 0L;
    }

    public ActionType getActionType() {
        return actionType;
    }

    private static native int nativeGetActionType(long actionPtr);

    /**
     * Action type (PDF /S), numbered in the order of the PDF specification.
     */
    public enum ActionType {
        PDFActionType_Unknown(0),
        PDFActionType_GoTo(1),
        PDFActionType_URI(6),
        PDFActionType_Named(10);

        public final int id;

        ActionType(int id) {
            this.id = id;
        }

        /**
         * An unmatched id returns PDFActionType_Unknown.
         */
        public static ActionType valueOf(int id) {
            for (ActionType type : ActionType.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return PDFActionType_Unknown;
        }
    }
}
