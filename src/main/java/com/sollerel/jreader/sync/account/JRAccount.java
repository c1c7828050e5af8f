/*
 * Holds one account's email, type, database ID, creation time, and the tokens and password used to
 * sign in. The plain and encrypted passwords are kept in step: setting either one derives the
 * other through DesEncrypter, so either form can be supplied and both can be read back. The token
 * setters stamp the current time, while the separate time setters store a given time.
 */
package com.sollerel.jreader.sync.account;

import com.sollerel.jreader.api.DesEncrypter;

public class JRAccount
{
	private final transient String email;
	private final transient int accountType;
	private long createdTime;
	private long accountID;
	private String authToken;
	private long authTokenTime;
	private transient String xReaderUser;
	private String editToken;
	private long editTokenTime;
	private String password;
	private byte[] passwordEncrypted;
	
	public JRAccount(String emailAddress, int accountType)
	{
		// Only the two helper constants are accepted; any other value throws before any field is
		// set.
		if(accountType != JRAccountHelper.ACCOUNT_TYPE_MANUAL && accountType != JRAccountHelper.ACCOUNT_TYPE_GOOGLE_AUTH)
		{
			throw new IllegalArgumentException("The account type must be either ACCOUNT_TYPE_MANUAL or ACCOUNT_TYPE_GOOGLE_AUTH!");
		}
		this.accountType = accountType;
		this.email = emailAddress;
		// Defaults to the construction time; setCreatedTime replaces it.
		this.createdTime = System.currentTimeMillis();
	}
	
	protected void setAccountID(long accountID)
	{
		this.accountID = accountID;
	}
	
	protected long getAccountID()
	{
		return accountID;
	}
	
	protected int getAccountType()
	{
		return accountType;
	}
	
	protected void setCreatedTime(long createdTime)
	{
		this.createdTime = createdTime;
	}
	
	protected long getCreatedTime()
	{
		return createdTime;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	protected void setPassword(String password)
	{
		// A null or empty password is ignored, leaving both password fields unchanged.
		if(password != null && password.length() > 0)
		{
			this.password = password;
			this.passwordEncrypted = DesEncrypter.INSTANCE.encrypt(password);
		}
	}
	
	protected String getPassword()
	{
		return password;
	}
	
	protected void setPasswordEncrypted(byte[] passwordEncrypted)
	{
		if(passwordEncrypted != null && passwordEncrypted.length > 0)
		{
			this.passwordEncrypted = passwordEncrypted;
			this.password = DesEncrypter.INSTANCE.decrypt(passwordEncrypted);
		}
	}
	
	protected byte[] getPasswordEncrypted()
	{
		return passwordEncrypted;
	}
	
	protected void setAuthToken(String authToken)
	{
		this.authToken = authToken;
		// Setting the token also resets its timestamp to now; call setAuthTokenTime afterwards to
		// keep a different time.
		setAuthTokenTime(System.currentTimeMillis());
	}
	
	public String getAuthToken()
	{
		return authToken;
	}
	
	protected void setAuthTokenTime(long authTokenTime)
	{
		this.authTokenTime = authTokenTime;
	}
	
	protected long getAuthTokenTime()
	{
		return authTokenTime;
	}
	
	protected void setEditToken(String editToken)
	{
		this.editToken = editToken;
		setEditTokenTime(System.currentTimeMillis());
	}
	
	public String getEditToken()
	{
		return editToken;
	}
	
	protected void setEditTokenTime(long editTokenTime)
	{
		this.editTokenTime = editTokenTime;
	}
	
	protected long getEditTokenTime()
	{
		return editTokenTime;
	}
	
	protected void setxReaderUser(String xReaderUser)
	{
		this.xReaderUser = xReaderUser;
	}
	
	public String getxReaderUser()
	{
		return xReaderUser;
	}
	
	public String getUserName()
	{
		return getEmail().substring(0, getEmail().indexOf('@'));
	}
}
