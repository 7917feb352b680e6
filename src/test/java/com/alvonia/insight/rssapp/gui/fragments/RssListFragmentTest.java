/*
 * Robolectric tests of the news reader on the local server's news and tech feeds, started from
 * MainActivity. The LoadingWebView shadow takes the place of WebView: loadUrl reports a finished
 * page at once while its static loads flag is true, and saveWebArchive writes the last loaded URL
 * into the target file. openNews opens the app and polls until the list holds the news feed's
 * three articles. shownUrl, article and row read the content fragment's url argument and the
 * adapter's items and fresh row views. The loads flag is static and so outlives a single test,
 * which is why the timeout test puts it back in a finally block.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvonia.insight.rssapp.AppTest;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.gui.MainActivity;
import com.alvonia.insight.rssreader.adapter.RssListAdapter;
import com.alvonia.insight.rssreader.dao.ArticleDao;
import com.alvonia.insight.rssreader.model.Article;
import com.alvonia.insight.rssreader.utils.StringUtils;
import com.alvonia.insight.rssreader.views.OnCachingItemChangedListener;
import com.alvonia.insight.rssreader.views.P3RssListView;
import com.alvonia.insight.rssreader.views.RssWebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The news reader on the two feeds of the local server. */
@Config(shadows = RssListFragmentTest.LoadingWebView.class)
public class RssListFragmentTest extends AppTest {

    /**
     * The news feed's URL, also hashed with StringUtils.md5 to build the preference keys used by
     * the reader.
     */
    private static final String NEWS = "http://localhost:47831/feeds/news.xml";

    /**
     * Stands in for the device's browser engine: a page loads at once, and saving writes the
     * archive file.
     */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /** False while a test has pages never finish loading, as on a stalled connection. */
        static boolean loads = true;

        /**
         * Success callbacks fire before super.loadUrl records the URL, and only while loads is
         * true; with false a page never finishes.
         */
        @Override
        @Implementation
        protected void loadUrl(String url) {
            if (loads) {
                performSuccessfulPageLoadClientCallbacks();
            }
            super.loadUrl(url);
        }

