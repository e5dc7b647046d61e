package com.dorromex.traceusmon.face;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and asks for the runtime permissions of the camera and of push notifications on behalf of an Activity.
 * The requests go through the Activity, so their results reach its onRequestPermissionsResult.
 */
public class PermissionsDelegate {

    /** Request codes apart from the ones the screens use themselves (1 and 100 to 104). */
    private static final int REQUEST_CODE_CAMERA = 2001;
    private static final int REQUEST_CODE_PUSH_NOTIFICATIONS = 2002;

    private final Activity activity;

    public PermissionsDelegate(Activity activity) {
        this.activity = activity;
    }

    public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
    }

    /** True only for the answer to {@link #requestCameraPermission()} when it grants the camera. */
    public boolean resultGranted(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_CAMERA) {
            return false;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /** Notifications need a runtime permission only from Android 13 (API 33); below, they are always allowed. */
    public boolean hasPushNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks only from Android 13 (API 33); below, there is nothing to ask. */
    public void requestPushNotificationsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_CODE_PUSH_NOTIFICATIONS);
        }
    }
}
