package com.bririzo.ui.reader;

/**
 * Receives the errors the reader reports to the user instead of acting.
 */
public interface IPDFErrorMessageCallback {

    enum ErrorId {
        NOT_IN_PDFEIT_MODE,
        CANNOT_EDIT_ANNOTATION,
        NO_EMAIL_APP,
        NO_BROWSE_APP,
        INVALID_LINK
    }

    void onError(ErrorId errorId);
}
