/*
 * Keeps the app's reader accounts in a SQLite ACCOUNTS table and mirrors them in the static
 * accountsExist flag and accountsList, which only notifyListeners refreshes before it calls the
 * registered listeners. Every write to the table goes through that refresh, and lookups by email
 * read the cached list rather than the database, so init must run first. initializeAccounts drops
 * Google accounts that have left the device. It then renews each stale auth token, either by
 * posting email and password to a ClientLogin endpoint or by asking AccountManager for a "reader"
 * token. It renews the stale edit token with a GET that also records the X-Reader-User header, and
 * writes each renewed account back.
 */
package com.sollerel.jreader.sync.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AccountsException;
import android.accounts.AuthenticatorDescription;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.sollerel.jreader.JReaderService;
import com.sollerel.jreader.api.DBHelper;
import com.sollerel.jreader.api.GReaderHelper;
import com.sollerel.jreader.api.HTTPHelper;
import com.sollerel.jreader.api.Util;
import com.sollerel.jreader.exception.HandledIOException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * A single-element enum serves as the shared instance, and callers reach every method through
 * INSTANCE.
 */
public enum JRAccountHelper {
    INSTANCE;

    /**
     * Copy-on-write, so notifyListeners can iterate while a listener adds or removes itself from
     * inside onChange without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<AccountsListener> listenerList =
            new CopyOnWriteArrayList<AccountsListener>();
    
    /**
     * These values are stored in the "type" column and compared in initializeAccounts to pick how
     * the auth token is renewed; an account with any other type takes neither branch but is still
     * written back.
     */
    public static final int ACCOUNT_TYPE_MANUAL         = 9001;
    public static final int ACCOUNT_TYPE_GOOGLE_AUTH    = 9002;
    
    public static final String ACCOUNT_IS_VALID_EXTRA = "com.sollerel.jreader.ACCOUNT_IS_VALID";

    /**
     * Tokens older than these windows (3,600,000 ms and 900,000 ms) count as stale; an auth token
     * stamped at time T is renewed on the first initializeAccounts after T + 3,600,000.
     */
    public static final long AUTH_TOKEN_EXPIRE_TIME = 1000 * 60 * 60; // 60 minutes
    public static final long EDIT_TOKEN_EXPIRE_TIME = 1000 * 60 * 15; // 15 minutes

    /**
     * This is a static cache set only by notifyListeners; readAccountsFromDB and
     * initializeAccounts test this flag instead of querying, so it stays false until init or a
     * write has run.
     */
    public static boolean accountsExist = false;
    /**
     * Null until the first notifyListeners, then replaced by a fresh list on each refresh rather
     * than edited in place.
     */
    public static ArrayList<JRAccount> accountsList;

    /**
     * True when the table has at least one row; only _id is fetched because just the presence of a
     * first row matters.
     */
    private boolean accountsExist(Context context) {
        final SQLiteDatabase accountsDB = JRAccountOpenHelper.geAccountsDB(context);

        boolean result = false;
        final Cursor cursor = accountsDB.query("ACCOUNTS",
                Util.stringArray("_id"), null, null, null, null,
                null);

        result = Util.cursorMoveToFirst(cursor);
        Util.cursorClose(cursor);

        return result;
    }

    /**
     * Queries the table directly instead of the cached list, so it sees the row even before the
     * cache is refreshed.
     */
    public boolean accountExistsInDB(Context context, String emailAddress) {

        final SQLiteDatabase accountsDB = JRAccountOpenHelper.geAccountsDB(context);

        boolean result = false;
        final Cursor cursor = accountsDB.query("ACCOUNTS",
                Util.stringArray("_id"),
                "emailAddress=?",
                Util.stringArray(emailAddress), null, null, null);

        result = Util.cursorMoveToFirst(cursor);
        Util.cursorClose(cursor);

        return result;
    }

