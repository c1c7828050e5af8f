/*
 * Collects an email and password for an account entered by hand, optionally prefilled from the
 * constructor. When the email field loses focus, a bare name is completed to a gmail address. The
 * add button checks the email format, that the account is not already in the local database, and
 * that the password is not empty, showing an error on the failing field. Only when all checks pass
 * does it broadcast the credentials within the app for validation and close the dialog.
 */
package com.sollerel.jreader.sync.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.sollerel.jreader.R;
import com.sollerel.jreader.api.Util;

public class DialogAddManualAccount extends AlertDialog implements DialogInterface.OnClickListener, View.OnClickListener
{
	private final transient String email;
	private final transient String password;
	private transient EditText emailEditText;
	private transient EditText passwordEditText;
	
	protected DialogAddManualAccount(Context context, String email, String password)
	{
		super(context);
		this.email = email;
		this.password = password;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		setView(getLayoutInflater().inflate(R.layout.dlg_add_manual_account, (ViewGroup)getCurrentFocus()));
		setTitle(getContext().getString(R.string.dlg_add_manual_account_title));
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.no), this);
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.dlg_add_manual_account_button_add_text), this);
		
		super.onCreate(savedInstanceState);
		
		setCancelable(false);
		
		// Looked up after super.onCreate, when the button exists; setting its listener directly
		// keeps the dialog open after a failed check.
		final Button positiveButton = (Button)findViewById(android.R.id.button1);
        positiveButton.setOnClickListener(this);
		
		emailEditText = (EditText)findViewById(R.id.dlg_add_manual_account_editText_email);
		passwordEditText = (EditText)findViewById(R.id.dlg_add_manual_account_editText_password);
		if(email != null) emailEditText.setText(email);
		if(password != null) passwordEditText.setText(password);
		
		emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(!hasFocus && emailEditText.getText().length() > 1)
				{
					final Editable editable = emailEditText.getText();
					final int atPos = editable.toString().indexOf('@');
					if(atPos == -1)
					{
						editable.append("@gmail.com");
					}
					else
					{
						final char lastCharacter = editable.charAt(editable.length() - 1);
						if(atPos == editable.length()-1 && lastCharacter == '@')
						{
							editable.append("gmail.com");
						}
					}
					emailEditText.setText(editable);
				}
			}
		});
    }
	
	protected String getEmail()
	{
		return emailEditText.getText().toString();
	}

	protected String getPassword()
	{
		return passwordEditText.getText().toString();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) { /* not needed! */ }

	@Override
	public void onClick(View v)
	{
		// The checks run in this order and stop at the first failure, so only one field error
		// shows at a time.
		if(!Util.validateEmailAddress(getEmail()))
		{
			emailEditText.setError(getContext().getString(R.string.dlg_add_manual_account_editText_email_error));
		}
		else if(JRAccountHelper.INSTANCE.accountExistsInDB(getContext(), getEmail())) //account already exists in local DB
		{
			emailEditText.setError(getContext().getString(R.string.dlg_add_manual_account_editText_email_error_exists));
		}
		else if(getPassword().length() == 0)
		{
			passwordEditText.setError(getContext().getString(R.string.dlg_add_manual_account_editText_password_error));
		}
		else
		{
			Intent intent = new Intent();
			intent.setAction("com.sollerel.jreader.INTENT_VALIDATE_MANUAL_ACCOUNT");
			// setPackage limits delivery to this app, and the permission further limits receivers
			// to those holding it.
			intent.setPackage(getContext().getPackageName());
			intent.putExtra("com.sollerel.jreader.INTENT_EXTRA_EMAIL", getEmail());
			intent.putExtra("com.sollerel.jreader.INTENT_EXTRA_PASSWORD", getPassword());
			getContext().sendBroadcast(intent, JRAccountManagerActivity.PERMISSION_VALIDATE_MANUAL_ACCOUNT); //broadcast the credentials for validation
			dismiss();
		}
	}
}
