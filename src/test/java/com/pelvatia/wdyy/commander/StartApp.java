/*
 * Runs the app under Robolectric, starting from its launcher activity, with a local PayServer
 * listening on port 18080. It prints the visible text of the first screen and grants whatever
 * permissions that screen requested. It then builds and prints each activity the app asks to
 * start, in turn, and stops the server at the end, even on failure.
 */
package com.pelvatia.wdyy.commander;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.fire.activitys.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import payserver.PayServer;

/**
 * Starts the app the way the launcher does, with the pay-server stand-in on the manifest's api_url,
 * grants the permission prompt and prints each screen it reaches. Run by the README's start command;
 * its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PayServer server = new PayServer(18080);
        try {
            Activity activity = Robolectric.buildActivity(LaunchActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            print(activity);
            // The permissions the launch screen asked for during setup are read back from its
            // shadow and granted to the application.
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            System.out.println("Granting " + Arrays.toString(asked));
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(asked);
            int[] granted = new int[asked.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Robolectric shows no permission prompt, so the answer is delivered by calling
            // onRequestPermissionsResult directly, with every entry set to PERMISSION_GRANTED.
            activity.onRequestPermissionsResult(100, asked, granted);
            // Building each started activity may queue further intents, so the loop follows the
            // whole chain until no started intent remains.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() == null) {
                    continue; // an intent to another app, such as WeChat's
                }
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                print(Robolectric.buildActivity(type, next).setup().get());
            }
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        // An activity that finished during setup is marked "(closing)", and a screen with no
        // visible text prints " no text".
        System.out.println("Screen " + activity.getClass().getName() + (activity.isFinishing() ? " (closing)" : "")
                + ":" + (texts.length() == 0 ? " no text" : texts));
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
