/*
 * Callback given the manager whose history changed, the operation kind and the annotation type
 * involved.
 */
package com.bririzo.core.undo;

import com.bririzo.core.annotation.CPDFAnnotation;

public interface OnUndoHistoryChangeListener {

    void onUndoHistoryChanged(CPDFUndoManager undoManager, CPDFAnnotationChange.Operation operation, CPDFAnnotation.Type type);
}
