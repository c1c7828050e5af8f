/*
 * Stand-in for the legacy Facebook Android SDK (com.facebook.android), which no package registry
 * serves. Sign-in and sharing are not rebuilt here; this keeps only what the app uses.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
