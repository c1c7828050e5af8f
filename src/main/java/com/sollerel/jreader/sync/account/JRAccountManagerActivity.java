/*
 * Lists the stored accounts and lets the user add or delete them. On creation it restores dialog
 * state, fills the list, registers a receiver for manual-account validation broadcasts, and may
 * open an add-account dialog. That dialog is the Google authenticator one when available,
 * otherwise an email/password dialog whose input is kept across recreation. Each received
 * broadcast starts a background task that validates and stores the account, then refreshes the
 * list or reopens the add dialog. The `destroyed` flag stops that task's result from showing UI
 * once the activity is gone.
 */
package com.sollerel.jreader.sync.account;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sollerel.jreader.R;
import com.sollerel.jreader.activity.JSherlockListActivity;
import com.sollerel.jreader.api.AcraHelper;
import com.sollerel.jreader.exception.HandledIOException;

import java.io.IOException;
import java.util.List;

public class JRAccountManagerActivity extends JSherlockListActivity {
	
	public static final String INTENT_VALIDATE_MANUAL_ACCOUNT = "com.sollerel.jreader.INTENT_VALIDATE_MANUAL_ACCOUNT";
	public static final String INTENT_EXTRA_EMAIL = "com.sollerel.jreader.INTENT_EXTRA_EMAIL";
	public static final String INTENT_EXTRA_PASSWORD = "com.sollerel.jreader.INTENT_EXTRA_PASSWORD";
	// signature-level: only this app can send the credentials to validate
	public static final String PERMISSION_VALIDATE_MANUAL_ACCOUNT = "com.sollerel.jreader.permission.VALIDATE_MANUAL_ACCOUNT";
	
	/**
	 * Keys used in currentState: DISPLAYED records that the automatic dialog already ran, VISIBLE
	 * that a dialog was open at save time, EMAIL and PASSWORD hold the manual dialog's typed
	 * input.
	 */
	public static final String STATE_DLG_DISPLAYED = "STATE_DLG_DISPLAYED";
	public static final String STATE_DLG_EMAIL = "STATE_DLG_EMAIL";
	public static final String STATE_DLG_PASSWORD = "STATE_DLG_PASSWORD";
	public static final String STATE_DLG_VISIBLE = "STATE_DLG_VISIBLE";
	
	private static final String TAG = "JRAccountManagerActivity";
	
	/**
	 * Replaced by the saved Bundle on recreation, so keys written here survive rotation and feed
	 * both the auto-open check and the manual dialog's prefill.
	 */
	private transient Bundle currentState = new Bundle();
	private transient JRAccountsAdapter accountsAdapter;
	
	private transient JRAccountManagerReceiver mReceiver;
	private transient DialogAddManualAccount dialogManual;
	private transient DialogAddGManagerAccount dialogGManager;
	private transient ProgressDialog progressDialog;
	/**
	 * Set in onDestroy and checked in the validation task, so a late result only dismisses the
	 * progress dialog and shows no toast or dialog.
	 */
	private transient boolean destroyed;
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		if (savedState != null) {
			currentState = savedState;
		}
		
		setContentView(R.layout.activity_acc_manager);
		getListView().addHeaderView(getLayoutInflater().inflate(R.layout.activity_acc_manager_list_header, null));
		
		updateList();
		
