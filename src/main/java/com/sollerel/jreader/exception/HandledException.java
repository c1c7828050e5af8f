package com.sollerel.jreader.exception;

/**
 * Checked base of the failures the app expects and handles itself (HandledIOException,
 * RetryLaterException). It is not an IOException, so catch blocks can list both.
 */
public class HandledException extends Exception {
    /**
     * Keep this value fixed so serialized instances still read after changes to the class.
     */
    private static final long serialVersionUID = 4461204135573396329L;

    public HandledException() {
        super();
    }

    public HandledException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HandledException(String detailMessage) {
        super(detailMessage);
    }

    public HandledException(Throwable throwable) {
        super(throwable);
    }
}
