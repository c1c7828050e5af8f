/*
 * Turns on full-page caching with images for one feed, then adds two items to the test server. One
 * is an article with an inline image; the other is an episode with an audio enclosure followed by
 * an image enclosure. After a sync it checks that the image enclosure became the episode's
 * thumbnail. The article page must be cached with links rewritten to local files and then shown by
 * the preview through the theme. Once the article is read on the server, the next sync deletes its
 * page and files but keeps other items' images.
 */
package com.sollerel.jreader.sync;

import static com.sollerel.jreader.Synced.click;
import static com.sollerel.jreader.Synced.list;
import static com.sollerel.jreader.Synced.next;
import static com.sollerel.jreader.Synced.rows;
import static com.sollerel.jreader.Synced.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.webkit.WebView;
import android.widget.ListView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.Synced;
import com.sollerel.jreader.TestServer;
import com.sollerel.jreader.api.HTTPHelper;
import com.sollerel.jreader.api.ThemeHelper;
import com.sollerel.jreader.api.Util;
import com.sollerel.jreader.syncmanager.SyncViewHelper;
import com.sollerel.jreader.syncmanager.SyncViewSetting;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import readerserver.ReaderServer;

/** Full-page caching for a feed, the preview from the cache, and the clean-up. */
@RunWith(RobolectricTestRunner.class)
public class PageCacheTest {

    @Test
    public void cachesThePageShowsItAndCleansUp() throws Exception {
        final Activity categories = Synced.start();
        final ReaderServer server = TestServer.get();
        // Caching is set per feed in the sync settings; wifi-only is switched off so this sync
        // fetches pages.
        for (SyncViewSetting setting : SyncViewHelper.INSTANCE.getSettings(SyncViewSetting.SyncViewType.FEEDS)) {
            if (setting.title.equals("Kitchen Notes")) {
                setting.fullPageCache = true;
                setting.fullPageCacheWithImg = true;
                setting.fullPageCacheOnWifi = false;
                SyncViewHelper.INSTANCE.saveSetting(setting);
            }
        }
        final String link = server.base + "/articles/kitchen-4.html";
        // Server data is changed only while holding the server's lock.
        synchronized (server) {
            final ReaderServer.Item item = new ReaderServer.Item();
            item.id = "0000000000c00304";
            item.num = 0xc00304L;
            item.title = "Fresh herbs";
            item.author = "Lou Marsh";
            item.link = link;
            item.content = "<p>Basil and mint.</p><img src=\"" + server.base + "/images/kitchen-4.png\">";
            // Timestamps are in microseconds, taken from the current milliseconds times 1000.
            item.timestampUsec = System.currentTimeMillis() * 1000L;
            item.feed = server.feeds.get("feed/" + server.base + "/feeds/kitchen-notes");
            item.feed.items.add(item);
            server.items.put(item.num, item);
            final ReaderServer.Item episode = new ReaderServer.Item(); // enclosures: audio, then its cover
            episode.id = "00000000000a0105";
            episode.num = 0xa0105L;
            episode.title = "Podcast";
            episode.link = server.base + "/articles/tech-5.html";
            episode.content = "<p>Show notes.</p>";
            episode.enclosure = new ArrayList<>();
            for (String href : new String[] {"/media/episode.mp3", "/images/episode-cover.png"}) {
                final ReaderServer.Enclosure enclosure = new ReaderServer.Enclosure();
                enclosure.href = server.base + href;
                // The enclosure type follows the file ending: the .png is an image, the .mp3 is
                // audio.
                enclosure.type = href.endsWith(".png") ? "image/png" : "audio/mpeg";
                episode.enclosure.add(enclosure);
            }
            episode.timestampUsec = System.currentTimeMillis() * 1000L;
            episode.feed = server.feeds.get("feed/" + server.base + "/feeds/tech-daily");
            episode.feed.items.add(episode);
            server.items.put(episode.num, episode);
        }
        Synced.sync(categories);
        // the item's thumbnail is its image enclosure
        assertEquals(HTTPHelper.INSTANCE.getImageCachePath(categories, server.base + "/images/episode-cover.png"), DatabaseUtils.stringForQuery(
                FeedsSyncOpenHelper.getFeedsDB(categories), "SELECT thumb_local_path FROM Content WHERE foreign_Item_id = (SELECT _id FROM Item WHERE item_id LIKE '%a0105')", null));

        // Cache paths are derived from the source URL, so the test can find each file from the
        // address alone.
        final File page = new File(HTTPHelper.INSTANCE.getHTMLCachePath(categories, link));
        final String html = Util.readStringFromFile(page);
        final String articleImage = HTTPHelper.INSTANCE.getImageCachePath(categories, server.base + "/images/article-0000000000c00304.png");
        final String css = HTTPHelper.INSTANCE.getHTMLCachePath(categories, server.base + "/static/article.css");
        final String contentImage = HTTPHelper.INSTANCE.getImageCachePath(categories, server.base + "/images/kitchen-4.png");
        // The cached page keeps its original address as base, while the image and stylesheet
        // references point at local cache files.
        assertTrue(html, html.contains("<base href=\"" + link + "\""));
        assertTrue(html, html.contains("src=\"file:///" + articleImage + "\""));
        assertTrue(html, html.contains("href=\"file:///" + css + "\""));
        // The inline image from the item's content is cached too, along with the article image and
        // the stylesheet.
        assertTrue(new File(articleImage).length() > 0 && new File(css).length() > 0 && new File(contentImage).length() > 0);
        assertFalse(new File(HTTPHelper.INSTANCE.getHTMLCachePath(categories, server.base + "/articles/kitchen-3.html")).exists());

        // the preview opens the cached page
        final ListView labels = list(categories);
        // The new item takes Unlabeled from 3 to 4.
        waitFor(() -> rows(labels).contains("Unlabeled|4|"));
        click(labels, 6);
        final Activity feeds = next(categories);
        click(list(feeds), 1);
        final Activity items = next(feeds);
        final ListView itemRows = list(items);
        // The new item is the first row of its feed.
        assertEquals("Fresh herbs||", rows(itemRows).get(0));
        click(itemRows, 0);
        items.findViewById(R.id.items_list_expanded_menu_ext_browser).performClick();
        final Activity preview = next(items);
        final ShadowWebView web = shadowOf((WebView) preview.findViewById(R.id.activity_items_preview_webView));
        // A cached page is loaded as data with the article link as base URL instead of by address.
        assertEquals(link, web.getLastLoadDataWithBaseURL().baseUrl);
        // in the theme's colours
        assertEquals(ThemeHelper.INSTANCE.getThemedHtml(html), web.getLastLoadDataWithBaseURL().data);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains(ThemeHelper.VIEW_THEME_WEBPREVIEW_STYLE));

        // read on the server, the item goes at the next sync and its files with it
        synchronized (server) {
            server.user(Synced.EMAIL).read.add(0xc00304L);
        }
        Synced.sync(categories);
        // Once the item is read on the server, the sync drops it and deletes its page, both images
        // and the stylesheet.
        assertFalse(page.exists() || new File(articleImage).exists() || new File(css).exists() || new File(contentImage).exists());
        // Images belonging to other Kitchen Notes items stay in the cache.
        assertTrue(new File(HTTPHelper.INSTANCE.getImageCachePath(categories, server.base + "/images/kitchen-2.png")).exists());
        assertTrue(new File(HTTPHelper.INSTANCE.getImageCachePath(categories, server.base + "/images/kitchen-1-photo.png")).exists());
    }
}
