/*
 * Subclass of HandledException that adds no state or behavior. Its four constructors forward
 * message and cause unchanged to the superclass, giving callers a distinct type to catch.
 */
package com.sollerel.jreader.exception;

public class HandledIOException extends HandledException {
    private static final long serialVersionUID = -7709332377179050480L;

    public HandledIOException() {
        super();
    }

    public HandledIOException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HandledIOException(String detailMessage) {
        super(detailMessage);
    }

    public HandledIOException(Throwable throwable) {
        super(throwable);
    }
}
