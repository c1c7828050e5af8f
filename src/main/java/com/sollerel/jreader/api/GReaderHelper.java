/*
 * Wraps the Reader-style HTTP API of one server for the app's sync and feed-management code. It
 * builds endpoint URLs, converts item ids between their long and tag-string forms, and sends edit
 * requests for read and starred state, subscriptions and categories. Each request is assembled as
 * a list of name/value pairs from HTTPHelper defaults; edit calls start from the account's edit
 * token and all calls carry its auth token. The account-level methods share one pattern:
 * initialize accounts, load the JRAccount from the database, send one request, and on a caught
 * exception call themselves once more with retry set to true. The item-state methods instead let
 * IOException and HandledIOException reach the caller.
 */
package com.sollerel.jreader.api;

import android.accounts.AccountsException;
import android.content.Context;
import android.util.Log;

import com.sollerel.jreader.exception.HandledException;
import com.sollerel.jreader.exception.HandledIOException;
import com.sollerel.jreader.feedmanager.FeedBundle;
import com.sollerel.jreader.jsonmap.Category;
import com.sollerel.jreader.jsonmap.SubscriptionsList;
import com.sollerel.jreader.sync.account.JRAccount;
import com.sollerel.jreader.sync.account.JRAccountHelper;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Single-constant enum used as a process-wide singleton. It holds no mutable state, so each method
 * works only from its arguments and the accounts it loads.
 */
public enum GReaderHelper {

	INSTANCE;
	
	private static final String TAG = "GReaderHelper";

	// Reader and ClientLogin server, and the forms server; the system property jreader.server
	// points both at another host, e.g. http://127.0.0.2:8080
	public static final String URL_SERVER = System.getProperty("jreader.server", "https://www.google.com");
	/**
	 * Reads the same jreader.server property as URL_SERVER, so setting that property points both
	 * constants at one host; only the defaults differ.
	 */
	public static final String URL_FORMS_SERVER = System.getProperty("jreader.server", "https://docs.google.com");
	
	// edit token
	public static final String URL_API_EDIT_TOKEN = URL_SERVER + "/reader/api/0/token";
	// rename tag (rename category)
	public static final String URL_API_RENAME_TAG = URL_SERVER + "/reader/api/0/rename-tag";
	// disable tag (delete category)
	public static final String URL_API_DISABLE_TAG = URL_SERVER + "/reader/api/0/disable-tag";
	// subscription edit (unsubscribe, change categories)
	public static final String URL_API_SUBSCRIPTION_EDIT = URL_SERVER + "/reader/api/0/subscription/edit"; 
	// client login
	public static final String URL_API_CLIENT_LOGIN = URL_SERVER + "/accounts/ClientLogin"; 
	// StreamContents
	public static final String URL_API_STREAM_CONTENTS = URL_SERVER + "/reader/api/0/stream/contents";
	// unread count
	public static final String URL_API_UNREAD_COUNT = URL_SERVER + "/reader/api/0/unread-count";
	// stream item ids
	public static final String URL_API_STREAM_ITEM_IDS = URL_SERVER + "/reader/api/0/stream/items/ids";
	// stream item contents
	public static final String URL_API_STREAM_ITEM_CONTENTS = URL_SERVER + "/reader/api/0/stream/items/contents";
	// add or remove read, starred tags etc
	public static final String URL_API_EDIT_TAG = URL_SERVER + "/reader/api/0/edit-tag";
	// subscription exists
	public static final String URL_API_SUBSCRIPTION_EXISTS = URL_SERVER + "/reader/api/0/subscribed";
	// add feed
	public static final String URL_API_SUBSCRIPTION_ADD = URL_SERVER + "/reader/api/0/subscription/quickadd";
	// subscription list
	public static final String URL_API_SUBSCRIPTION_LIST = URL_SERVER + "/reader/api/0/subscription/list";
	// bundles list
	public static final String URL_API_BUNDLES = URL_SERVER + "/reader/api/0/bundles";
	// search directory
	public static final String URL_API_DIRECTORY_SEARCH = URL_SERVER + "/reader/directory/search";
	
