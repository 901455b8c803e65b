package com.ss.fire.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageView;

import com.fire.unitybridge.MainActivity;
import com.pelvatia.wdyy.commander.R;
import com.ss.fire.utils.StoreInfo;
import com.ss.fire.views.PermissionsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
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

    private static int[] results(int result) {
        int[] results = new int[PERMISSIONS.length];
        java.util.Arrays.fill(results, result);
        return results;
    }

    private static LaunchActivity launch() {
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
        assertFalse(StoreInfo.isPermissionCompleted(activity));

        activity.onRequestPermissionsResult(100, PERMISSIONS, results(PackageManager.PERMISSION_GRANTED));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(StoreInfo.isPermissionCompleted(activity));
    }

    @Test
    public void launcherOverARunningTaskClosesAtOnce() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launcherIntent());
        shadowOf(controller.get()).setIsTaskRoot(false);
        LaunchActivity activity = controller.create().get();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