    /**
     * Listeners are notified even when no row matched; the result is true only when at least one
     * row was removed.
     */
    public boolean deleteAccountFromDB(Context context, long _id) {

        final SQLiteDatabase accountsDB = JRAccountOpenHelper.geAccountsDB(context);

        boolean result = false;
        final long count = accountsDB.delete(
                "ACCOUNTS",
                "_id=?", Util.stringArray(_id));

        notifyListeners(context);

        result = count > 0;
        return result;
    }

    /**
     * Copies every column except _id from the account and passes them to
     * DBHelper.insertOrUpdateSingleRow with "emailAddress =?" bound to the account's email as the
     * row selector; the returned id comes from that helper.
     */
    public long writeAccountToDB(Context context, JRAccount jrAccount) {

        long insertId = 0;
        final SQLiteDatabase accountsDB = JRAccountOpenHelper.geAccountsDB(context);
        final ContentValues values = new ContentValues();

        values.put("type", jrAccount.getAccountType());
        values.put("emailAddress", jrAccount.getEmail());
        values.put("x_reader_user", jrAccount.getxReaderUser());
        values.put("creationTime", jrAccount.getCreatedTime());
        values.put("passwordEncrypted", jrAccount.getPasswordEncrypted());
        values.put("authToken", jrAccount.getAuthToken());
        values.put("authTokenTime", jrAccount.getAuthTokenTime());
        values.put("editToken", jrAccount.getEditToken());
        values.put("editTokenTime", jrAccount.getEditTokenTime());

        insertId = DBHelper.INSTANCE.insertOrUpdateSingleRow(accountsDB, "ACCOUNTS",
                "emailAddress =?",
                Util.stringArray(jrAccount.getEmail()), values, true);

        notifyListeners(context);

        return insertId;
    }

    /**
     * Searches the cached accountsList, not the database, comparing emails case-insensitively, and
     * returns the first match or null.
     */
    public JRAccount getAccountFromDB(Context context, String emailAddress) {

        JRAccount jrAccount = null;

        for (JRAccount account : accountsList) {

            if (account.getEmail().equalsIgnoreCase(emailAddress)) {

                jrAccount = account;
                break;
            }
        }

        return jrAccount;
    }
    
    /**
     * Returns null, not an empty list, while the cache has never been loaded; otherwise it returns
     * one email per cached account, in cache order.
     */
    public ArrayList<String> readAccountEmailsFromDB(Context context) {
    	
    	ArrayList<String> accountEmails = null;
    	
    	if (accountsList != null) {
    		accountEmails = new ArrayList<String>();

            for (JRAccount account: accountsList) {
                accountEmails.add(account.getEmail());
            }
    	}
    	
    	return accountEmails;
    }

