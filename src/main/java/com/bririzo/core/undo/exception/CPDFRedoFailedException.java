/*
 * Checked exception that CPDFUndoManager.redo declares to report a failed redo with a message.
 */
package com.bririzo.core.undo.exception;

public class CPDFRedoFailedException extends Exception {

    public CPDFRedoFailedException(String message) {
        super(message);
    }
}