	/**
	 * Takes the text after the last '/', parses it as base-16 and keeps the low 64 bits, so ids
	 * with the top bit set come back negative: ".../item/ffffffffffffffff" gives -1 and
	 * ".../item/00000000000000ff" gives 255. A string with no '/' is parsed whole, because
	 * lastIndexOf returns -1 and the substring then starts at 0. A non-hex suffix throws
	 * NumberFormatException.
	 */
	public static final long itemIDStringToSignedLong(String feedItem_id) {
		return new BigInteger(feedItem_id.substring(
				feedItem_id.lastIndexOf('/')+1), 16).longValue();
	}
	
	/**
	 * Inverse of itemIDStringToSignedLong. toHexString prints the two's-complement bits unsigned
	 * and without leading zeros, and "%16s" pads on the left with spaces that are then turned into
	 * zeros, so 255 becomes "00000000000000ff" and -1 becomes "ffffffffffffffff". A null value
	 * throws NullPointerException on unboxing.
	 */
	public static final String itemIDSignedLongToString(Long value) {
		return "tag:google.com,2005:reader/item/" +
				String.format("%16s",Long.toHexString(value.longValue())).replace(' ', '0');
	}
	
	/**
	 * Converts each id in iteration order with itemIDSignedLongToString; an empty input gives an
	 * empty LinkedList.
	 */
	public AbstractList<String> itemIDsListToStringList(AbstractList<Long> itemIDs) {
		LinkedList<String> stringIDsList = new LinkedList<String>();
		for (Long itemID : itemIDs) {
			stringIDsList.add(itemIDSignedLongToString(itemID));
		}
		return stringIDsList;
	}
    
	/**
	 * Adds the account's read-state tag ("a") to every given item. The shared fields are built
	 * once, buildHttpParamsList spreads the ids over "i" parameters with a limit of 50, and one
	 * POST to edit-tag is sent per returned list. Posts go out in order, so an exception stops the
	 * loop and leaves earlier posts already sent; nothing here catches it.
	 */
	public void markItemsReadOnGR(AbstractList<Long> itemIDsToMarkReadRemotely, JRAccount jrAccount) throws IOException, HandledIOException {
    	
    	List<NameValuePair> httpPostParams = HTTPHelper.INSTANCE.getDefaultHTTPPostParams(jrAccount.getEditToken());
		httpPostParams.add(new BasicNameValuePair("a", GReaderHelper.INSTANCE.getStateReadTag(jrAccount)));
		httpPostParams.add(new BasicNameValuePair("async", "true"));
		httpPostParams.add(new BasicNameValuePair("pos", "0"));
		
		List<List<NameValuePair>> httpParamsList;
		
		httpParamsList = HTTPHelper.INSTANCE.buildHttpParamsList(httpPostParams, "i", itemIDsToMarkReadRemotely, 50);
		
		for (List<NameValuePair> httpParam : httpParamsList) {
			
			HttpPost httpPost = HTTPHelper.INSTANCE.getDefaultHTTPPost(GReaderHelper.URL_API_EDIT_TAG,
					httpParam, jrAccount.getAuthToken());
			
			// The body is not examined, so a batch counts as done as soon as this call returns
			// without throwing.
			HTTPHelper.INSTANCE.executePostConsumeContent(httpPost);			
		}
	}
    
    /**
     * Same flow as markItemsReadOnGR, except that "r" removes the starred-state tag instead of
     * adding a tag.
     */
    public void unstarItemsOnGR(List<Long> unstarredItemsToUpload, JRAccount jrAccount) throws IOException, HandledIOException {
    	
    	List<NameValuePair> httpPostParams = HTTPHelper.INSTANCE.getDefaultHTTPPostParams(jrAccount.getEditToken());
		httpPostParams.add(new BasicNameValuePair("r", GReaderHelper.INSTANCE.getStateStarredTag(jrAccount)));
		httpPostParams.add(new BasicNameValuePair("async", "true"));
		httpPostParams.add(new BasicNameValuePair("pos", "0"));
		
		List<List<NameValuePair>> httpParamsList;
		
		httpParamsList = HTTPHelper.INSTANCE.buildHttpParamsList(httpPostParams, "i", unstarredItemsToUpload, 50);
		
		for (List<NameValuePair> httpParam : httpParamsList) {
			
			HttpPost httpPost = HTTPHelper.INSTANCE.getDefaultHTTPPost(GReaderHelper.URL_API_EDIT_TAG,
					httpParam, jrAccount.getAuthToken());
			
			HTTPHelper.INSTANCE.executePostConsumeContent(httpPost);			
		}
	}
    