    /**
     * Relies on the accountsExist flag rather than its own query, which is why notifyListeners
     * sets the flag before calling this.
     */
    public ArrayList<JRAccount> readAccountsFromDB(Context context) {

        // Stays empty when no accounts exist.
        ArrayList<JRAccount> accounts = new ArrayList<JRAccount>();

        if (accountsExist) {
            final Cursor cursor = JRAccountOpenHelper.geAccountsDB(context).query(
                    "ACCOUNTS", null, null, null, null, null,
                    null);

            // An empty cursor skips the loop, and the cursor is still closed below.
            if (Util.cursorMoveToFirst(cursor)) {

                // Column indexes are looked up once, and every row reuses them.
                final int IDX_ID = cursor.getColumnIndex("_id");

                final int IDX_EMAILADDRESS = cursor.getColumnIndex("emailAddress");

                final int IDX_TYPE = cursor.getColumnIndex("type");

                final int IDX_CREATION_TIME = cursor.getColumnIndex("creationTime");

                final int IDX_PASS_ENC = cursor.getColumnIndex("passwordEncrypted");

                final int IDX_AUTH_TOK = cursor.getColumnIndex("authToken");

                final int IDX_AUTH_TOK_TIME = cursor.getColumnIndex("authTokenTime");

                final int IDX_EDIT_TOK = cursor.getColumnIndex("editToken");

                final int IDX_EDIT_TOK_TIME = cursor.getColumnIndex("editTokenTime");
                
                final int IDX_X_READER_USER = cursor.getColumnIndex("x_reader_user");

                // A do-while, because cursorMoveToFirst has already placed the cursor on the first
                // row.
                do {
                    JRAccount jrAccount = new JRAccount(cursor.getString(IDX_EMAILADDRESS), cursor
                            .getInt(IDX_TYPE));

                    jrAccount.setAccountID(cursor.getLong(IDX_ID));
                    jrAccount.setCreatedTime(cursor.getLong(IDX_CREATION_TIME));
                    jrAccount.setPasswordEncrypted(cursor.getBlob(IDX_PASS_ENC));
                    jrAccount.setAuthToken(cursor.getString(IDX_AUTH_TOK));
                    jrAccount.setAuthTokenTime(cursor.getLong(IDX_AUTH_TOK_TIME));
                    jrAccount.setEditToken(cursor.getString(IDX_EDIT_TOK));
                    jrAccount.setEditTokenTime(cursor.getLong(IDX_EDIT_TOK_TIME));
                    jrAccount.setxReaderUser(cursor.getString(IDX_X_READER_USER));

                    accounts.add(jrAccount);

                } while (cursor.moveToNext());
            }

            Util.cursorClose(cursor);
        }

        return accounts;
    }

    /**
     * True when any installed authenticator reports the type "com.google", compared ignoring case;
     * an empty array gives false.
     */
    public boolean googleAuthenticatorIsAvailable(Context context) {
        
        final AccountManager accManager = AccountManager.get(context);
        final AuthenticatorDescription[] authDescArr = accManager.getAuthenticatorTypes();
        
        boolean found = false;
        
        for (int i = 0; i < authDescArr.length; i++) {
            if (authDescArr[i].type.equalsIgnoreCase("com.google")) {
                found = true;
                break;
            }
        }
        
        return found;
    }

    public void initializeAccounts(Context context, boolean forceInvalidate) throws IOException,
            AccountsException, HandledIOException {

        /*
         * Only initialize if the network is available and accounts exist.
         */
        if (JReaderService.isNetAvailable && accountsExist) {

            // Device account names go into a set so each stored Google account is checked in
            // constant time.
            final AccountManager accountManager = AccountManager.get(context);
            final Account[] accounts = accountManager.getAccountsByType("com.google");
            final HashSet<String> existingAccounts = new HashSet<String>();
            
            for (Account account : accounts) {
                existingAccounts.add(account.name);
            }

            /*
             * Remove Google accounts that are no longer present on the device
             */
            for (JRAccount jrAccount : accountsList) {
                // Manual accounts are never removed here, because only the device's Google
                // accounts are compared.
                if (jrAccount.getAccountType() == ACCOUNT_TYPE_GOOGLE_AUTH) {
                    if (!existingAccounts.contains(jrAccount.getEmail())) {
                        // This deletion calls notifyListeners, which replaces accountsList. This
                        // for-each keeps iterating the list it started with, and the loop below
                        // reads the refreshed one.
                        deleteAccountFromDB(context, jrAccount.getAccountID());
                    }
                }
            }
            
            
            // Auth tokens are renewed before edit tokens in each pass, because the edit token
            // request sends the auth token.
            for (JRAccount jrAccount : accountsList) {

                // Renewal is needed when the token is missing, never stamped, forced, or past its
                // window. For example, a stamp of 1,000,000 plus 3,600,000 gives 4,600,000, so the
                // token is renewed at any time after 4,600,000.
                if (jrAccount.getAuthToken() == null || jrAccount.getAuthTokenTime() == 0
                        || forceInvalidate
                        || jrAccount.getAuthTokenTime() + AUTH_TOKEN_EXPIRE_TIME < System
                                .currentTimeMillis()) {

                    if (jrAccount.getAccountType() == JRAccountHelper.ACCOUNT_TYPE_MANUAL) {
                        invalidateAuthTokenForManualAccount(context, jrAccount);
                    }
                    else if (jrAccount.getAccountType() == JRAccountHelper.ACCOUNT_TYPE_GOOGLE_AUTH) {
                        invalidateAuthTokenForAccManagerAccount(context, jrAccount,
                                forceInvalidate);
                    }

                    // The account is rewritten even when renewal failed, and each write refreshes
                    // accountsList and notifies listeners again.
                    INSTANCE.writeAccountToDB(context, jrAccount);
                }

                if (jrAccount.getEditToken() == null 
                        || jrAccount.getEditTokenTime() == 0
                        || forceInvalidate
                        || jrAccount.getEditTokenTime() + EDIT_TOKEN_EXPIRE_TIME < System.currentTimeMillis()) {
                    
                    try {
                        invalidateEditToken(context, jrAccount);
                        INSTANCE.writeAccountToDB(context, jrAccount);
                    }
                    
                    /* 
                     * On an HTTP error, retry once with forced invalidation.
                     */
                    catch (HttpResponseException e) {
                        if (!forceInvalidate) {
                            // The retry re-runs the whole pass with renewal forced for every
                            // account; because that call has forceInvalidate true, a second HTTP
                            // error is rethrown instead of recursing again. After the retry
                            // returns, this loop goes on with the remaining accounts.
                            initializeAccounts(context, true);
                        }
                        else {
                            throw e;
                        }
                    }
                }
            }
            
            // Runs even when nothing was renewed, so listeners always get one final refresh per
            // initialization.
            notifyListeners(context);
        }
    }
    
