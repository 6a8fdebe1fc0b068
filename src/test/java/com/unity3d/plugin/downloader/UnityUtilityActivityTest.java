/*
 * Robolectric tests of UnityUtilityActivity's storage permission flow. If read-external-storage is
 * already granted, the activity must be finishing right after setup. If it is not granted, the
 * activity must request it with request code 6, stay open, and finish once the result arrives,
 * whether the answer is a denial or a grant.
 */
package com.unity3d.plugin.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityUtilityActivityTest {
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void finishesAtOnceWhenGranted() {
        // Granted on the application's shadow before the activity is built, so setup already sees
        // the permission as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        assertTrue(Robolectric.buildActivity(UnityUtilityActivity.class).setup().get().isFinishing());
    }

    @Test
    public void asksAndFinishesOnceAnswered() {
        // Nothing is granted in this test, so each pass builds a fresh activity that must ask;
        // both answers must end in finishing.
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            UnityUtilityActivity activity = Robolectric.buildActivity(UnityUtilityActivity.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The same code 6 is passed back at the result call below.
            assertEquals(6, request.requestCode);
            assertEquals(PERMISSIONS[0], request.requestedPermissions[0]);
            assertFalse(activity.isFinishing());

            activity.onRequestPermissionsResult(6, PERMISSIONS, new int[] {answer});
            assertTrue(activity.isFinishing());
        }
    }
}