    /**
     * Mirror of unstarItemsOnGR that uses "a" to add the starred-state tag to each item.
     */
    public void starItemsOnGR(List<Long> starredItemsToUpload, JRAccount jrAccount) throws IOException, HandledIOException {
    	
    	List<NameValuePair> httpPostParams = HTTPHelper.INSTANCE.getDefaultHTTPPostParams(jrAccount.getEditToken());
		httpPostParams.add(new BasicNameValuePair("a", GReaderHelper.INSTANCE.getStateStarredTag(jrAccount)));
		httpPostParams.add(new BasicNameValuePair("async", "true"));
		httpPostParams.add(new BasicNameValuePair("pos", "0"));
		
		List<List<NameValuePair>> httpParamsList;
		
		httpParamsList = HTTPHelper.INSTANCE.buildHttpParamsList(httpPostParams, "i", starredItemsToUpload, 50);
		
		for (List<NameValuePair> httpParam : httpParamsList) {
			
			HttpPost httpPost = HTTPHelper.INSTANCE.getDefaultHTTPPost(GReaderHelper.URL_API_EDIT_TAG,
					httpParam, jrAccount.getAuthToken());
			
			HTTPHelper.INSTANCE.executePostConsumeContent(httpPost);			
		}    	
    }
    
	/**
	 * The four state tags below differ only in their last segment, and each embeds the account's
	 * getxReaderUser value, so they depend on that value being loaded on the account.
	 */
	public String getStateReadingListTag(JRAccount jrAccount) {
		return "user/" + jrAccount.getxReaderUser() + "/state/com.google/reading-list";
	}
	
	public String getStateFreshTag(JRAccount jrAccount) {
		return "user/" + jrAccount.getxReaderUser() + "/state/com.google/fresh";
	}

	public String getStateReadTag(JRAccount jrAccount) {
		return "user/" + jrAccount.getxReaderUser() + "/state/com.google/read";
	}
	
	public String getStateStarredTag(JRAccount jrAccount) {
		return "user/" + jrAccount.getxReaderUser() + "/state/com.google/starred";
	}
	
	/**
	 * Sends an "unsubscribe" subscription edit for subscription.id. The first call passes false to
	 * initializeAccounts. If a HandledException, IOException or AccountsException is caught, the
	 * method recurses once with retry set to true, which passes true instead, and a second failure
	 * returns false. A missing account returns false at once without a retry.
	 */
	public boolean unsubscribeFeed(Context context, SubscriptionsList.Subscription subscription, boolean retry) {

		try {
			if (retry) {
				JRAccountHelper.INSTANCE.initializeAccounts(context, true);
			} else {
				JRAccountHelper.INSTANCE.initializeAccounts(context, false);
			}
		
			// Accounts are looked up by the subscription's accountID here, while addSubscription,
			// getBundlesJSON and the search look them up by email address.
			JRAccount jrAccount = JRAccountHelper.INSTANCE.getAccountFromDB(context, subscription.accountID);
			if (jrAccount == null) {
				return false;
			}
			
			// Obtain an edit token.
    		List<NameValuePair> httpPostParams = HTTPHelper.INSTANCE.getDefaultHTTPPostParams(jrAccount.getEditToken());
    		// Set parameters for unsubscribing.
    		httpPostParams.add(new BasicNameValuePair("s", subscription.id));
    		// "ac" selects the action on the subscription/edit endpoint; the same endpoint serves
    		// the edit and subscribe actions below.
    		httpPostParams.add(new BasicNameValuePair("ac", "unsubscribe"));
    		
    		HttpPost httpPost = HTTPHelper.INSTANCE.getDefaultHTTPPost(GReaderHelper.URL_API_SUBSCRIPTION_EDIT,
    				httpPostParams, jrAccount.getAuthToken());
    		    		
    		// The response body is not read here, so true only means the post returned without
    		// throwing.
    		HTTPHelper.INSTANCE.executePostConsumeContent(httpPost);
    		
    		return true;
    		
		} catch (HandledException e) {
			Log.w(TAG, "HandledException in unsubscribeFeed");
		} catch (IOException e) {
			AcraHelper.INSTANCE.silentReport(e);
		} catch (AccountsException e) {
			AcraHelper.INSTANCE.silentReport(e);
		}
		
		// Reached only after a caught exception, since every successful path returns inside the
		// try.
		if (!retry) {
			return unsubscribeFeed(context, subscription, true);			
		} else {
			return false;			
		}		
	}