        /**
         * Writing the URL's bytes is enough for the tests, which only check that the archive file
         * exists; the stream is closed even if the write throws.
         */
        @Implementation
        protected void saveWebArchive(String filename) throws IOException {
            try (FileOutputStream out = new FileOutputStream(filename)) {
                out.write(getLastLoadedUrl().getBytes());
            }
        }
    }

    private MainActivity activity;
    private ListView list;

    /**
     * Three is the article count of the news feed as served; the list is re-read from the activity
     * each time it is opened.
     */
    private void openNews() {
        activity = startMain();
        list = activity.findViewById(R.id.rssList);
        idleUntil(() -> list.getAdapter().getCount() == 3);
    }

    /**
     * Reads the url argument of the fragment in content_frame, which tells which feed is shown.
     */
    private String shownUrl() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments().getString("url");
    }

    private Article article(int position) {
        return (Article) list.getAdapter().getItem(position);
    }

    /**
     * Passing null instead of a recycled view makes a new row each call, so every row() call shows
     * the adapter's current state.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void feedShowsItsArticlesNewestFirstWithDateAndText() {
        openNews();
        assertEquals("Faster mobile networks in the city", article(0).getTitle());
        // Publication dates must fall from item to item: newest first.
        assertTrue(article(0).getPubDate().after(article(1).getPubDate()));
        assertTrue(article(1).getPubDate().after(article(2).getPubDate()));
        // The link and the description are whole, though the feed splits them at &amp;.
        assertEquals("http://localhost:47831/articles/city-networks.html?feed=news&src=rss", article(0).getLink());
        View row = row(0);
        assertEquals("Operators add 5G cells in the city centres & along the main roads.",
                ((TextView) row.findViewById(R.id.rss_item_description_textview)).getText().toString());
        assertEquals("10.12.26 08:30", ((TextView) row.findViewById(R.id.rss_item_time_textview)).getText().toString());
    }

    @Test
    public void pullToRefreshAfterSwitchingFeedsLoadsTheChangedFeed() throws IOException {
        openNews();
        ViewGroup feeds = activity.findViewById(R.id.layoutRssFeeds);
        // Child 2 opens the tech feed and child 0 the news feed again; switching builds a new
        // list, so the list is looked up once more.
        feeds.getChildAt(2).performClick();
        idleUntil(() -> shownUrl().endsWith("tech.xml"));
        feeds.getChildAt(0).performClick();
        idleUntil(() -> shownUrl().equals(NEWS));
        list = activity.findViewById(R.id.rssList);
        idleUntil(() -> list.getAdapter().getCount() == 3);
        String feed = new String(Files.readAllBytes(new File("stubs/site/feeds/news.xml").toPath()));
        // The served news feed gets a new first item dated after the others, while the rest of the
        // file stays as on disk.
        server.put("/feeds/news.xml", feed.replaceFirst("<item>", "<item><title>Breaking</title><link>http://localhost:47831/articles/breaking.html</link>"
                + "<pubDate>Sat, 12 Dec 2026 10:00:00 +0100</pubDate><description>Now.</description></item><item>"));
        P3RssListView rssListView = activity.findViewById(R.id.rssListView);
        // Calls the pull-to-refresh handler directly, as a swipe would.
        rssListView.onRefresh();

        idleUntil(() -> list.getAdapter().getCount() > 3);
        assertEquals("Breaking", article(0).getTitle());
        // Waiting for the refresh to end keeps it from running on after the test.
        idleUntil(() -> !rssListView.isRefreshing());
    }

    @Test
    public void reopenedFeedReturnsToTheLastSeenArticleOnlyWithinSixteenHours() {
        openNews();
        ViewGroup feeds = activity.findViewById(R.id.layoutRssFeeds);
        // The reader's own preferences file, keyed by the hash of the feed URL.
        SharedPreferences prefs = app.getSharedPreferences("com.rssreader.lib", Context.MODE_PRIVATE);
        String feed = StringUtils.md5(NEWS);
        String lastSeen = article(2).getId();
        List<Integer> positions = new ArrayList<>();
        // With the last visit 20 hours back the feed must start at the top, position 0; with 1
        // hour back it must return to the saved third article, position 2.
        for (long hoursAway : new long[]{20, 1}) {
            feeds.getChildAt(2).performClick();
            idleUntil(() -> shownUrl().endsWith("tech.xml"));
            // Written only once the tech feed is shown, so these values are what the news feed
            // finds when it is opened again; commit writes them before the click.
            prefs.edit().putLong("last_opened_" + feed, System.currentTimeMillis() - hoursAway * 3600 * 1000)
                    .putString("lastposition_" + feed, lastSeen).commit();
            feeds.getChildAt(0).performClick();
            idleUntil(() -> shownUrl().equals(NEWS));
            list = activity.findViewById(R.id.rssList);
            idleUntil(() -> list.getAdapter().getCount() == 3);
            positions.add(list.getSelectedItemPosition());
        }
        assertEquals(List.of(0, 2), positions);
    }

    @Test
    public void tappedArticleIsMarkedReadAndShownAndBackReturnsToTheList() {
        openNews();
        // Unread at first: the row's read marker is not activated.
        assertFalse(row(1).findViewById(R.id.rss_item_read_state_view).isActivated());
        list.performItemClick(row(1), 1, 0);
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RssListFragment.ArticleFragment);
        RssWebView page = find(activity.findViewById(R.id.content_frame), RssWebView.class);
        // The article view must have loaded the article's own link.
        assertEquals(article(1).getLink(), shadowOf(page).getLastLoadedUrl());

        activity.onBackPressed();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RssListFragment);

        // The read state is stored: a new ArticleDao for the feed returns item 1 as read.
        assertTrue(new ArticleDao(NEWS).getItems(app, 50).get(1).isRead());
        ListView shown = activity.findViewById(R.id.rssList);
        assertTrue(((Article) shown.getAdapter().getItem(1)).isRead());
        assertTrue(shown.getAdapter().getView(1, null, shown).findViewById(R.id.rss_item_read_state_view).isActivated());
    }

    @Test
    public void savingAndDeletingTheOfflineCopyChangeItsMarker() {
        openNews();
        File archive = new File(StringUtils.getWebArchivePath(activity, article(0).getId()));
        // Tapping the offline marker starts a save and shows its spinner at once.
        row(0).findViewById(R.id.rss_item_offline_read_view).performClick();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.rss_item_offline_indermediate_view).getVisibility());

        // The shadow's saveWebArchive creates the file; then the marker shows again, activated.
        idleUntil(archive::exists);
        idleUntil(() -> row(0).findViewById(R.id.rss_item_offline_read_view).getVisibility() == View.VISIBLE);
        assertTrue(row(0).findViewById(R.id.rss_item_offline_read_view).isActivated());

        // A second tap deletes the archive and deactivates the marker without waiting on the
        // looper.
        row(0).findViewById(R.id.rss_item_offline_read_view).performClick();
        assertFalse(archive.exists());
        assertFalse(row(0).findViewById(R.id.rss_item_offline_read_view).isActivated());
    }

    @Test
    public void aSaveThatTimesOutIsReportedOnTheMainThreadAndClearsItsSpinner() {
        openNews();
        Thread[] reportedOn = new Thread[1];
        ((RssListAdapter) list.getAdapter()).setCachingListener(new OnCachingItemChangedListener() {
            @Override
            public void onCachingStarted(String mainUrl, String targetUrl, int size) {
            }

            @Override
            public void onCachingFinished(String mainUrl, String targetUrl, int index, boolean success) {
                reportedOn[0] = Thread.currentThread();
            }
        });
        // Pages now never finish loading, so the save can only end through its timeout.
        LoadingWebView.loads = false;
        try {
            row(0).findViewById(R.id.rss_item_offline_read_view).performClick();
            assertEquals(View.VISIBLE, row(0).findViewById(R.id.rss_item_offline_indermediate_view).getVisibility());

            idleUntil(() -> reportedOn[0] != null);
            // The finish must be reported on the main looper's thread.
            assertEquals(Looper.getMainLooper().getThread(), reportedOn[0]);
            // Afterwards the spinner must be gone and the marker not activated, as the save
            // failed.
            idleUntil(() -> row(0).findViewById(R.id.rss_item_offline_indermediate_view).getVisibility() != View.VISIBLE);
            assertFalse(row(0).findViewById(R.id.rss_item_offline_read_view).isActivated());
        } finally {
            LoadingWebView.loads = true;
        }
    }

    @Test
    public void savingIntoAFullPageCacheDeletesItsOldestArchive() throws IOException {
        openNews();
        // Places old.mht in the same folder as the article archives.
        File old = new File(new File(StringUtils.getWebArchivePath(activity, "old")).getParentFile(), "old.mht");
        // 6,000,000 zero bytes, which this test expects to fill the page cache.
        Files.write(old.toPath(), new byte[6_000_000]);
        // Saved after the start, which made the imprint folder beside it.
        old.setLastModified(new File(old.getParentFile(), "imprint").lastModified() + 1000);

        row(1).findViewById(R.id.rss_item_offline_read_view).performClick();

        // Saving another article must delete the oldest archive to make room.
        idleUntil(() -> new File(StringUtils.getWebArchivePath(activity, article(1).getId())).exists());
        assertFalse(old.exists());
    }

    @Test
    public void offlineTheSavedCopyIsShownAndAnUnsavedOneGivesTheNoConnectionDialog() throws IOException {
        openNews();
        File archive = new File(StringUtils.getWebArchivePath(activity, article(2).getId()));
        // A saved copy exists for the third article only.
        Files.write(archive.toPath(), "saved".getBytes());
        // A null active network makes the device count as offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // The first article has no saved copy: the no-connection dialog opens and the list stays
        // in place.
        list.performItemClick(row(0), 0, 0);
        assertEquals(activity.getString(R.string.rss_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RssListFragment);

        list.performItemClick(row(2), 2, 0);
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RssListFragment.ArticleFragment);
        RssWebView page = find(activity.findViewById(R.id.content_frame), RssWebView.class);
        // The saved copy is opened from its file path instead of the article link.
        assertEquals("file://" + archive.getAbsolutePath(), shadowOf(page).getLastLoadedUrl());
    }
}
