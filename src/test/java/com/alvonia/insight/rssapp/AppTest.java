/*
 * Base for Robolectric tests. Each test gets the Robolectric application and a fresh LocalServer,
 * and afterwards the server is closed and two static receiver fields of
 * NotificationBroadcastHandler are cleared. The helpers start MainActivity past its first-run
 * checks, search a view tree, and run the main looper until a condition holds.
 */
package com.alvonia.insight.rssapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alvonia.insight.rssapp.gui.MainActivity;
import com.alvonia.insight.rssapp.receiver.NotificationBroadcastHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * Runs the app as it is set up at its start (PCMagazinApp), with the local server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        // A process holds these receivers once; the next test's app starts without them.
        for (String name : new String[]{"receiver", "historyReceiver"}) {
            // getDeclaredField reaches the fields whatever their visibility, and setAccessible
            // allows writing them. The null target in set() works because the fields are static.
            Field field = NotificationBroadcastHandler.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Starts MainActivity as after an earlier start: terms accepted, permissions granted. */
    protected MainActivity startMain() {
        // setup() drives the activity to the resumed state, so these settings and permissions must
        // be in place before it is called.
        new AppSettings(app).setAckPrivacy(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The first view of the type below the root, depth first, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself is tested first, then its children in index order, and a match in any
        // subtree returns at once. In a layout holding a FrameLayout with a ListView inside,
        // followed by a second ListView, the inner one is returned.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper, with the device's clock keeping pace, until the condition holds, for up to 40 s. */
    public static void idleUntil(BooleanSupplier condition) {
        // 800 rounds of 50 ms give the 40 s limit. Each round advances the looper's clock by 50 ms
        // and also sleeps 50 ms of real time, so work on other threads can progress. The final
        // check fails with a message if the condition is still false.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
