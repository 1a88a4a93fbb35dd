/*
 * The owning activity must forward its onRequestPermissionsResult here, because the system reports
 * the answer only to the activity. Only one callback is held, so a new request replaces any
 * callback still waiting for an answer.
 */
package com.jalvilio.d;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runs the callback at once when every permission is granted, else asks for them and runs it when the
 * answer comes back through onRequestPermissionsResult.
 */
public class PermissionHelper {
    private static final int REQUEST_CODE = 77;
    private final Activity activity;
    private PermissionCallback callback;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void request(String[] permissions, PermissionCallback callback) {
        this.callback = callback;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // As soon as one permission is missing, the whole array is requested, not only the
                // missing ones; an empty array skips the loop and grants at once.
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                return;
            }
        }
        callback.onGranted();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        // An empty result, which Android gives when the request is interrupted, counts as denied.
        // For example, results {GRANTED, DENIED} fold to true & true & false, which is false, so
        // onDenied runs.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }
}
