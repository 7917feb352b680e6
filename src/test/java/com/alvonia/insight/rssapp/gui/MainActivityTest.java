/*
 * Drives MainActivity under Robolectric. It covers the first start's terms dialog, the drawer
 * buttons and menu items that swap fragments in the content frame, and the back button's three
 * steps. It also covers the drawer lock during a speed test, the permission explanation dialog,
 * the upload at start, and the screen named by a notification extra. firstStart builds the
 * activity directly and returns the latest dialog. shown reads whichever fragment fills the
 * content frame. Fragment transactions run later on the looper, so tests wait with idleUntil
 * before comparing classes.
 */
package com.alvonia.insight.rssapp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.rssapp.AppSettings;
import com.alvonia.insight.rssapp.AppTest;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.gui.fragments.HistoryFragment;
import com.alvonia.insight.rssapp.gui.fragments.ImprintFragment;
import com.alvonia.insight.rssapp.gui.fragments.LegalNotesFragment;
import com.alvonia.insight.rssapp.gui.fragments.PerformanceContainerFragment;
import com.alvonia.insight.rssapp.gui.fragments.PerformanceHistoryFragment;
import com.alvonia.insight.rssapp.gui.fragments.PrivacyPolicyFragment;
import com.alvonia.insight.rssapp.gui.fragments.RssListFragment;
import com.alvonia.insight.rssapp.gui.fragments.SettingsFragment;
import com.alvonia.insight.rssapp.gui.fragments.SpeedtestFragment;
import com.alvonia.insight.rssapp.gui.fragments.TermsFragment;
import com.alvonia.insight.rssapp.util.PermissionUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's start and its navigation. */
public class MainActivityTest extends AppTest {

    /**
     * Set by each test before shown() or any view lookup reads it.
     */
    private MainActivity activity;

