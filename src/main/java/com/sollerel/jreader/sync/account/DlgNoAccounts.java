/*
 * Alert dialog that says no account exists and offers to add one. It is its own button listener,
 * and only the positive button does anything, by starting the account manager activity.
 */
package com.sollerel.jreader.sync.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.sollerel.jreader.R;

/**
 * Tells the user that there is no account and asks whether to add one; yes opens the account
 * manager.
 */
public class DlgNoAccounts extends AlertDialog implements DialogInterface.OnClickListener
{
	public DlgNoAccounts(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTitle(getContext().getString(R.string.dlg_no_accounts_title));
		setMessage(getContext().getString(R.string.dlg_no_accounts_message));
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.no), this);
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.dlg_no_accounts_button_add_text), this);
		
		// Title, message and buttons are set before super.onCreate, which builds the dialog's
		// content from them.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			final Intent intent = new Intent(getContext(), JRAccountManagerActivity.class);
			// CLEAR_TOP closes any activities above an account manager already in the task instead
			// of stacking them under a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			getContext().startActivity(intent);
		}
	}
}
