/*
 * Collects an optional name and email, a required message and opt-in device details, and posts
 * them as a form submission in the background. The send button runs validateForm first, and only
 * if it passes does submitFormTask show a progress dialog, build five entry fields from the views
 * and the installed app version, and hand them to GFormsHelper. On success a toast is shown and
 * the activity closes; on failure an error toast is shown and the filled form stays open for
 * another try.
 */
package com.sollerel.jreader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.sollerel.jreader.activity.JSherlockActivity;
import com.sollerel.jreader.api.GFormsHelper;
import com.sollerel.jreader.api.Util;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends JSherlockActivity {

	private static final String FORM_KEY = "YOUR_FEEDBACK_FORM_KEY";

	/**
	 * Set in onCreate and read both by validateForm and, on the worker thread, by submitFormTask,
	 * so the task must never start before onCreate has run.
	 */
	private transient EditText editName, editEmail, editMessage;
	private transient CheckBox devInfoCheckBox;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.activity_feedback);

		editName = (EditText) findViewById(R.id.activity_feedback_editText_name);
		editEmail = (EditText) findViewById(R.id.activity_feedback_editText_email);
		editMessage = (EditText) findViewById(R.id.activity_feedback_editText_message);
		devInfoCheckBox = (CheckBox) findViewById(R.id.activity_feedback_checkBox_device_info);
	}

	public void onButtonCancelClick(View view) {
		finish();
	}

	public void onButtonSendClick(View view) {
		if (validateForm()) {
			new submitFormTask().execute();
		}
	}

	/**
	 * Email is checked before the message, and only the first failing field gets an error. Email
	 * is optional: "  " trims to length 0 and skips the address check, while a non-blank value is
	 * passed untrimmed to Util.validateEmailAddress. The message is not trimmed, so "" fails but a
	 * single space passes.
	 */
	private boolean validateForm() {
		if ((editEmail.getText().toString().trim().length() > 0) && !Util.validateEmailAddress(editEmail.getText().toString())) {
			editEmail.setError(getString(R.string.activity_feedback_form_validation_error_email));
			return false;
		} else if (editMessage.getText().length() < 1) {
			editMessage.setError(getString(R.string.activity_feedback_form_validation_error_feedback_message));
			return false;
		}
		return true;
	}

	/**
	 * Simply starts this activity.
	 * */
	public static final void startActivity(final Context context) {
		Intent intent = new Intent(context, FeedbackActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}

	private class submitFormTask extends AsyncTask<Void, Void, Boolean> {

		private transient ProgressDialog dialog;

		@Override
		protected Boolean doInBackground(Void... params) {
			List<NameValuePair> httpPostParams = new LinkedList<NameValuePair>();

			httpPostParams.add(new BasicNameValuePair("entry.0.single", Util.getInstalledAppVersion(FeedbackActivity.this)));
			httpPostParams.add(new BasicNameValuePair("entry.1.single", editName.getText().toString()));
			httpPostParams.add(new BasicNameValuePair("entry.2.single", editEmail.getText().toString()));
			httpPostParams.add(new BasicNameValuePair("entry.3.single", editMessage.getText().toString()));
			// When the box is unchecked the literal "Not Included" is sent instead, so this entry
			// is never empty.
			httpPostParams.add(new BasicNameValuePair("entry.4.single", devInfoCheckBox.isChecked() ? Util.getDeviceInfo() : "Not Included"));

			// This boolean is the task's only result and decides in onPostExecute which toast
			// appears.
			boolean result = GFormsHelper.INSTANCE.submitVote(FORM_KEY, httpPostParams);

			if (dialog != null && dialog.isShowing())
				dialog.dismiss();

			return result;
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(FeedbackActivity.this, "", getString(R.string.activity_feedback_progress), true);
		}

		@Override
		protected void onPostExecute(final Boolean result) {

			if (result) {
				Toast.makeText(getApplicationContext(), R.string.activity_feedback_toast_ok, Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(getApplicationContext(), R.string.activity_feedback_toast_error, Toast.LENGTH_LONG).show();
			}
		}

	}

}
