/*
 * The README's start command: runs the app in Robolectric, which stands in for the device here, as
 * the launcher would (PCMagazinApp, then MainActivity), with the local server running. A user's
 * first start is played: the terms dialog is shown, both boxes are ticked and accepted, the
 * permissions asked for are granted. Each screen is saved as a picture under target/ and its
 * texts are printed.
 */
package localserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.gui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        try (LocalServer server = LocalServer.start()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            idle(500);

            Dialog terms = ShadowDialog.getLatestDialog();
            if (terms != null && terms.isShowing()) {
                show("terms dialog", terms.getWindow().getDecorView(), "target/start-terms.png");
                ((CheckBox) terms.findViewById(R.id.dialogTermsCheck)).setChecked(true);
                ((CheckBox) terms.findViewById(R.id.dialogPrivacyCheck)).setChecked(true);
                terms.findViewById(R.id.buttonAccept).performClick();
                idle(200);
            }
            // The dialog that explains the permissions comes first; its OK asks for them.
            Dialog explanation = ShadowDialog.getLatestDialog();
            if (explanation != null && explanation != terms && explanation.isShowing()) {
                explanation.findViewById(android.R.id.button1).performClick();
                idle(200);
            }
            String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                    : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            if (asked != null) {
                shadowOf(activity.getApplication()).grantPermissions(asked);
                int[] granted = new int[asked.length];
                activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
                System.out.println("== permissions granted: " + String.join(", ", asked));
            }

            ListView list = activity.findViewById(R.id.rssList);
            for (int i = 0; i < 200 && (list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
                idle(50);
            }
            idle(1500);
            show("start screen", activity.getWindow().getDecorView(), "target/start-screen.png");
        }
    }

    /** Lets the main looper and the app's threads run for a while, the device's clock keeping pace. */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        } while (System.currentTimeMillis() < end);
    }

    private static void show(String title, View root, String file) throws IOException {
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + title + " (picture: " + file + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
