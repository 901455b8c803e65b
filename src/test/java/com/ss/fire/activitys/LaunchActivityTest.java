/*
 * Tests the launch screen's permission flow. Robolectric starts each permission prompt as an
 * activity for result, and answer feeds a result back to it. Test by test, grant, plain denial,
 * and denial with "don't ask again" each end with the game's MainActivity started. A launch over a
 * running task finishes at once, and start-up removes the downloads folder. Each test builds its
 * activity from a launcher intent.
 */
package com.ss.fire.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.fire.unitybridge.MainActivity;
import com.pelvatia.wdyy.commander.R;
import com.ss.fire.utils.StoreInfo;
import com.ss.fire.views.PermissionsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * assertArrayEquals compares order too, so these must be in the order the activity requests
     * them.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Gives every permission the same result, e.g. five PERMISSION_DENIED values for one denial.
     */
    private static int[] results(int result) {
        int[] results = new int[PERMISSIONS.length];
        java.util.Arrays.fill(results, result);
        return results;
    }

    /** Answers the permission prompt the way the system does, through the activity's result dispatch. */
    private static void answer(LaunchActivity activity, int result) {
        // Takes the prompt from the for-result queue. The next line also drains the plain
        // started-activity queue, so a later getNextStartedActivity returns the game intent
        // instead of this prompt.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(prompt, shadowOf(activity).getNextStartedActivity());
        // The extras use the platform's keys for permission names and results, which Activity
        // turns into an onRequestPermissionsResult call.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results(result)));
    }

    private static LaunchActivity launch() {
        // setup() runs create, start and resume, so the permission request has already been made
        // on return.
        return Robolectric.buildActivity(LaunchActivity.class, launcherIntent()).setup().get();
    }

    @Test
    public void startShowsLogoAndAsksForTheFivePermissions() {
        LaunchActivity activity = launch();

        ImageView logo = activity.findViewById(R.id.launchimageView);
        assertEquals(R.drawable.app_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void grantingOpensTheGameClosesTheLaunchScreenAndRecordsTheFirstRun() {
        LaunchActivity activity = launch();
        // The first-run flag must start false; otherwise the last assertion would prove nothing.
        assertFalse(StoreInfo.isPermissionCompleted(activity));

        answer(activity, PackageManager.PERMISSION_GRANTED);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(StoreInfo.isPermissionCompleted(activity));
    }

    @Test
    public void launcherOverARunningTaskClosesAtOnce() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launcherIntent());
        // This must be set before create(), because the activity checks whether it is the task
        // root in onCreate.
        shadowOf(controller.get()).setIsTaskRoot(false);
        LaunchActivity activity = controller.create().get();

        assertTrue(activity.isFinishing());
        // A null request shows the activity finished before asking for any permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    private static PermissionsDialog deny(LaunchActivity activity) {
        answer(activity, PackageManager.PERMISSION_DENIED);
        PermissionsDialog dialog = (PermissionsDialog) ShadowDialog.getLatestDialog();
        // The dialog's title reads as in the layout's text, and it is shown without a negative
        // button.
        assertEquals("授权设置", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertFalse(dialog.findViewById(R.id.dialog_negative).isShown());
        return dialog;
    }

    @Test
    public void aPlainDenialAsksAgainAndTheSecondResultGoesOnToTheGame() {
        LaunchActivity activity = launch();
        // A rationale of true marks the denial as plain. The next test leaves the default of
        // false, which is the "don't ask again" case.
        for (String permission : PERMISSIONS) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }

        // Positive on a plain denial asks again, so the activity stays open and a new prompt is
        // waiting for answer.
        deny(activity).findViewById(R.id.dialog_positive).performClick();
        assertFalse(activity.isFinishing());
        // The activity goes on to the game even though the second answer is another denial.
        answer(activity, PackageManager.PERMISSION_DENIED);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denialsWithDontAskAgainLeadToTheSettingsPageAndTheReturnGoesOnToTheGame() {
        // The controller is kept so the return from the settings page can be simulated with pause
        // and resume.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launcherIntent()).setup();
        LaunchActivity activity = controller.get();

        deny(activity).findViewById(R.id.dialog_positive).performClick();

        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(settings, shadowOf(activity).getNextStartedActivity());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's package, so the app's own details page opens.
        assertEquals("package:com.pelvatia.wdyy.commander", settings.getDataString());
        assertFalse(activity.isFinishing());

        // Coming back from settings must raise a new prompt; answer would fail on a null
        // for-result entry if none is started.
        controller.pause().resume();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startRemovesTheDownloadsFolderWithItsFiles() throws Exception {
        File downloads = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(downloads, "game/patch.bin");
        // Both calls must succeed, so the folder holds a nested file and only a recursive delete
        // can remove it.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());

        // The deletion is checked after start and pause.
        Robolectric.buildActivity(LaunchActivity.class, launcherIntent()).setup().pause();

        assertFalse(downloads.exists());
    }
}
