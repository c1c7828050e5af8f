/*
 * Lets the user pick a Google account already on the device and store it as an app account.
 * onCreate builds the dialog, registers for account changes and fills a list with device accounts
 * of type "com.google" that are not yet in the local database. The list refreshes whenever the
 * device accounts change, until onStop unregisters. Tapping an entry fetches a "reader" auth token
 * on a background task, writes the account with that token to the database and closes the dialog
 * on success. The add button instead starts the system flow for adding a new Google account, whose
 * result reaches the list through the update listener.
 */
package com.sollerel.jreader.sync.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.api.AcraHelper;

import java.io.IOException;
import java.util.ArrayList;

public class DialogAddGManagerAccount extends AlertDialog implements DialogInterface.OnClickListener, OnAccountsUpdateListener, AdapterView.OnItemClickListener
{
	private final static String TAG = "DialogAddGManagerAccount";
	
	private final transient Context context;
	private transient View contentView;
	private transient ListView listView;
	private transient TextView messageText;
	private final transient AccountManager accountManager;
	
	protected DialogAddGManagerAccount(Context context)
	{
		super(context);
		this.context = context;
		this.accountManager = AccountManager.get(context);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		// The view is inflated and set before super.onCreate because AlertDialog installs the view
		// given to setView during its own onCreate.
		contentView = getLayoutInflater().inflate(R.layout.dlg_add_google_authenticator_account, (ViewGroup)getCurrentFocus());
		
		setView(contentView);
		setTitle(context.getString(R.string.dlg_add_manual_account_title));
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.no), this);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dlg_add_manual_account_button_add_text), this);
		
		// The dialog buttons exist only after this call, which is why the positive button is
		// looked up afterwards.
		super.onCreate(savedInstanceState);
		
		// Not cancelable, so Back and outside taps cannot close it; only the buttons or a
		// successful authentication do.
		setCancelable(false);
		
		// A null handler delivers callbacks on the main thread. Passing false means no immediate
		// callback, so the updateList call below does the first fill.
		accountManager.addOnAccountsUpdatedListener(this, null, false);
		
		messageText = (TextView)findViewById(R.id.dlg_add_google_authenticator_account_textView_message);
		listView = (ListView)findViewById(R.id.dlg_add_google_authenticator_account_listView);
		listView.setOnItemClickListener(this);
		
		updateList();
		
		final Button positiveButton = (Button)findViewById(android.R.id.button1);
        // Setting the listener on the button view replaces the default click that would dismiss,
        // so the dialog stays open while the user adds an account.
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				new CreateNewAccountTask().execute();//run task
			}
		});
    }
	
	private void updateList()
	{
		contentView.invalidate();
		
		final Account[] accounts = accountManager.getAccountsByType("com.google");
		
		// When there are no Google accounts, the message changes and a report listing every
		// installed authenticator type and package is sent silently.
		if(accounts.length == 0)
		{
			messageText.setText(R.string.dlg_add_manual_account_message_no_accounts);
			
			final AuthenticatorDescription[] authDescArr = accountManager.getAuthenticatorTypes();
			
			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("Accounts troubleshooting: Accounts type test: \n");
			for(int i = 0; i < authDescArr.length; i++)
			{
				stringBuilder.append("type: ").append(authDescArr[i].type)
							.append("  -  packageName: ").append(authDescArr[i].packageName)
							.append(";\n");
			}
			AcraHelper.INSTANCE.silentReport(stringBuilder.toString());
			
		}
		else
		{
			messageText.setText(R.string.dlg_add_manual_account_message_select_account);
			
			final ArrayList<String> list = new ArrayList<String>();
			for(int i = 0; i < accounts.length; i++)
			{
				// Skips accounts already in the database, so the list can be empty even when
				// device accounts exist.
				if(!JRAccountHelper.INSTANCE.accountExistsInDB(context, accounts[i].name))
				{
					list.add(accounts[i].name);
				}
			}

			listView.setAdapter(new ArrayAdapter<String>(context, R.layout.dlg_add_google_authenticator_account_item, R.id.dlg_add_google_authenticator_account_item_textView, list));
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long _id)
	{
		// The adapter holds account names, so the item is the email address handed to the task.
		final String emailAddress = (String)parent.getAdapter().getItem(position);
		new AuthenticateNewAccountTask().execute(emailAddress);
		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Pairs with the registration in onCreate; without it the account manager would keep
		// calling into a closed dialog.
		accountManager.removeOnAccountsUpdatedListener(this);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {}
	
	@Override
	public void onAccountsUpdated(Account[] accounts)
	{
		Log.i(TAG, "Accounts update listener have been invoked.");
		updateList();
	}
	
	private class CreateNewAccountTask extends AsyncTask<Void, Void, Bundle>
	{
		@Override
		protected Bundle doInBackground(Void... params)
		{
			// Requests token type "reader". With no activity given, the result bundle carries an
			// intent for the add-account screen instead of launching it, so it is started here.
			// getResult blocks, which is why this runs off the main thread.
			final AccountManagerFuture<Bundle> amFuture = accountManager.addAccount("com.google", null, new String[] { "reader" }, null, null, null, null);
			
			try
			{
				final Intent intent = (Intent)amFuture.getResult().getParcelable(AccountManager.KEY_INTENT);
				if(intent != null)
				{
					getContext().startActivity(intent);
				}
			}
			catch (OperationCanceledException e)
			{
				Log.i(TAG, "OperationCanceledException occureed while trying to add a new account.");
			}
			catch (AuthenticatorException e)
			{
				AcraHelper.INSTANCE.silentReport(e);
				Log.i(TAG, "AuthenticatorException occureed while trying to add a new account.");
			}
			catch (IOException e)
			{
				AcraHelper.INSTANCE.silentReport(e);
				Log.i(TAG, "IOException occureed while trying to add a new account.");
			}
			// The result is unused; failures are only logged or reported.
			return null;
		}
	}
	
	private class AuthenticateNewAccountTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			final Account[] accounts = accountManager.getAccountsByType("com.google");
			
			for(Account account : accounts)
			{
				final String emailAddress = params[0];
				if(account.name.equals(emailAddress))
				{
					// The context must be an Activity or this cast throws; the activity lets the
					// account manager show its own prompt if one is needed.
					final AccountManagerFuture<Bundle> amFuture = accountManager.getAuthToken(account, "reader", null, (Activity)context, null, null);
					try
					{
						final Bundle bundle = amFuture.getResult();
						final String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
						// A null token lets the loop carry on, and the task then ends with false.
						if(authToken != null)
						{
							final JRAccount jrAccount = new JRAccount(emailAddress, JRAccountHelper.ACCOUNT_TYPE_GOOGLE_AUTH);
							jrAccount.setAuthToken(authToken);
							JRAccountHelper.INSTANCE.writeAccountToDB(context, jrAccount);
							return true;
						}
					}
					catch (OperationCanceledException e)
					{
						Log.i(TAG, "OperationCanceledException occureed while trying to get AuthToken for a new account.");
					}
					catch (AuthenticatorException e)
					{
						AcraHelper.INSTANCE.silentReport(e);
						Log.i(TAG, "AuthenticatorException occureed while trying to get AuthToken for a new account.");
					}
					catch (IOException e)
					{
						AcraHelper.INSTANCE.silentReport(e);
						Log.i(TAG, "IOException occureed while trying to get AuthToken for a new account.");
					}
				}
					
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// On false the dialog stays open so the user can pick again.
			if(result == true)
			{
				dismiss();
			}
		}
	}
}
