package com.bririzo.core.common;

/**
 * Thrown by saving and copying when the target cannot be written, is missing or the arguments
 * are invalid.
 */
public class CPDFDocumentException extends Exception {

    public CPDFDocumentException(ErrType errType) {
        super(errType.name());
    }

    public CPDFDocumentException(ErrType errType, String message) {
        super(errType.name() + ": " + message);
    }

    public enum ErrType {
        CANNOT_WRITE,
        FILE_NOT_FOUND,
        INVALID_PARAMETER,
        CANNOT_SAVEAS_CURRENTFILE
    }
}
