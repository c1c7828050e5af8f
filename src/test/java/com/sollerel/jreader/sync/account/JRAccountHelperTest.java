package com.sollerel.jreader.sync.account;

import static com.sollerel.jreader.ReaderFlow.ANN;
import static com.sollerel.jreader.ReaderFlow.ANN_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountsException;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.sollerel.jreader.JReaderService;
import com.sollerel.jreader.ReaderFlow;
import com.sollerel.jreader.TestServer;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;
import com.sollerel.jreader.sync.FeedsSyncThread;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import readerserver.ReaderServer;

/** Token renewal and the device accounts' upkeep that every sync starts with. */
@RunWith(RobolectricTestRunner.class)
public class JRAccountHelperTest {

    /**
     * Every initializeAccounts call here runs on the test thread, so its effects can be checked
     * right after it.
     */
    @Test
    public void tokensAreRenewedWhenOldOrRefusedAndGoneDeviceAccountsDropped() throws Exception {
        final ReaderServer server = TestServer.get();
        final Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(JReaderService.class).create().startCommand(0, 1);
        final JRAccount manual = new JRAccount(ANN, JRAccountHelper.ACCOUNT_TYPE_MANUAL);
        manual.setPassword(ANN_PASSWORD);
        JRAccountHelper.INSTANCE.writeAccountToDB(app, manual);

        // First use: ClientLogin token, edit token and the reader user id
        JRAccountHelper.INSTANCE.initializeAccounts(app, false);
        JRAccount ann = JRAccountHelper.INSTANCE.getAccountFromDB(app, ANN);
        assertEquals(ANN_PASSWORD, ann.getPassword()); // kept encrypted, read back
        // The server's edit tokens are 24 characters long.
        assertEquals(24, ann.getEditToken().length());
        assertEquals(server.user(ANN).id, ann.getxReaderUser());
        final String auth = ann.getAuthToken(), edit = ann.getEditToken();

        // Fresh tokens are kept; an auth token older than an hour and an edit token older than 15 minutes are not
        JRAccountHelper.INSTANCE.initializeAccounts(app, false);
        // A second run a moment later keeps the same auth token.
        assertEquals(auth, JRAccountHelper.INSTANCE.getAccountFromDB(app, ANN).getAuthToken());
        ann = JRAccountHelper.INSTANCE.getAccountFromDB(app, ANN);
        // Both ages are one minute past their limits (60 and 15 minutes); the exact limits are not
        // tested.
        ann.setAuthTokenTime(System.currentTimeMillis() - 61 * 60 * 1000);
        ann.setEditTokenTime(System.currentTimeMillis() - 16 * 60 * 1000);
        JRAccountHelper.INSTANCE.writeAccountToDB(app, ann);
        JRAccountHelper.INSTANCE.initializeAccounts(app, false);
        ann = JRAccountHelper.INSTANCE.getAccountFromDB(app, ANN);
        assertNotEquals(auth, ann.getAuthToken());
        assertNotEquals(edit, ann.getEditToken());

        // The server forgets its tokens (restart): the sync that is refused renews them, the next one works
        synchronized (server) {
            // Clearing both maps is how the test imitates a server restart.
            server.authTokens.clear();
            server.editTokens.clear();
        }
        FeedsSyncThread.INSTANCE.startSync(app);
        ReaderFlow.waitForSyncEnd();
        // The refused sync stores nothing, and the renewal only takes effect on the next sync.
        assertEquals(0, DatabaseUtils.queryNumEntries(FeedsSyncOpenHelper.getFeedsDB(app), "Item"));
        // the refused request goes into the crash report without the auth token
        ReaderFlow.waitFor(() -> !reports(server, "subscription/list").isEmpty());
        // "GoogleLogin" opens the ClientLogin Authorization header, so no report may hold it.
        assertTrue(reports(server, "GoogleLogin").isEmpty());
        FeedsSyncThread.INSTANCE.startSync(app);
        ReaderFlow.waitForSyncEnd();
        assertEquals(9, DatabaseUtils.queryNumEntries(FeedsSyncOpenHelper.getFeedsDB(app), "Item"));

        // An expired edit token whose auth token the server refuses: one forced renewal of both
        synchronized (server) {
            server.authTokens.clear();
        }
        ann = JRAccountHelper.INSTANCE.getAccountFromDB(app, ANN);
        // An edit token time of 1 ms is far beyond the 15-minute limit.
        ann.setEditTokenTime(1);
        JRAccountHelper.INSTANCE.writeAccountToDB(app, ann);
        JRAccountHelper.INSTANCE.initializeAccounts(app, false);
        synchronized (server) {
            // The new auth token is one the server knows, even though the stored one was not old.
            assertTrue(server.authTokens.containsKey(JRAccountHelper.INSTANCE.getAccountFromDB(app, ANN).getAuthToken()));
        }

        // A device account that left the device is dropped
        final Account bob = new Account("bob.reader@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(bob);
        JRAccountHelper.INSTANCE.writeAccountToDB(app, new JRAccount(bob.name, JRAccountHelper.ACCOUNT_TYPE_GOOGLE_AUTH));
        // Bob is stored in the database but is no longer on the device.
        AccountManager.get(app).removeAccountExplicitly(bob);
        JRAccountHelper.INSTANCE.initializeAccounts(app, false);
        assertFalse(JRAccountHelper.INSTANCE.accountExistsInDB(app, bob.name));
        assertTrue(JRAccountHelper.INSTANCE.accountExistsInDB(app, ANN));

        // A device account whose token the user has not granted yet: its permission screen opens and this refresh stops
        final Account carl = new Account("carl@example.com", "com.google");
        // With the authenticator in place, asking for Carl's token reaches the permission step.
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
        shadowOf(AccountManager.get(app)).addAccount(carl);
        JRAccountHelper.INSTANCE.writeAccountToDB(app, new JRAccount(carl.name, JRAccountHelper.ACCOUNT_TYPE_GOOGLE_AUTH));
        try {
            JRAccountHelper.INSTANCE.initializeAccounts(app, false);
            fail();
        } catch (AccountsException e) {
            // The exact message text is part of what is checked.
            assertEquals("User permission requested for getting authToken", e.getMessage());
        }
        // The permission screen is started from the application context, which Android only allows
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((shadowOf(app).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** The custom data of the crash reports that the forms server got, those holding the text. */
    private static List<String> reports(ReaderServer server, String text) {
        final List<String> found = new ArrayList<>();
        synchronized (server) {
            for (ReaderServer.FormPost post : server.formPosts) {
                if (post.fields.containsKey("CUSTOM_DATA") && post.fields.get("CUSTOM_DATA").contains(text)) {
                    found.add(post.fields.get("CUSTOM_DATA"));
                }
            }
        }
        return found;
    }
}