    /**
     * Returns null while no fragment is attached to the content frame, so class checks on it are
     * simply false until a transaction has run.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * With no terms accepted yet, the latest dialog after setup is the terms dialog that the tests
     * press.
     */
    private Dialog firstStart() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startShowsTheFirstFeedWithTheDrawerClosed() {
        // The first feed fills its list asynchronously, so the test waits for its three items
        // before checking the fragment and drawer.
        activity = startMain();
        ListView list = activity.findViewById(R.id.rssList);
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertTrue(shown() instanceof RssListFragment);
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.navigation_drawer)));
    }

    @Test
    public void acceptingTheTermsNeedsBothBoxesAndTurnsMonitoringOn() {
        Dialog terms = firstStart();
        assertTrue(terms.isShowing());
        // Accept stays disabled until both boxes are checked; one box alone is not enough.
        assertFalse(terms.findViewById(R.id.buttonAccept).isEnabled());
        ((CheckBox) terms.findViewById(R.id.dialogTermsCheck)).setChecked(true);
        assertFalse(terms.findViewById(R.id.buttonAccept).isEnabled());
        ((CheckBox) terms.findViewById(R.id.dialogPrivacyCheck)).setChecked(true);
        assertTrue(terms.findViewById(R.id.buttonAccept).isEnabled());

        // Accepting must store both acknowledgements, enable passive monitoring, set the core's
        // coverage_mapper preference and the background test, and close the dialog.
        terms.findViewById(R.id.buttonAccept).performClick();

        AppSettings settings = new AppSettings(app);
        assertTrue(settings.getAckTerms() && settings.getAckPrivacy() && settings.getPassiveMonitoringEnabled());
        assertTrue(app.getSharedPreferences("insight_core", 0).getBoolean("coverage_mapper", false));
        assertTrue(InsightCore.getBackgroundTestServiceEnabled());
        assertFalse(terms.isShowing());
    }

    @Test
    public void cancellingTheTermsClosesTheApp() {
        // Cancel finishes the activity without storing the privacy acknowledgement.
        firstStart().findViewById(R.id.buttonCancel).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(new AppSettings(app).getAckPrivacy());
    }

    @Test
    public void highlightedWordsOpenTheFullTexts() {
        Dialog terms = firstStart();
        // Each pair is a dialog text view and the string its first clickable span must cover.
        // Clicking that span must open an alert titled with the same string.
        int[][] links = {{R.id.dialogTermMsg, R.string.menu_terms}, {R.id.dialogTermUseMsg, R.string.menu_privacy}};
        for (int[] link : links) {
            TextView text = terms.findViewById(link[0]);
            Spanned spanned = (Spanned) text.getText();
            ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
            assertEquals(activity.getString(link[1]), spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
            spans[0].onClick(text);
            assertEquals(activity.getString(link[1]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        // After the loop the latest alert is the privacy one, and its message must mention the
        // measurement server.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("measurement server"));
    }

    @Test
    public void eachDrawerButtonAndMenuItemOpensItsScreen() {
        activity = startMain();
        // Each pair is a drawer button id and the fragment class it must bring into the content
        // frame.
        Object[][] buttons = {{R.id.buttonMenuSpeedtest, SpeedtestFragment.class}, {R.id.buttonMenuPerformance, PerformanceContainerFragment.class},
                {R.id.buttonMenuPerformanceHistory, PerformanceHistoryFragment.class}, {R.id.buttonMenuHistory, HistoryFragment.class},
                {R.id.buttonMenuSettings, SettingsFragment.class}, {R.id.buttonMenuPrivacy, PrivacyPolicyFragment.class},
                {R.id.buttonMenuTerms, TermsFragment.class}, {R.id.buttonMenuLegal, LegalNotesFragment.class},
                {R.id.buttonMenuImprint, ImprintFragment.class}};
        for (Object[] button : buttons) {
            activity.findViewById((Integer) button[0]).performClick();
            idleUntil(() -> ((Class<?>) button[1]).isInstance(shown()));
        }
        // The third child of the feeds layout opens an RssListFragment whose url argument is the
        // test server's tech feed.
        android.view.ViewGroup feeds = activity.findViewById(R.id.layoutRssFeeds);
        feeds.getChildAt(2).performClick();
        idleUntil(() -> shown() instanceof RssListFragment && "http://localhost:47831/feeds/tech.xml".equals(shown().getArguments().getString("url")));

        // Menu items must reach three of the same screens as the drawer.
        Object[][] items = {{R.id.action_performance, PerformanceContainerFragment.class},
                {R.id.action_performance_history, PerformanceHistoryFragment.class}, {R.id.action_speedtest, SpeedtestFragment.class}};
        for (Object[] item : items) {
            shadowOf(activity).clickMenuItem((Integer) item[0]);
            idleUntil(() -> ((Class<?>) item[1]).isInstance(shown()));
        }
    }

    @Test
    public void backOpensTheDrawerThenWarnsThenLeaves() {
        activity = startMain();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // First back opens the drawer, second shows the close warning toast, and third finishes;
        // the activity must still be running after the first two.
        activity.onBackPressed();
        // The drawer slides as the window is drawn.
        idleUntil(() -> {
            // No frames are drawn in the test, so each poll advances the slide by hand.
            drawer.computeScroll();
            return drawer.isDrawerOpen(activity.findViewById(R.id.navigation_drawer));
        });
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.menu_warning_close), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runningTestLocksTheDrawer() {
        activity = startMain();
        // The start button exists only after the speed test fragment's view is attached.
        activity.findViewById(R.id.buttonMenuSpeedtest).performClick();
        idleUntil(() -> activity.findViewById(R.id.buttonStart) != null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // While a test runs the drawer is locked closed, so back must not open it.
        activity.findViewById(R.id.buttonStart).performClick();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(activity.findViewById(R.id.navigation_drawer)));
        activity.onBackPressed();
        assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.navigation_drawer)));

        // A second press on start ends the locked state; the unlock may need looper work, hence
        // the wait.
        activity.findViewById(R.id.buttonStart).performClick();
        idleUntil(() -> drawer.getDrawerLockMode(activity.findViewById(R.id.navigation_drawer)) == DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Test
    public void deniedPermissionsGiveTheExplanationDialog() {
        // With privacy already acknowledged no terms dialog appears, and the activity's start-up
        // permission request is captured.
        new AppSettings(app).setAckPrivacy(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;

        // Three results of -1 (PERMISSION_DENIED) deny everything; the array assumes exactly three
        // permissions were asked.
        activity.onRequestPermissionsResult(PermissionUtils.REQUEST_CODE, asked, new int[]{-1, -1, -1});

        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        assertEquals(activity.getString(R.string.runtime_permission_title),
                ((TextView) explanation.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void withAllPermissionsInPowerSavingTheQueueIsUploaded() {
        // An upload queued before start; with power saving on, the start must send it, and the
        // server sees one body containing it.
        InsightCore.getUploadManager().queue("rss", "{\"url\":\"queued\"}");
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);

        activity = startMain();

        idleUntil(() -> server.received().size() == 1);
        assertTrue(server.received().values().iterator().next().contains("queued"));
    }

    @Test
    public void notificationExtraOpensTheScreenItNames() {
        new AppSettings(app).setAckPrivacy(true);
        // The extra holds a drawer button id, and the activity opens that button's screen.
        Intent tap = new Intent(app, MainActivity.class).putExtra("NOTIFICATION_MAIN_SWITCH_KEY", R.id.buttonMenuPerformanceHistory);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        activity = controller.get();
        idleUntil(() -> shown() instanceof PerformanceHistoryFragment);

        // Leaving the app and coming back keeps the screen the user chose since.
        activity.findViewById(R.id.buttonMenuSpeedtest).performClick();
        idleUntil(() -> shown() instanceof SpeedtestFragment);
        // A full stop-and-restart cycle must keep the screen the user picked since, even though
        // the intent still carries the notification extra.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof SpeedtestFragment);
    }
}
