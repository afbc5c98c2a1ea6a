/*
 * Checks the launcher's permission step. With READ_PHONE_STATE granted it goes straight to
 * activation; otherwise a message and a close button stay on screen. Permission results are fed to
 * onRequestPermissionsResult by hand, with request code 10.
 */
package ru.alvatix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantedPermissionOpensActivation() {
        // The grant comes before setup, so the activation screen is started at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        assertEquals(ActivationActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionShowsMessageAndClose() {
        // Without a grant the screen stays; the controller keeps it built for the callbacks below.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();
        // An interrupted request answers with empty arrays: not a grant.
        start.onRequestPermissionsResult(10, new String[0], new int[0]);
        assertEquals(View.VISIBLE, start.findViewById(R.id.tvPermissions).getVisibility());
        // An explicit denial leaves the message visible too.
        start.onRequestPermissionsResult(10, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, start.findViewById(R.id.tvPermissions).getVisibility());
        // The close button ends the screen.
        start.findViewById(R.id.btCloseStartActivity).performClick();
        assertTrue(start.isFinishing());
    }
}
