/*
 * Contract for undoing and redoing annotation changes. canUndo and canRedo report whether a step
 * is available, undo and redo report failure through checked exceptions, observers register for
 * history changes and log text, and enable switches recording on or off.
 */
package com.bririzo.core.undo;

import com.bririzo.core.undo.exception.CPDFRedoFailedException;
import com.bririzo.core.undo.exception.CPDFUndoFailedException;

/**
 * Undo history of annotation changes of a reader view.
 */
public interface CPDFUndoManager {

    void addLogListener(CPDFUndoLogListener logListener);

    void addOnUndoHistoryChangeListener(OnUndoHistoryChangeListener listener);

    void removeOnUndoHistoryChangeListener(OnUndoHistoryChangeListener listener);

    boolean canUndo();

    boolean canRedo();

    void undo() throws CPDFUndoFailedException;

    void redo() throws CPDFRedoFailedException;

    void clearHistory();

    void enable(boolean isEnable);

    boolean isEnable();
}
