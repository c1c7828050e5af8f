/*
 * Checks, through Robolectric, the intents the app starts when sharing. The main menu's share
 * entries for the app itself are checked first; then, after an account is added and synced, the
 * long-press context menu on a feed row and on an item row is used, and its Share entry opens a
 * dialog that lists services. Each helper clicks something and then pops the activity's next
 * started intent, so a click whose intent is never read leaves it queued for a later read. The
 * second test registers browser, mail and Twitter activities in the shadow package manager, so the
 * app picks those apps or web pages instead.
 */
package com.sollerel.jreader;

import static com.sollerel.jreader.JobTools.idle;
import static com.sollerel.jreader.JobTools.row;
import static com.sollerel.jreader.JobTools.tapRow;
import static com.sollerel.jreader.JobTools.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sollerel.jreader.activity.categories.CategoriesActivity;
import com.sollerel.jreader.activity.feeds.FeedsActivity;
import com.sollerel.jreader.activity.items.ItemsActivity;
import com.sollerel.jreader.share.FacebookShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Share the app from the menu, a feed and an item through the share dialog, open an item outside. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Flattened component that the e-mail share targets when no mail activity is registered; it is
     * compared with flattenToString, so the full class name is kept after the slash.
     */
    private static final String GMAIL = "com.google.android.gm/com.google.android.gm.ComposeActivityGmail";

    @Test
    public void shareTheAppAFeedAndAnItem() throws Exception {
        final CategoriesActivity main = JobTools.launch();
        // Each menu() call clicks once and pops exactly one intent, and the asserts that follow
        // read the extras of that intent only.
        Intent intent = menu(main, R.id.jreader_activity_menu_share_email);
        assertEquals(GMAIL, intent.getComponent().flattenToString());
        assertEquals("A news reader for Android", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I read my news with this app. Get it here: https://play.google.com/store/apps/details?id=com.sollerel.jreader",
                intent.getStringExtra(Intent.EXTRA_TEXT));
        // The Google+ share is aimed at a package rather than a component, and it carries the page
        // address as plain text.
        intent = menu(main, R.id.jreader_activity_menu_share_gplus);
        assertEquals("com.google.android.apps.plus", intent.getPackage());
        assertEquals("https://plus.google.com/YOUR_GPLUS_PAGE_ID", intent.getStringExtra(Intent.EXTRA_TEXT));
        // no Twitter app: the web intents
        assertEquals("https://twitter.com/intent/tweet?text=I+read+my+news+with+this+app%3A+http%3A%2F%2Fapp.example+via+%40ExampleAccount",
                menu(main, R.id.jreader_activity_menu_share_twitter_share).getDataString());
        assertEquals("https://twitter.com/intent/user?screen_name=ExampleAccount",
                menu(main, R.id.jreader_activity_menu_share_twitter_follow).getDataString());
        // The Like entry starts an app URI rather than a web page while nothing is registered to
        // handle it.
        assertEquals("fb://page/YOUR_FACEBOOK_PAGE_ID", menu(main, R.id.jreader_activity_menu_share_fb_like).getDataString());
        // facebook() checks the EXTRA_ACTION int: the app share sends 2 and the recommend entry
        // sends 1, while the feed share further down sends 3.
        facebook(menu(main, R.id.jreader_activity_menu_share_fb_share), 2);
        facebook(menu(main, R.id.jreader_activity_menu_share_fb_recommend), 1);

        // Everything below needs synced data, and base is read afterwards so that the expected
        // feed and article URLs can be built from the server's address.
        JobTools.addAccountAndSync();
        final String base = TestServer.get().base;
        // A new CategoriesActivity is built instead of reusing main, so that it shows the
        // categories from the sync; the wait lets its list fill before a row is tapped.
        final CategoriesActivity reopened = Robolectric.buildActivity(CategoriesActivity.class).setup().visible().get();
        final ListView categories = (ListView) reopened.findViewById(android.R.id.list);
        waitFor(() -> categories.getCount() > 0);
        tapRow(categories, "All items");
        // The feeds screen is built from the intent that the tap on "All items" started, so it
        // gets the extras that the app itself passed.
        final FeedsActivity feeds = Robolectric.buildActivity(FeedsActivity.class, shadowOf(reopened).getNextStartedActivity()).setup().visible().get();
        final ListView feedList = (ListView) feeds.findViewById(android.R.id.list);
        waitFor(() -> feedList.getCount() > 1);

        // Each service needs its own call, because share() long-presses the row again, picks the
        // context entry and then picks in the newest share dialog.
        intent = share(feeds, feedList, "Tech Daily", "Share", "Twitter");
        assertEquals("https://twitter.com/intent/tweet?text=Feed%3A+Tech+Daily+" + encoded(base) + "%2Fsites%2Ftech-daily+via+%40ExampleAccount",
                intent.getDataString());
        intent = share(feeds, feedList, "Tech Daily", "Share", "Google+");
        assertEquals(base + "/sites/tech-daily", intent.getStringExtra(Intent.EXTRA_TEXT));
        intent = share(feeds, feedList, "Tech Daily", "Share", "E-mail");
        assertEquals(GMAIL, intent.getComponent().flattenToString());
        assertEquals("Tech Daily", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("A feed you may like: Tech Daily\n" + base + "/sites/tech-daily", intent.getStringExtra(Intent.EXTRA_TEXT));
        // The Facebook share of a feed passes the site URL in a string extra, and the intent goes
        // on to facebook() with action 3.
        intent = share(feeds, feedList, "Tech Daily", "Share", "Facebook");
        assertEquals(base + "/sites/tech-daily", intent.getStringExtra("EXTRA_URL"));
        facebook(intent, 3);
        // The More… entry wraps an ACTION_SEND in a chooser, so subject and text are read from the
        // inner intent under EXTRA_INTENT.
        intent = share(feeds, feedList, "Tech Daily", "Share", "More…");
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        assertEquals("Share 'Tech Daily' via: ", intent.getStringExtra(Intent.EXTRA_TITLE));
        final Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Tech Daily", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(base + "/sites/tech-daily", send.getStringExtra(Intent.EXTRA_TEXT));

        // Tapping the feed row starts the items screen, which is built from that intent in the
        // same way as the feeds screen.
        tapRow(feedList, "Tech Daily");
        final ItemsActivity items = Robolectric.buildActivity(ItemsActivity.class, shadowOf(feeds).getNextStartedActivity()).setup().visible().get();
        final ListView itemList = (ListView) items.findViewById(android.R.id.list);
        waitFor(() -> itemList.getCount() > 1);
        intent = share(items, itemList, "Batteries that last a week", "Share", "More…");
        final Intent sendItem = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Batteries that last a week", sendItem.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(base + "/articles/tech-3.html", sendItem.getStringExtra(Intent.EXTRA_TEXT));
        // Each item shares its own article link: the two titles map to tech-3 and tech-4.
        intent = share(items, itemList, "Keyboards & you", "Share", "Google+");
        assertEquals(base + "/articles/tech-4.html", intent.getStringExtra(Intent.EXTRA_TEXT));
        // open in the external browser from the item's context menu
        intent = share(items, itemList, "Batteries that last a week", "Open in browser", null);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(base + "/articles/tech-3.html", intent.getDataString());
    }

    /** Without the Google+, Facebook, Gmail and store apps the web pages or a mail app take over; the Twitter app is used when there. */
    @Test
    public void otherAppsOrTheirWebPages() throws Exception {
        // install() adds an activity with a single DEFAULT filter, either for a scheme or for a
        // MIME type; these four give the app a browser, a mail app and both Twitter screens to
        // find.
        final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        install(pm, "org.browser/.Browser", Intent.ACTION_VIEW, "https", null);
        install(pm, "org.mail/.Compose", Intent.ACTION_SEND, null, "plain/text");
        install(pm, "com.twitter.android/.PostActivity", Intent.ACTION_SEND, null, "text/plain");
        install(pm, "com.twitter.android/.UrlInterpreterActivity", Intent.ACTION_VIEW, "https", null);
        // With checkActivities on, Robolectric throws when a started activity resolves to nothing,
        // so each share here must pick one of the registered components.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final CategoriesActivity main = JobTools.launch();

        // With a mail app registered for plain/text, the e-mail share becomes a typed ACTION_SEND
        // instead of the Gmail component.
        Intent intent = menu(main, R.id.jreader_activity_menu_share_email);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("plain/text", intent.getType());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.sollerel.jreader"));
        // Without the Google+ app, the share falls back to the web share page, with the page
        // address form-encoded into its url parameter.
        assertEquals("https://plus.google.com/share?url=https%3A%2F%2Fplus.google.com%2FYOUR_GPLUS_PAGE_ID",
                menu(main, R.id.jreader_activity_menu_share_gplus).getDataString());
        assertEquals("https://www.facebook.com/YOUR_FACEBOOK_PAGE_ID", menu(main, R.id.jreader_activity_menu_share_fb_like).getDataString());
        // Robolectric would match the app's explicit intents to the Twitter app against its filters
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        intent = menu(main, R.id.jreader_activity_menu_share_twitter_share);
        assertEquals("com.twitter.android/.PostActivity", intent.getComponent().flattenToShortString());
        assertEquals("I read my news with this app: http://app.example via @ExampleAccount", intent.getStringExtra(Intent.EXTRA_TEXT));
        intent = menu(main, R.id.jreader_activity_menu_share_twitter_follow);
        assertEquals("com.twitter.android/.UrlInterpreterActivity", intent.getComponent().flattenToShortString());
        assertEquals("https://twitter.com/intent/user?screen_name=ExampleAccount", intent.getDataString());

        // rating from the changelog without a store app opens the store's web page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The member name chagelog is used as it stands; the wait then holds until the newest
        // alert dialog carries the changelog title.
        shadowOf(main).clickMenuItem(R.id.jreader_activity_menu_chagelog);
        waitFor(() -> main.getString(R.string.dlg_changelog_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The positive button of the changelog dialog is the rating action; idle() lets it run
        // before the started intent is popped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.sollerel.jreader", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * Clicks one menu item and pops the next started intent, which is null if the click started
     * none.
     */
    private static Intent menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Long-presses the row, picks the context menu entry and, if given, the share dialog's service. */
    private static Intent share(Activity activity, ListView list, String rowText, String entry, String service) {
        // The long-press shows the context menu as an alert dialog list, and its entry is tapped
        // by its text.
        row(list, rowText).performLongClick();
        tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), entry);
        if (service != null) {
            // The share dialog puts its service list as the first child of the android.R.id.custom
            // container; the cast to ListView depends on that layout.
            tapRow((ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0), service);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The Facebook screen signs in and runs its dialog (the stand-in completes both), then closes. */
    private static void facebook(Intent intent, int action) {
        // The intent must name FacebookShareActivity and carry the expected action; the default of
        // 0 means that an intent without the extra fails the check.
        assertEquals(FacebookShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getIntExtra("EXTRA_ACTION", 0));
        // Built with the intent and set up, the activity must already be finishing.
        assertTrue(Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get().isFinishing());
    }

    /**
     * The component is added only if it is not yet present; when a scheme is given the type is
     * ignored. addDataType can throw the checked MalformedMimeTypeException, which is rethrown as
     * an AssertionError.
     */
    private static void install(PackageManager pm, String component, String action, String scheme, String type) {
        final ComponentName name = ComponentName.unflattenFromString(component);
        shadowOf(pm).addActivityIfNotPresent(name);
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (scheme != null) {
                filter.addDataScheme(scheme);
            } else {
                filter.addDataType(type);
            }
            shadowOf(pm).addIntentFilterForActivity(name, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Form-encodes in UTF-8 in the same way as the expected tweet URLs: ':' becomes %3A, '/'
     * becomes %2F and a space becomes '+'.
     */
    private static String encoded(String text) throws Exception {
        return java.net.URLEncoder.encode(text, "UTF-8");
    }
}