    /**
     * Returns true only when the response body is exactly 24 characters; any other body leaves the
     * previous edit token in place.
     */
    private boolean invalidateEditToken(Context context, JRAccount jrAccount) 
            throws IOException, AccountsException, HandledIOException {
        
        // The auth token is sent with the request, so a null token is rejected before any network
        // call: the account gets no edit token and the other accounts go on.
        if (jrAccount.getAuthToken() == null) {
            return false;
        }
        
        boolean result              = false;
        
        final HttpGet httpGet       = HTTPHelper.INSTANCE.getDefaultHTTPGet(
                                          GReaderHelper.URL_SERVER + "/reader/api/0/token", 
                                          null, jrAccount.getAuthToken());
        final HttpResponse httpResp = HTTPHelper.INSTANCE.executeGet(httpGet);
        
        // The X-Reader-User value is stored whenever the header is present, even if the token body
        // is then rejected.
        final Header xReaderUser = httpResp.getFirstHeader("X-Reader-User");
        
        if (xReaderUser != null) {
            jrAccount.setxReaderUser(xReaderUser.getValue());
        }
        
        final Reader reader     = HTTPHelper.INSTANCE.executeGetReader(httpResp);
        final String editToken  = Util.readerToString(reader);

        if (editToken != null && editToken.length() == 24) {
            jrAccount.setEditToken(editToken);
            result = true;
        }

        return result;
    }

