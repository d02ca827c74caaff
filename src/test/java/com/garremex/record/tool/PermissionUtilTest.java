/*
 * Drives PermissionUtil's activity and fragment request paths under Robolectric, recording each
 * listener callback into one shared string so a test can assert on the exact order of answers. A
 * request reaches the shadow activity as a pending permission request. The answer helper flushes
 * the main looper, checks what was asked, feeds a result back and flushes again so callbacks run
 * before the assertion. Pre-granted permissions, an ignored app op and an empty list cover answers
 * that come without asking Android.
 */
package com.garremex.record.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
    /**
     * Each callback appends its word, so two answers in one test read in call order, such as
     * "denieddenied".
     */
    private final StringBuilder answers = new StringBuilder();
    private final PermissionUtil.IPermissionListener listener = new PermissionUtil.IPermissionListener() {
        @Override
        public void permissionGranted() {
            answers.append("granted");
        }

        @Override
        public void permissionDenied() {
            answers.append("denied");
        }
    };

    private void answer(String[] permissions, int result) {
        // Runs queued main-looper work so any pending request is recorded on the shadow activity
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        int[] results = new int[permissions.length];
        // Only the last permission gets the given result. The others stay 0, which equals
        // PERMISSION_GRANTED, so passing PERMISSION_DENIED makes exactly one entry denied, and
        // that alone must decide the answer.
        results[results.length - 1] = result;
        activity.onRequestPermissionsResult(request.requestCode, permissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activityRequestAnswersGranted() {
        PermissionUtil.requestPermissionForActivity(activity, listener, "", PermissionUtil.home_permissions);
        answer(PermissionUtil.home_permissions, PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", answers.toString());
    }

    @Test
    public void fragmentRequestAnswersGranted() {
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        PermissionUtil.requestPermissionForFragment(fragment, listener, "", PermissionUtil.scan_permissions);
        answer(PermissionUtil.scan_permissions, PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", answers.toString());
    }

    @Test
    public void oneDeniedOrAppOpBlockedAnswersDenied() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_CALL_PHONE,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        // Both permissions are granted, but the CALL_PHONE app op is set to ignored, so this first
        // request is still expected to answer denied; the scan request then answers denied through
        // the shadow.
        PermissionUtil.requestPermissionForActivity(activity, listener, "", Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        PermissionUtil.requestPermissionForActivity(activity, listener, "", PermissionUtil.scan_permissions);
        answer(PermissionUtil.scan_permissions, PackageManager.PERMISSION_DENIED);
        assertEquals("denieddenied", answers.toString());
    }

    @Test
    public void emptyListAnswersDeniedAndGrantedAnswersGrantedWithoutAsking() {
        // An empty list must answer denied, and no request may reach the activity.
        PermissionUtil.requestPermissionForActivity(activity, listener, "");
        shadowOf(activity.getApplication()).grantPermissions(PermissionUtil.call_phone_permissions);
        PermissionUtil.requestPermissionForActivity(activity, listener, "", PermissionUtil.call_phone_permissions);
        shadowOf(Looper.getMainLooper()).idle();
        // Null shows that neither call asked Android; the granted list answered from the grant
        // alone.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("deniedgranted", answers.toString());
    }
}
