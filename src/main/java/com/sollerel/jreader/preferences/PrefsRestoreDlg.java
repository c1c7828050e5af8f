/*
 * Declares PrefsRestoreDlg with no fields or methods.
 */
package com.sollerel.jreader.preferences;

public class PrefsRestoreDlg {
}
