package com.bririzo.core.undo;

import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;

/**
 * One recorded annotation change: what happened, on which page, at which index among the page's
 * annotations, and the attributes to restore.
 */
public class CPDFAnnotationChange {
    private final Operation operation;
    private final int affectPageIndex;
    private int annotIndex;
    private CPDFAnnotationUndoAttr annotationAttr;

    public CPDFAnnotationChange(Operation operation, int affectPageIndex) {
        this.operation = operation;
        this.affectPageIndex = affectPageIndex;
    }

    public Operation getOperation() {
        return operation;
    }

    public int getAffectPageIndex() {
        return affectPageIndex;
    }

    public int getAnnotIndex() {
        return annotIndex;
    }

    public void setAnnotIndex(int annotIndex) {
        this.annotIndex = annotIndex;
    }

    /**
     * May be null.
     */
    public CPDFAnnotationUndoAttr getAnnotationAttr() {
        return annotationAttr;
    }

    public void setAnnotationAttr(CPDFAnnotationUndoAttr annotationAttr) {
        this.annotationAttr = annotationAttr;
    }

    public enum Operation {
        INSERT,
        REMOVE,
        ATTRIBUTE,
        /**
         * Sent to listeners when the whole history is cleared.
         */
        REMOVE_ALL
    }
}
