/*
 * Exercises the hide-read toggle and the four sort orders on the All items list after the shared
 * start and first sync. One item is marked read, read items are shown and hidden again, and rows
 * are compared with newest first, its reverse, a title sort, and an author order checked against
 * the server's items. Two items with lower-case title or author are then added on the server and
 * synced in. The author and title sorts must place them among the capitalised ones.
 */
package com.sollerel.jreader.activity.items;

import static com.sollerel.jreader.Synced.click;
import static com.sollerel.jreader.Synced.contextClick;
import static com.sollerel.jreader.Synced.list;
import static com.sollerel.jreader.Synced.next;
import static com.sollerel.jreader.Synced.rows;
import static com.sollerel.jreader.Synced.waitFor;
import static com.sollerel.jreader.Synced.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.Synced;
import com.sollerel.jreader.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import readerserver.ReaderServer;

/** Hide/show read items and the four sort orders change what the lists show. */
@RunWith(RobolectricTestRunner.class)
public class HideSortTest {

    /**
     * Each row is joined as its title plus one empty visible text, hence the two bars.
     */
    private static final List<String> NEWEST_FIRST = Arrays.asList("Knife care||", "Keyboards & you||", "New bridge opens||",
            "Batteries that last a week||", "Soup for cold days||", "Rain ends drought||", "A faster build tool||",
            "Bread in an hour||", "Harbour reopens||");

    @Test
    public void hidesReadItemsAndSorts() throws Exception {
        final Activity categories = Synced.start();
        final ListView labels = list(categories);
        waitForRows(labels, "All items|9|", "Starred|2|", "Watched|0|", "Daily reads|3|", "News|3|", "Tech|3|", "Unlabeled|3|");
        click(labels, 0);
        final Activity feeds = next(categories);
        click(list(feeds), 0);
        final Activity items = next(feeds);
        final ListView itemRows = list(items);
        // At the start the list is sorted by date, newest first.
        assertEquals(NEWEST_FIRST, rows(itemRows));

        contextClick(itemRows, 1, "Mark read"); // Keyboards & you
        // The read item leaves the list, so read items start out hidden. The menu click below
        // shows them again, and all nine rows come back.
        waitFor(() -> itemRows.getCount() == 8);
        shadowOf(items).clickMenuItem(R.id.jreader_activity_menu_hide_read);
        waitFor(() -> rows(itemRows).equals(NEWEST_FIRST));
        waitFor(() -> rows(labels).get(0).equals("All items|9|")); // counts all items, not the unread ones

        shadowOf(items).clickMenuItem(R.id.jreader_activity_menu_sort_date_asc);
        final List<String> oldestFirst = new ArrayList<>(NEWEST_FIRST);
        Collections.reverse(oldestFirst);
        // Oldest first is the exact reverse, since no two items share a timestamp here.
        waitFor(() -> rows(itemRows).equals(oldestFirst));

        shadowOf(items).clickMenuItem(R.id.jreader_activity_menu_sort_title);
        final List<String> byTitle = new ArrayList<>(NEWEST_FIRST);
        // Collections.sort compares case-sensitively; these titles all start with a capital, so it
        // gives the expected order.
        Collections.sort(byTitle);
        waitFor(() -> rows(itemRows).equals(byTitle));

        shadowOf(items).clickMenuItem(R.id.jreader_activity_menu_sort_author);
        // The loader reloads asynchronously, so the test waits for the rows to change before
        // reading them.
        waitFor(() -> !rows(itemRows).equals(byTitle));
        final List<String> authors = new ArrayList<>();
        for (String row : rows(itemRows)) {
            for (ReaderServer.Item item : TestServer.get().items.values()) {
                // Server titles keep the &amp; entity, while the list shows a plain &.
                if (row.equals(item.title.replace("&amp;", "&") + "||")) {
                    authors.add(item.author);
                }
            }
        }
        final List<String> sorted = new ArrayList<>(authors);
        Collections.sort(sorted);
        assertEquals(sorted, authors);
        // Every row matched one server item, so all nine authors were compared.
        assertEquals(9, authors.size());

        shadowOf(items).clickMenuItem(R.id.jreader_activity_menu_sort_date_desc);
        waitFor(() -> rows(itemRows).equals(NEWEST_FIRST));
        shadowOf(items).clickMenuItem(R.id.jreader_activity_menu_hide_read);
        waitFor(() -> itemRows.getCount() == 8);
        // With read items hidden again, the All items count drops to 8 as well.
        waitFor(() -> rows(labels).get(0).equals("All items|8|"));

        // lower-case titles and authors sort among the others, not after them
        final ReaderServer server = TestServer.get();
        final String[][] added = {{"apple trees in winter", "Zoe Quinn"}, {"Tomatoes on the balcony", "ana lopez"}};
        // Timestamps are in microseconds, as timestampUsec expects.
        final long now = System.currentTimeMillis() * 1000L;
        synchronized (server) {
            final ReaderServer.Feed kitchen = server.feeds.get("feed/" + server.base + "/feeds/kitchen-notes");
            for (int i = 0; i < added.length; i++) {
                final ReaderServer.Item item = new ReaderServer.Item();
                item.num = 0xc00320L + i;
                // The id is the number as 16 lower-case hex digits.
                item.id = String.format("%016x", item.num);
                item.title = added[i][0];
                item.author = added[i][1];
                item.link = server.base + "/articles/" + item.id + ".html";
                item.content = item.title;
                item.timestampUsec = now - i; // apple trees newest
                item.feed = kitchen;
                kitchen.items.add(item);
                server.items.put(item.num, item);
            }
        }
        Synced.sync(categories);
        // Newest first, the added item with the later timestamp heads the list after the sync
        // reloads it.
        waitFor(() -> rows(itemRows).get(0).equals("apple trees in winter||"));
        shadowOf(items).clickMenuItem(R.id.jreader_activity_menu_sort_author);
        waitFor(() -> !rows(itemRows).get(0).equals("apple trees in winter||"));
        // This item's author starts with a lower-case letter; a case-sensitive sort would put it
        // after every capitalised author.
        assertEquals("Tomatoes on the balcony||", rows(itemRows).get(0)); // ana lopez
        shadowOf(items).clickMenuItem(R.id.jreader_activity_menu_sort_title);
        waitFor(() -> rows(itemRows).get(0).equals("A faster build tool||"));
        // Without case, "a faster" sorts before "apple" because a space comes before p. A
        // case-sensitive sort would put the lower-case title last.
        assertEquals("apple trees in winter||", rows(itemRows).get(1));
    }
}
