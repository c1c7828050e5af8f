/*
 * Drives the add-account dialog against the device's Google accounts, held by Robolectric's
 * shadowed AccountManager. Two "com.google" accounts are placed on the device, and only Ann's gets
 * a "reader" token that the test server knows. Picking Ann's row stores her account with that
 * token. A sync then loads her items with the token alone. Once the account is removed from the
 * device, the next sync drops it with its feeds and items.
 */
package com.sollerel.jreader.sync.account;

import static com.sollerel.jreader.ReaderFlow.ANN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.widget.ListView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.ReaderFlow;
import com.sollerel.jreader.TestServer;
import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.sync.FeedsSyncOpenHelper;

import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** A device account. */
@RunWith(RobolectricTestRunner.class)
public class DialogAddGManagerAccountTest {

    @Test
    public void addsTheDeviceAccountAndSyncsWithItsReaderToken() throws Exception {
        // The device holds two Google accounts; Ann's has a "reader" token that the server knows
        final ShadowAccountManager device = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
        // The type is registered before any account of that type is added to the shadow.
        device.addAuthenticator("com.google");
        final Account ann = new Account(ANN, "com.google");
        device.addAccount(ann);
        device.addAccount(new Account("carl@example.com", "com.google"));
        // The stored token is what the server's addAuthToken returns, so the server accepts the
        // token the account later carries, checked below as device-reader-token-ann.
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(ann, "reader", TestServer.get().addAuthToken(ANN, "device-reader-token-ann"));

        final ActivityController<CategoriesActivity> launcher = ReaderFlow.launch();
        // Dismissing this first means the later latest-dialog lookup finds the account manager's
        // dialog, not this prompt.
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the no-account prompt
        shadowOf(launcher.get()).clickMenuItem(R.id.jreader_activity_menu_account_manager);
        final JRAccountManagerActivity manager = ReaderFlow.open(launcher.get(), JRAccountManagerActivity.class).get();
        // The launcher stays paused while the manager screen is in front and is resumed before the
        // sync starts from it.
        launcher.pause();

        // The dialog lists the device's accounts; picking Ann's adds it with its token
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final ListView accounts = (ListView) dialog.findViewById(R.id.dlg_add_google_authenticator_account_listView);
        // Both device accounts are listed, with Ann's first, so a click on position 0 picks hers.
        assertEquals(2, accounts.getAdapter().getCount());
        assertEquals(ANN, accounts.getAdapter().getItem(0));
        shadowOf(accounts).performItemClick(0);
        // The account is added after the click returns, so the test waits for the dialog to close
        // before it reads the list or the database.
        ReaderFlow.waitFor(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
        assertEquals(2, manager.getListView().getAdapter().getCount()); // header and Ann
        final JRAccount account = JRAccountHelper.INSTANCE.getAccountFromDB(manager, ANN);
        assertEquals(JRAccountHelper.ACCOUNT_TYPE_GOOGLE_AUTH, account.getAccountType());
        assertEquals("device-reader-token-ann", account.getAuthToken());

        // A sync gets Ann's items with that token (there is no password to log in with)
        launcher.resume();
        ReaderFlow.sync(launcher.get());
        // Nine items, the same count that JRAccountHelperTest gets for Ann by password login,
        // which shows the token alone was enough.
        assertEquals(9, DatabaseUtils.queryNumEntries(FeedsSyncOpenHelper.getFeedsDB(manager), "Item"));
        // The sync used the device token and did not replace it.
        assertEquals("device-reader-token-ann", JRAccountHelper.INSTANCE.getAccountFromDB(manager, ANN).getAuthToken());

        // Ann's account leaves the device: the next sync drops it with its feeds and items
        AccountManager.get(RuntimeEnvironment.getApplication()).removeAccountExplicitly(ann);
        ReaderFlow.sync(launcher.get());
        // With its only account gone, the shared flag turns false and both tables end up empty.
        assertFalse(JRAccountHelper.accountsExist);
        assertEquals(0, DatabaseUtils.queryNumEntries(FeedsSyncOpenHelper.getFeedsDB(manager), "Item"));
        assertEquals(0, DatabaseUtils.queryNumEntries(FeedsSyncOpenHelper.getFeedsDB(manager), "Feed"));
    }
}