	/**
	 * Adds and removes category ids on one subscription in a single "edit" request. The account's
	 * unlabeled-category id is dropped from both copies first, and if nothing remains the method
	 * returns false without touching the network. The retry passes the original lists, so the
	 * filtering runs again on the second call.
	 */
	public boolean changeFeedLabels(Context context, SubscriptionsList.Subscription subscription,
			List<String> categoriesToAdd, List<String> categoriesToRemove, boolean retry) {

		String unLabeledCatID = DBHelper.INSTANCE.getUserUnlabeledCategoryID(subscription.accountID);
		
		// Copies leave the caller's lists unchanged; remove(Object) drops only the first matching
		// entry.
		List<String> addList = new ArrayList<String>(categoriesToAdd);
		addList.remove(unLabeledCatID);
		List<String> removeList = new ArrayList<String>(categoriesToRemove);
		removeList.remove(unLabeledCatID);
		
		if (addList.isEmpty() && removeList.isEmpty()) {
			return false;
		}
		
		try {
			if (retry) {
				JRAccountHelper.INSTANCE.initializeAccounts(context, true);
			} else {
				JRAccountHelper.INSTANCE.initializeAccounts(context, false);
			}
		
			JRAccount jrAccount = JRAccountHelper.INSTANCE.getAccountFromDB(context, subscription.accountID);
			if (jrAccount == null) {
				return false;
			}
			
			// Obtain an edit token.
    		List<NameValuePair> httpPostParams = HTTPHelper.INSTANCE.getDefaultHTTPPostParams(jrAccount.getEditToken());
    		// Set parameters
    		httpPostParams.add(new BasicNameValuePair("s", subscription.id));
    		httpPostParams.add(new BasicNameValuePair("ac", "edit"));
    		
    		// Each category becomes its own repeated "a" or "r" pair, so one post carries any
    		// number of additions and removals.
    		for (String categoryID : addList) {
    			httpPostParams.add(new BasicNameValuePair("a", categoryID));    			
    		}
    		
    		for (String categoryID : removeList) {
    			httpPostParams.add(new BasicNameValuePair("r", categoryID));    			
    		}
    		
    		HttpPost httpPost = HTTPHelper.INSTANCE.getDefaultHTTPPost(GReaderHelper.URL_API_SUBSCRIPTION_EDIT,
    				httpPostParams, jrAccount.getAuthToken());
    		    		
    		HTTPHelper.INSTANCE.executePostConsumeContent(httpPost);
    		
    		return true;
    		
		} catch (HandledException e) {
			Log.w(TAG, "HandledException in changeFeedLabels");
		} catch (IOException e) {
			AcraHelper.INSTANCE.silentReport(e);
		} catch (AccountsException e) {
			AcraHelper.INSTANCE.silentReport(e);
		}
		
		if (!retry) {
			return changeFeedLabels(context, subscription, categoriesToAdd, categoriesToRemove, true);			
		} else {
			return false;			
		}		
	}

