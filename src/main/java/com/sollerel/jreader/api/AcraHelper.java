/*
 * Forwards handled exceptions and plain messages to ACRA as silent reports, and manages custom
 * key/value data that ACRA attaches to reports; the single enum constant is the shared access
 * point.
 */
package com.sollerel.jreader.api;

import org.acra.ACRA;

public enum AcraHelper {

	INSTANCE;

	public void silentReport(Throwable throwable) {
		ACRA.getErrorReporter().handleSilentException(throwable);
	}

	public void silentReport(String message) {
		ACRA.getErrorReporter().handleSilentException(new Throwable(message));
	}

	/**
	 * The key is put before the report and removed after it, so the value rides only on this one
	 * report, and any earlier value under the same key is gone afterwards.
	 */
	public void silentReport(Throwable throwable, String customDataKey, String customDataValue) {
		ACRA.getErrorReporter().putCustomData(customDataKey, customDataValue);
		ACRA.getErrorReporter().handleSilentException(throwable);
		ACRA.getErrorReporter().removeCustomData(customDataKey);
	}

	public void putCustomData(String customDataKey, String customDataValue) {
		ACRA.getErrorReporter().putCustomData(customDataKey, customDataValue);
	}

	public void deleteCustomData(String customDataKey) {
		ACRA.getErrorReporter().removeCustomData(customDataKey);
	}

}
