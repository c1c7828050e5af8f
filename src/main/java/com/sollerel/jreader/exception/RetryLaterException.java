/*
 * A distinct HandledException subtype with no added fields or logic. Each constructor passes its
 * message and cause straight to the matching superclass constructor.
 */
package com.sollerel.jreader.exception;

public class RetryLaterException extends HandledException {
    private static final long serialVersionUID = -7709332377179050480L;

    public RetryLaterException() {
        super();
    }

    public RetryLaterException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RetryLaterException(String detailMessage) {
        super(detailMessage);
    }

    public RetryLaterException(Throwable throwable) {
        super(throwable);
    }
}