	/**
	 * Renames the subscription itself through an "edit" action with a "t" title field. Failure
	 * handling and the single retry follow unsubscribeFeed.
	 */
	public boolean changeFeedTitle(Context context, SubscriptionsList.Subscription subscription,
			String newTitle, boolean retry) {

		try {
			if (retry) {
				JRAccountHelper.INSTANCE.initializeAccounts(context, true);
			} else {
				JRAccountHelper.INSTANCE.initializeAccounts(context, false);
			}
		
			JRAccount jrAccount = JRAccountHelper.INSTANCE.getAccountFromDB(context, subscription.accountID);
			if (jrAccount == null) {
				return false;
			}
			
			// Obtain an edit token.
    		List<NameValuePair> httpPostParams = HTTPHelper.INSTANCE.getDefaultHTTPPostParams(jrAccount.getEditToken());
    		// Set parameters
    		httpPostParams.add(new BasicNameValuePair("s", subscription.id));
    		httpPostParams.add(new BasicNameValuePair("ac", "edit"));
    		httpPostParams.add(new BasicNameValuePair("t", newTitle));
    		
    		HttpPost httpPost = HTTPHelper.INSTANCE.getDefaultHTTPPost(GReaderHelper.URL_API_SUBSCRIPTION_EDIT,
    				httpPostParams, jrAccount.getAuthToken());
    		    		
    		HTTPHelper.INSTANCE.executePostConsumeContent(httpPost);
    		
    		return true;
    		
		} catch (HandledException e) {
			Log.w(TAG, "HandledException in changeFeedTitle");
		} catch (IOException e) {
			AcraHelper.INSTANCE.silentReport(e);
		} catch (AccountsException e) {
			AcraHelper.INSTANCE.silentReport(e);
		}
		
		if (!retry) {
			return changeFeedTitle(context, subscription, newTitle, true);			
		} else {
			return false;			
		}		
	}
	
	/**
	 * Puts the subscription into a category named by its title rather than by an id, so the
	 * request itself names the label.
	 */
	public boolean addFeedNewCategory(Context context, SubscriptionsList.Subscription subscription,
			String categoryTitle, boolean retry) {
		
		try {
			if (retry) {
				JRAccountHelper.INSTANCE.initializeAccounts(context, true);
			} else {
				JRAccountHelper.INSTANCE.initializeAccounts(context, false);
			}
		
			JRAccount jrAccount = JRAccountHelper.INSTANCE.getAccountFromDB(context, subscription.accountID);
			if (jrAccount == null) {
				return false;
			}
			
			// Obtain an edit token.
    		List<NameValuePair> httpPostParams = HTTPHelper.INSTANCE.getDefaultHTTPPostParams(jrAccount.getEditToken());
    		// Set parameters
    		httpPostParams.add(new BasicNameValuePair("s", subscription.id));
    		httpPostParams.add(new BasicNameValuePair("ac", "edit"));
    		// The label path uses "-" where changeCategoryLabel and addBundleSubscription use the
    		// account's getxReaderUser value.
    		httpPostParams.add(new BasicNameValuePair("a", "user/-/label/" + categoryTitle));
    		
    		HttpPost httpPost = HTTPHelper.INSTANCE.getDefaultHTTPPost(GReaderHelper.URL_API_SUBSCRIPTION_EDIT,
    				httpPostParams, jrAccount.getAuthToken());
    		    		
    		HTTPHelper.INSTANCE.executePostConsumeContent(httpPost);
    		
    		return true;
    		
		} catch (HandledException e) {
			Log.w(TAG, "HandledException in addFeedNewCategory");
		} catch (IOException e) {
			AcraHelper.INSTANCE.silentReport(e);
		} catch (AccountsException e) {
			AcraHelper.INSTANCE.silentReport(e);
		}
		
		if (!retry) {
			return addFeedNewCategory(context, subscription, categoryTitle, true);			
		} else {
			return false;			
		}
	}
	
	/**
	 * Renames a category through rename-tag: "s" carries the current category id and "dest" a full
	 * label path built from the account's user value and newLabel. Failure handling and the single
	 * retry follow unsubscribeFeed.
	 */
	public boolean changeCategoryLabel(Context context, Category category,
			String newLabel, boolean retry) {

		try {
			if (retry) {
				JRAccountHelper.INSTANCE.initializeAccounts(context, true);
			} else {
				JRAccountHelper.INSTANCE.initializeAccounts(context, false);
			}
		
			JRAccount jrAccount = JRAccountHelper.INSTANCE.getAccountFromDB(context, category.accountID);
			if (jrAccount == null) {
				return false;
			}
			
			// Obtain an edit token.
    		List<NameValuePair> httpPostParams = HTTPHelper.INSTANCE.getDefaultHTTPPostParams(jrAccount.getEditToken());
    		// Set parameters
    		httpPostParams.add(new BasicNameValuePair("s", category.id));
    		httpPostParams.add(new BasicNameValuePair("dest", 
    				"user/" + jrAccount.getxReaderUser() + "/label/" + newLabel));
    		
    		HttpPost httpPost = HTTPHelper.INSTANCE.getDefaultHTTPPost(GReaderHelper.URL_API_RENAME_TAG,
    				httpPostParams, jrAccount.getAuthToken());
    		    		
    		HTTPHelper.INSTANCE.executePostConsumeContent(httpPost);
    		
    		return true;
    		
		} catch (HandledException e) {
			Log.w(TAG, "HandledException in changeCategoryLabel");
		} catch (IOException e) {
			AcraHelper.INSTANCE.silentReport(e);
		} catch (AccountsException e) {
			AcraHelper.INSTANCE.silentReport(e);
		}
		
		if (!retry) {
			return changeCategoryLabel(context, category, newLabel, true);			
		} else {
			return false;			
		}		
	}
	
