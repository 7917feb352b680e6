/*
 * Opens the about screens through the drawer of a started MainActivity and checks what they show.
 * The imprint loads its web page when online; when offline it loads a bundled copy written to app
 * files. The other checks cover the legal notes text, the terms screen whose quick taps upload
 * queued measurements, the privacy text, and InfoActivity's timed close. open starts the activity,
 * taps a drawer button, waits until the given view is visible and returns it.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.enums.RssItemTypes;
import com.alvonia.insight.enums.RssRequestTypes;
import com.alvonia.insight.manager.RssManager;
import com.alvonia.insight.rssapp.AppTest;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.gui.InfoActivity;
import com.alvonia.insight.rssapp.gui.MainActivity;
import com.alvonia.insight.rssreader.views.RssWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The imprint, legal notes, terms, privacy and info screens. */
public class AboutScreensTest extends AppTest {

    private MainActivity activity;

    private View open(int button, int view) {
        activity = startMain();
        activity.findViewById(button).performClick();
        // The view appears only after the fragment transaction runs and may exist before it is
        // visible, so both are polled.
        idleUntil(() -> activity.findViewById(view) != null && activity.findViewById(view).getVisibility() == View.VISIBLE);
        return activity.findViewById(view);
    }

    /**
     * Finds the RssWebView inside the imprint view and returns the URL it last loaded.
     */
    private String imprintPage() {
        RssWebView page = find(activity.findViewById(R.id.imprintView), RssWebView.class);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void imprintLoadsItsPageOnlineAndTheBundledCopyOffline() {
        open(R.id.buttonMenuImprint, R.id.imprintView);
        assertEquals("http://localhost:47831/imprint.html", imprintPage());
        // Online, the scroll view is hidden while the web page shows.
        assertEquals(View.GONE, activity.findViewById(R.id.scrollViewImprint).getVisibility());

        // With no active network, the next imprint load must use the offline copy. Switching to
        // terms first makes the imprint screen open afresh.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.buttonMenuTerms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.buttonMenuImprint).performClick();
        idleUntil(() -> activity.findViewById(R.id.imprintView) != null);

        assertTrue(imprintPage().endsWith("/files/rss/imprint/initial_offline_imprint.mht"));
        // The offline copy must exist under app files and be non-empty.
        assertTrue(new java.io.File(activity.getFilesDir(), "rss/imprint/initial_offline_imprint.mht").length() > 0);
    }

    @Test
    public void legalNotesShowTheVersionAndBuild() {
        TextView text = (TextView) open(R.id.buttonMenuLegal, R.id.textViewLegalNotes);
        assertTrue(text.getText().toString().contains("Version 1.3.5 (Build 2022031601)"));
    }

    @Test
    public void quickTapsOnTheTermsUploadTheQueuedMeasurements() throws Exception {
        // One feed request is started and finished so that a measurement is queued for upload.
        RssManager feeds = new RssManager(app);
        feeds.startListening();
        feeds.onNewRssItemRequest("", "http://localhost:47831/feeds/news.xml", "", false, RssItemTypes.Feed, RssRequestTypes.Reading);
        feeds.onRssItemRequestFinished();
        View terms = open(R.id.buttonMenuTerms, R.id.textViewTerms);
        assertTrue(((TextView) terms).getText().toString().startsWith(activity.getString(R.string.menu_terms)));

        // Twelve quick taps on the terms text trigger the debug upload, announced by a toast.
        for (int i = 0; i < 12; i++) {
            terms.performClick();
        }

        assertEquals("DEBUG_UPLOAD", ShadowToast.getTextOfLatestToast());
        // The server counts a file before the app drops it from the queue, so the wait is for the queue.
        idleUntil(() -> InsightCore.getUploadManager().getQueuedFiles().length == 0);
        // Exactly one file reaches the server.
        assertEquals(1, server.received().size());
    }

    @Test
    public void privacyScreenShowsItsText() {
        TextView text = (TextView) open(R.id.buttonMenuPrivacy, R.id.textViewTerms);
        assertTrue(text.getText().toString().startsWith(activity.getString(R.string.menu_privacy)));
        assertTrue(text.getText().toString().contains("The app measures the network of this device"));
    }

    @Test
    public void infoActivityClosesItselfAfterThreeSeconds() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // At 2900 ms the activity is still open and by 3100 ms it has finished, so its timer falls
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(!info.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(info.isFinishing());
    }
}
