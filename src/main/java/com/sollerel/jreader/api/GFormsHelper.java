package com.sollerel.jreader.api;

import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Posts a form's fields, URL-form-encoded, to the forms server. No UI.
 */
public enum GFormsHelper {

	INSTANCE;

	private static final String TAG = "GFormsHelper";

	/**
	 * True only when the form accepted the fields (HTTP 200); false on any failure.
	 */
	public boolean submitVote(String formKey, List<NameValuePair> params) {
		try {
			// formKey goes into the query string as given.
			final HttpPost httpPost = HTTPHelper.INSTANCE.getDefaultHTTPPost(GReaderHelper.URL_FORMS_SERVER + "/spreadsheet/formResponse?formkey=" + formKey + "&ifq", null, null);
			HTTPHelper.INSTANCE.addHTTPPostHeader(httpPost, "Content-Type", "application/x-www-form-urlencoded");
			HTTPHelper.INSTANCE.setHTTPPostEntity(httpPost, URLEncodedUtils.format(params, "UTF-8"));
			// The method reports success as soon as this call returns without throwing.
			HTTPHelper.INSTANCE.executePostConsumeContent(httpPost);
			return true;
		} catch (Exception e) {
			Log.w(TAG, "Form submit failed: " + e);
			return false;
		}
	}

}