	/**
	 * Deletes a category by posting its id to disable-tag; only the default edit-token parameters
	 * and "s" are sent.
	 */
	public boolean deleteCategory(Context context, Category category, boolean retry) {

		try {
			if (retry) {
				JRAccountHelper.INSTANCE.initializeAccounts(context, true);
			} else {
				JRAccountHelper.INSTANCE.initializeAccounts(context, false);
			}
		
			JRAccount jrAccount = JRAccountHelper.INSTANCE.getAccountFromDB(context, category.accountID);
			if (jrAccount == null) {
				return false;
			}
			
			// Obtain an edit token.
    		List<NameValuePair> httpPostParams = HTTPHelper.INSTANCE.getDefaultHTTPPostParams(jrAccount.getEditToken());
    		// Set parameters
    		httpPostParams.add(new BasicNameValuePair("s", category.id));
    		
    		HttpPost httpPost = HTTPHelper.INSTANCE.getDefaultHTTPPost(GReaderHelper.URL_API_DISABLE_TAG,
    				httpPostParams, jrAccount.getAuthToken());
    		    		
    		HTTPHelper.INSTANCE.executePostConsumeContent(httpPost);
    		
    		return true;
    		
		} catch (HandledException e) {
			Log.w(TAG, "HandledException in deleteCategory");
		} catch (IOException e) {
			AcraHelper.INSTANCE.silentReport(e);
		} catch (AccountsException e) {
			AcraHelper.INSTANCE.silentReport(e);
		}
		
		if (!retry) {
			return deleteCategory(context, category, true);			
		} else {
			return false;			
		}
	}
	
	/**
	 * Returns true only when the whole response body is exactly "true". Any other body returns
	 * false. Errors are logged or reported and leave the default of false.
	 */
	private boolean subscriptionExists(Context context, String feedURL,
			JRAccount jrAccount) {
		// On failure the subscription is assumed not to exist, so the quickadd is tried
		boolean result = false; 

		try {
			List<NameValuePair> httpGetParams = HTTPHelper.INSTANCE.getDefaultHTTPGetParams();
			// The "feed/" prefix builds the same stream id form that addSubscription later looks
			// for in the quickadd response.
			httpGetParams.add(new BasicNameValuePair("s", "feed/" + feedURL));
			
			HttpGet httpGet = HTTPHelper.INSTANCE.getDefaultHTTPGet(GReaderHelper.URL_API_SUBSCRIPTION_EXISTS,
					httpGetParams, jrAccount.getAuthToken());
			
			Reader httpReturned = HTTPHelper.INSTANCE.executeGetReader(httpGet);
			
			// The comparison uses equals, so surrounding whitespace or any extra text makes the
			// result false.
			if (Util.readerToString(httpReturned).equals("true")) {
				result = true;
			} else {
				result = false;
			}
			
		} catch (HandledException e) {
			Log.w(TAG, "HandledException in subscriptionExists");
		} catch (IOException e) {
			AcraHelper.INSTANCE.silentReport(e);
		}

		return result;
	}

