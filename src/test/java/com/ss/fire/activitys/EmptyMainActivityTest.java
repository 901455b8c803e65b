/*
 * Runs EmptyMainActivity through a full lifecycle and reads its log entries back, in order, from
 * ShadowLog under the activity's tag.
 */
package com.ss.fire.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmptyMainActivityTest {

    @Test
    public void opensItsLayoutUnderAppCompatAndLogsItsLifecycle() {
        ActivityController<EmptyMainActivity> controller = Robolectric.buildActivity(EmptyMainActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        // A null support action bar shows that the theme applied under AppCompat has no action
        // bar.
        assertTrue(controller.get().getSupportActionBar() == null);

        // Delivers a new intent and then tears the activity down, so each lifecycle callback gets
        // a chance to log.
        controller.newIntent(new Intent("again")).pause().stop().destroy();

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EmptyMainActivity")) {
            logged.add(item.msg);
        }
        // onStart and onStop are absent from the list, so the test expects the activity to log
        // only these five callbacks.
        assertEquals(java.util.Arrays.asList("onCreate", "onResume", "onNewIntent", "onPause", "onDestroy"), logged);
    }
}