    /**
     * Works only on the device account whose name equals the stored email exactly; with no match
     * it returns false and changes nothing.
     */
    private boolean invalidateAuthTokenForAccManagerAccount(Context context, JRAccount jrAccount,
            boolean forceInvalidate) throws AccountsException, IOException {

        boolean result = false;
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType("com.google");

        for (int i = 0; i < accounts.length; i++) {
            if (!accounts[i].name.equals(jrAccount.getEmail())) {
                continue;
            }

            final Account account = accounts[i];
            final AccountManagerFuture<Bundle> amFuture = accountManager.getAuthToken(account,
                    "reader",
                    null,
                    null,
                    null,
                    null);

            // getResult blocks until AccountManager answers, so this path must not run on the main
            // thread.
            Bundle bundle = amFuture.getResult();

            // AccountManager may hand back a cached token, so a forced renewal invalidates that
            // token and asks again to get a new one.
            if (forceInvalidate) {
                accountManager.invalidateAuthToken("com.google", bundle
                        .getString(AccountManager.KEY_AUTHTOKEN));

                bundle = accountManager.getAuthToken(account,
                        "reader",
                        null,
                        null,
                        null,
                        null).getResult();
            }

            final String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);

            // No token but an intent means the user must grant access. The permission screen is
            // started and the exception stops initializeAccounts for every account.
            if (authToken == null && bundle.containsKey(AccountManager.KEY_INTENT)) {
                final Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
                // the sync and the tasks pass the application context, which has no task of its own
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);

                throw new AccountsException("User permission requested for getting authToken");
            }

            // A null token is stored as is when the bundle carries neither a token nor an intent.
            jrAccount.setAuthToken(bundle.getString(AccountManager.KEY_AUTHTOKEN));

            result = true;

            notifyListeners(context);

            break;
        }

        return result;
    }

    /**
     * Returns true only when the response has a non-empty "Auth=" line; otherwise the account's
     * existing auth token is left unchanged.
     */
    public boolean invalidateAuthTokenForManualAccount(Context context,
                                                       JRAccount jrAccount)
                                                               throws IOException,
                                                               HandledIOException {

        boolean result = false;
        final List<NameValuePair>   httpPostParams = 
        		            HTTPHelper.INSTANCE.getDefaultHTTPPostParams(null);
        
        httpPostParams.add(new BasicNameValuePair("accountType", "GOOGLE"));
        httpPostParams.add(new BasicNameValuePair("Email", jrAccount.getEmail()));
        httpPostParams.add(new BasicNameValuePair("Passwd", jrAccount.getPassword()));
        httpPostParams.add(new BasicNameValuePair("service", "reader"));
        httpPostParams.add(new BasicNameValuePair("source", "JReader"));
        
        final HttpPost httpPost         = HTTPHelper.INSTANCE
        		                            .getDefaultHTTPPost(
        		                                    GReaderHelper.URL_SERVER + "/accounts/ClientLogin",
        		                                    httpPostParams, null);
        
        final BufferedReader reader = (BufferedReader) 
        		                          HTTPHelper.INSTANCE.executePostReader(httpPost);
        
        String line = null;
        String authToken = null;

        try {
            while ((line = reader.readLine()) != null) {

                // indexOf equal to 0 means the line starts with "Auth="; if several lines do, the
                // last one wins.
                if (line.indexOf("Auth=") == 0) {
                    authToken = line.substring("Auth=".length());
                }
            }
        } finally {
            // Closed in finally, so the stream is released even if readLine throws.
            reader.close();
        }

        if (authToken != null && authToken.length() != 0) {
            result = true;
            jrAccount.setAuthToken(authToken);
        }

        return result;
    }

    /**
     * The contains check uses equals, so adding the same listener twice keeps a single entry.
     */
    public void addOnAccountsChangeListener(AccountsListener listener) {

        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public void removeOnAccountsChangeListener(AccountsListener listener) {

        listenerList.remove(listener);
    }

    private void notifyListeners(Context context) {
        // Order matters: readAccountsFromDB returns an empty list unless accountsExist is already true, so
        // the existence check must run first or a newly added first account would not load.
        accountsExist = accountsExist(context);
        accountsList = readAccountsFromDB(context);
        
        for (AccountsListener listener : listenerList) {
            
            // Null entries in the list are skipped rather than called.
            if (listener != null) {
                listener.onChange(accountsExist, accountsList);
            }
        }
    }
    
    /**
     * Must run before getAccountFromDB, readAccountEmailsFromDB, readAccountsFromDB or
     * initializeAccounts can return accounts, since they all depend on the cache this fills.
     */
    public void init(Context context) {
        this.notifyListeners(context);
    }
}