	/**
	 * Subscribes the account found by emailAddress to feedURL. If the subscription already exists,
	 * it returns true without posting; otherwise a quickadd post is sent and its body decides
	 * success. Unlike the other edit methods, a response without a matching streamId falls through
	 * to the single retry just as an exception does.
	 */
	public boolean addSubscription(Context context, String feedURL,
			String emailAddress, boolean retry) {

		try {
			if (retry) {
				JRAccountHelper.INSTANCE.initializeAccounts(context, true);
			} else {
				JRAccountHelper.INSTANCE.initializeAccounts(context, false);
			}
		
			JRAccount jrAccount = JRAccountHelper.INSTANCE.getAccountFromDB(context, emailAddress);
			if (jrAccount == null) {
				return false;
			}
			
			// A failed check counts as "does not exist", so the quickadd below decides.
			if (subscriptionExists(context, feedURL, jrAccount)) {
				return true;
			}
			
			// Set parameters
    		List<NameValuePair> httpPostParams = HTTPHelper.INSTANCE.getDefaultHTTPPostParams(jrAccount.getEditToken());
    		// Only the raw feed URL is sent; the reply carries the stream id checked below.
    		httpPostParams.add(new BasicNameValuePair("quickadd", feedURL));    		
    		    		
    		HttpPost httpPost = HTTPHelper.INSTANCE.getDefaultHTTPPost(GReaderHelper.URL_API_SUBSCRIPTION_ADD,
    				httpPostParams, jrAccount.getAuthToken());   		    		
    		
    		Reader httpReturned = HTTPHelper.INSTANCE.executePostReader(httpPost);
    		
    		String responseString = Util.readerToString(httpReturned);
    		
    		// Success is judged by matching only the first ten characters of the feed URL (all of a
    		// shorter one) against a streamId in the raw response, because the server may report a
    		// slightly different URL. A response without that prefix falls through to the single
    		// retry and then returns false.
    		if (responseString.contains("\"streamId\":\"feed/" + feedURL.substring(0, Math.min(10, feedURL.length())))) {
    			return true;
    		}
    		    		
		} catch (HandledException e) {
			Log.w(TAG, "HandledException in addSubscription");
		} catch (IOException e) {
			AcraHelper.INSTANCE.silentReport(e);
		} catch (AccountsException e) {
			AcraHelper.INSTANCE.silentReport(e);
		}
		
		if (!retry) {
			return addSubscription(context, feedURL, emailAddress, true);			
		} else {
			return false;			
		}		
	}

	/**
	 * Fetches the bundles list and returns the raw body as a String for the caller to parse. A
	 * null or empty body returns null from inside the try, so it is not retried. Only a caught
	 * exception triggers the second attempt, and a missing account returns null at once.
	 */
	public String getBundlesJSON(Context context, String emailAddress, boolean retry) {

		try {
			if (retry) {
				JRAccountHelper.INSTANCE.initializeAccounts(context, true);
			} else {
				JRAccountHelper.INSTANCE.initializeAccounts(context, false);
			}
		
			JRAccount jrAccount;
			
			jrAccount = JRAccountHelper.INSTANCE.getAccountFromDB(context, emailAddress);
			
			if (jrAccount == null) {
				return null;
			}
			
			// GET calls start from the default GET parameters with no edit token; only the auth
			// token goes with the request.
			List<NameValuePair> httpGetParams = HTTPHelper.INSTANCE.getDefaultHTTPGetParams();    		
    		HttpGet httpGet = HTTPHelper.INSTANCE.getDefaultHTTPGet(GReaderHelper.URL_API_BUNDLES,
    				httpGetParams, jrAccount.getAuthToken());

    		Reader httpReturned = HTTPHelper.INSTANCE.executeGetReader(httpGet);
    		
    		String responseString = Util.readerToString(httpReturned);
    		
    		if (responseString == null || responseString.length() == 0) {
    			return null;
    		} else {
    			return responseString;
    		}
			
		} catch (HandledException e) {
			Log.w(TAG, "HandledException in getBundlesJSON");
		} catch (IOException e) {
			AcraHelper.INSTANCE.silentReport(e);
		} catch (AccountsException e) {
			AcraHelper.INSTANCE.silentReport(e);
		}
		
		if (!retry) {
			return getBundlesJSON(context, emailAddress, true);			
		} else {
			return null;			
		}		
	}

