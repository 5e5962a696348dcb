package com.bririzo.core.annotation;

/**
 * Snapshot of an annotation's attributes, held by the engine under attrPtr. Taken by
 * CPDFAnnotation.getAnnotationAttr() and written back by applyAnnotationAttr().
 */
public class CPDFAnnotationUndoAttr {
    private final CPDFAnnotation.Type type;
    final long attrPtr;

    public CPDFAnnotationUndoAttr(CPDFAnnotation.Type type, long attrPtr) {
        this.type = type;
        this.attrPtr = attrPtr;
    }

    public CPDFAnnotation.Type getType() {
        return type;
    }
}