		mReceiver = new JRAccountManagerReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_VALIDATE_MANUAL_ACCOUNT);
		registerReceiver(mReceiver, intentFilter, PERMISSION_VALIDATE_MANUAL_ACCOUNT, null);
		
		// Example: first launch with no accounts has accountsExist false and DISPLAYED absent, so
		// the dialog opens; after rotation with no dialog open, DISPLAYED is true and VISIBLE was
		// removed, so it stays closed.
		if (	(	!JRAccountHelper.accountsExist // Display Dialog automatically only on first launch, not user intended launches
						&& !currentState.getBoolean(STATE_DLG_DISPLAYED)
				) || currentState.getBoolean(STATE_DLG_VISIBLE)
		) {
			addAccount();
		}
		// Written after the check so the check above sees the value from before this launch.
		currentState.putBoolean(STATE_DLG_DISPLAYED, true);
	}
	
	private void addAccount() {
		// Only the Google dialog's dismissal refreshes the list; the manual path refreshes from
		// the validation task's onPostExecute instead.
		if (JRAccountHelper.INSTANCE.googleAuthenticatorIsAvailable(this)) {
			dialogGManager = new DialogAddGManagerAccount(JRAccountManagerActivity.this);
			dialogGManager.show();
			dialogGManager.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					currentState.remove(STATE_DLG_VISIBLE);
					updateList();
				}
	        });
		} else {
			// On a fresh open the keys are absent and getString yields null, so the fields start
			// empty; after recreation they hold the saved input.
			dialogManual = new DialogAddManualAccount(JRAccountManagerActivity.this, currentState.getString(STATE_DLG_EMAIL), currentState.getString(STATE_DLG_PASSWORD));
			dialogManual.show();
			dialogManual.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					currentState.remove(STATE_DLG_VISIBLE);
					currentState.remove(STATE_DLG_EMAIL);
					currentState.remove(STATE_DLG_PASSWORD);
				}
	        });
		}
	}
	
	/**
	 * Builds a new adapter over JRAccountHelper.accountsList on every call; a null adapter empties
	 * the list while the header view stays.
	 */
	private void updateList() {
		if (JRAccountHelper.accountsExist) {
			accountsAdapter = new JRAccountsAdapter(JRAccountManagerActivity.this, R.layout.activity_acc_manager_list_item, JRAccountHelper.accountsList);
			setListAdapter(accountsAdapter);
			
		} else {
			setListAdapter(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSherlock().getMenuInflater().inflate(R.menu.activity_acc_manager_menu, menu);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// The manual dialog's input is copied into currentState only while it is showing;
		// otherwise it is removed so stale input is not restored later.
		if (dialogManual != null && dialogManual.isShowing()) {
			// Save state for dialog
			currentState.putString(STATE_DLG_EMAIL, dialogManual.getEmail());
			currentState.putString(STATE_DLG_PASSWORD, dialogManual.getPassword());
			currentState.putBoolean(STATE_DLG_VISIBLE, true);
		}
		if (dialogManual == null || !dialogManual.isShowing()) {
			currentState.remove(STATE_DLG_VISIBLE);
			currentState.remove(STATE_DLG_EMAIL);
			currentState.remove(STATE_DLG_PASSWORD);
		}
		
		if (dialogGManager != null && dialogGManager.isShowing()) {
			currentState.putBoolean(STATE_DLG_VISIBLE, true);
		}
		if ((dialogGManager == null || !dialogGManager.isShowing())
				&& (dialogManual == null || !dialogManual.isShowing())) {
			currentState.remove(STATE_DLG_VISIBLE);
		}
		
		// outState receives its own mappings, so later removals from currentState by dismiss
		// listeners in onDestroy do not alter what was saved.
		outState.putAll(currentState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before the dismissals so any task finishing afterwards skips its UI work.
		destroyed = true;
		unregisterReceiver(mReceiver);
		
		if (dialogManual != null && dialogManual.isShowing()) {
			dialogManual.dismiss();
		}
		if (dialogGManager != null && dialogGManager.isShowing()) {
			dialogGManager.dismiss();
		}
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.activity_acc_manager_menu_add_new_account:
			addAccount();
			break;
		case R.id.activity_acc_manager_menu_done:
			finish();
			break;
		// The action-bar home button behaves like the done item and closes the screen.
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	private class JRAccountManagerReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(INTENT_VALIDATE_MANUAL_ACCOUNT)) {
				String email = intent.getStringExtra(INTENT_EXTRA_EMAIL);
				String password = intent.getStringExtra(INTENT_EXTRA_PASSWORD);
				// One task per broadcast; its parameter order (email, then password) is what
				// doInBackground reads.
				new ManualAccountValidationTask().execute(email, password);
			}
		}
	}
	
	private class ManualAccountValidationTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Kept in the activity field, not the task, so onDestroy can dismiss it; not
			// cancelable so the user waits for the result.
			progressDialog = new ProgressDialog(JRAccountManagerActivity.this);
			progressDialog.setMessage(getString(R.string.activity_acc_manager_progress_dialog_message));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			// Failure reopens the add dialog so the user can retry; doInBackground always returns
			// a non-null Boolean.
			if (!destroyed && result) { // Validation successful
				Toast.makeText(JRAccountManagerActivity.this, R.string.activity_acc_manager_toast_validation_success, Toast.LENGTH_LONG).show();
				Log.i(TAG, "Validation of manual account completed successfully.");
				updateList();
			} else if (!destroyed && !result) { // Validation failed
				Toast.makeText(JRAccountManagerActivity.this, R.string.activity_acc_manager_toast_validation_failure, Toast.LENGTH_LONG).show();
				Log.i(TAG, "Validation of manual account failed.");
				
				// Reopen add account dialog
				addAccount();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			JRAccount jrAccount = new JRAccount(params[0], JRAccountHelper.ACCOUNT_TYPE_MANUAL);
			jrAccount.setPassword(params[1]);

			try {
				// The account is written to the database only when the helper reports it
				// validated; an IOException is reported silently, a HandledIOException only
				// logged, and both end in false.
				boolean validated = JRAccountHelper.INSTANCE.invalidateAuthTokenForManualAccount(JRAccountManagerActivity.this, jrAccount);

				if (validated && JRAccountManagerActivity.this != null) {
					JRAccountHelper.INSTANCE.writeAccountToDB(JRAccountManagerActivity.this, jrAccount);
					return true;
				}
			} catch (IOException e) {
				AcraHelper.INSTANCE.silentReport(e);
			} catch (HandledIOException e) {
				Log.i(TAG, e.getMessage());
			}
			
			return false;
		}
	}
	
	private class JRAccountsAdapter extends ArrayAdapter<JRAccount> {
		
		/**
		 * Keeps the same list handed to ArrayAdapter so getView reads the items the adapter
		 * counts.
		 */
		private final transient List<JRAccount> accountsList;

		public JRAccountsAdapter(final Context context, final int textViewResourceId, final List<JRAccount> accountsList) {
			super(context, textViewResourceId, accountsList);
			this.accountsList = accountsList;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when given, inflating only when none exists.
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.activity_acc_manager_list_item, null);
			}
			
			JRAccount readerAccount = accountsList.get(position);
			// Captured as final for the delete listener, which removes the row by id and then
			// rebuilds the adapter from the refreshed accounts list.
			final long _id = readerAccount.getAccountID();
			
			TextView textViewEmail = (TextView) view.findViewById(R.id.activity_acc_manager_list_item_textView_email);
			ImageButton imagBtnDelete = (ImageButton) view.findViewById(R.id.activity_acc_manager_list_item_imageButton_delete);
			
			textViewEmail.setText(readerAccount.getEmail());
			imagBtnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					JRAccountHelper.INSTANCE.deleteAccountFromDB(getContext(), _id);
					updateList();
				}
			});
			
	        return view;
		}
	}
}