	/**
	 * Subscribes to every feed in the bundle with one post. Each BundleSubscription id becomes a
	 * repeated "s" pair, and all of them get one "a" label named after feedBundle.title under the
	 * account's user value. A bundle with no subscriptions still sends the post, with no "s"
	 * pairs, and returns true unless the post throws.
	 */
	public boolean addBundleSubscription(Context context,
			FeedBundle feedBundle, String emailAddress, boolean retry) {
		
		try {
			if (retry) {
				JRAccountHelper.INSTANCE.initializeAccounts(context, true);
			} else {
				JRAccountHelper.INSTANCE.initializeAccounts(context, false);
			}
		
			JRAccount jrAccount = JRAccountHelper.INSTANCE.getAccountFromDB(context, emailAddress);
			if (jrAccount == null) {
				return false;
			}
			
			// Obtain an edit token.
    		List<NameValuePair> httpPostParams = HTTPHelper.INSTANCE.getDefaultHTTPPostParams(jrAccount.getEditToken());
    		// Set parameters
    		httpPostParams.add(new BasicNameValuePair("ac", "subscribe"));
    		httpPostParams.add(new BasicNameValuePair("a", "user/" + jrAccount.getxReaderUser() + "/label/" + feedBundle.title));
    		
    		for (FeedBundle.BundleSubscription bundleSubscription : feedBundle.subscriptions) {
    			httpPostParams.add(new BasicNameValuePair("s", bundleSubscription.id));
    		}
    		    		
    		HttpPost httpPost = HTTPHelper.INSTANCE.getDefaultHTTPPost(GReaderHelper.URL_API_SUBSCRIPTION_EDIT,
    				httpPostParams, jrAccount.getAuthToken());
    		    		
    		HTTPHelper.INSTANCE.executePostConsumeContent(httpPost);
    		
    		return true;
    		
		} catch (HandledException e) {
			Log.w(TAG, "HandledException in addBundleSubscription");
		} catch (IOException e) {
			AcraHelper.INSTANCE.silentReport(e);
		} catch (AccountsException e) {
			AcraHelper.INSTANCE.silentReport(e);
		}
		
		if (!retry) {
			return addBundleSubscription(context, feedBundle, emailAddress, true);
		} else {
			return false;			
		}
	}

	/**
	 * Runs a directory search and returns the raw response body. It returns null for an empty
	 * body, a missing account or a second failure. Retry and null handling follow getBundlesJSON.
	 */
	public String getSearchResult(Context context, String query, int offset,
			String emailAddress, boolean retry) {

		try {
			if (retry) {
				JRAccountHelper.INSTANCE.initializeAccounts(context, true);
			} else {
				JRAccountHelper.INSTANCE.initializeAccounts(context, false);
			}
		
			JRAccount jrAccount;
			
			jrAccount = JRAccountHelper.INSTANCE.getAccountFromDB(context, emailAddress);
			
			if (jrAccount == null) {
				return null;
			}
			
			List<NameValuePair> httpGetParams = HTTPHelper.INSTANCE.getDefaultHTTPGetParams();
			httpGetParams.add(new BasicNameValuePair("q", query));
			// An offset of zero or below omits "start" entirely, so the request then carries only
			// the default parameters and "q".
			if (offset > 0) {
				httpGetParams.add(new BasicNameValuePair("start", String.valueOf(offset)));
			}

    		HttpGet httpGet = HTTPHelper.INSTANCE.getDefaultHTTPGet(GReaderHelper.URL_API_DIRECTORY_SEARCH,
    				httpGetParams, jrAccount.getAuthToken());

    		Reader httpReturned = HTTPHelper.INSTANCE.executeGetReader(httpGet);
    		
    		String responseString = Util.readerToString(httpReturned);
    		
    		if (responseString == null || responseString.length() == 0) {
    			return null;
    		} else {
    			return responseString;
    		}
			
		} catch (HandledException e) {
			Log.w(TAG, "HandledException in getSearchResult");
		} catch (IOException e) {
			AcraHelper.INSTANCE.silentReport(e);
		} catch (AccountsException e) {
			AcraHelper.INSTANCE.silentReport(e);
		}
		
		if (!retry) {
			return getSearchResult(context, query, offset, emailAddress, true);			
		} else {
			return null;			
		}		
	}
	
}
