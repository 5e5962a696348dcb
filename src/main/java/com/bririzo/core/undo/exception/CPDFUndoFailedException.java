/*
 * Checked exception that CPDFUndoManager.undo declares to report a failed undo with a message.
 */
package com.bririzo.core.undo.exception;

public class CPDFUndoFailedException extends Exception {

    public CPDFUndoFailedException(String message) {
        super(message);
    }
}
