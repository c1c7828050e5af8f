/*
 * Callback that receives the current account list and whether the accounts are valid.
 */
package com.sollerel.jreader.sync.account;

import java.util.ArrayList;

public interface AccountsListener
{
	public abstract void onChange(final boolean validAccounts, final ArrayList<JRAccount> accountsList);
}
