/*
 * Callback that receives log text as a string once registered through
 * CPDFUndoManager.addLogListener.
 */
package com.bririzo.core.undo;

public interface CPDFUndoLogListener {

    void onLog(String log);
}
