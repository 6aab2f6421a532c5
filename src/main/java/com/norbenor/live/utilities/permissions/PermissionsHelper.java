/*
 * requestPermission stores the callback and asks for the whole Permissions.appPermissions set
 * under REQUEST_CODE. The activity must pass its onRequestPermissionsResult to this same instance,
 * which sorts the answers and calls the callback. initAppPermissions and isAppPermissionsAvailable
 * form a separate check; requestPermission asks for every permission whatever missingPermissions
 * holds.
 */
package com.norbenor.live.utilities.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

// Asks for Permissions.appPermissions and reports the answer to a PermissionCallback
public class PermissionsHelper {

    public static final int REQUEST_CODE = 999;

    public interface PermissionCallback {
        void onGranted();

        void onDenied();

        void onDeniedCompletely();

        void onSinglePermissionGranted(String[] permission);
    }

    private final Activity activity;
    /**
     * Filled only by initAppPermissions; until that runs the list is empty and
     * isAppPermissionsAvailable answers true.
     */
    private final List<String> missingPermissions = new ArrayList<>();
    private PermissionCallback callback;

    public PermissionsHelper(Activity activity) {
        this.activity = activity;
    }

    // Finds which of the app's permissions are not granted yet
    public void initAppPermissions() {
        missingPermissions.clear();
        for (String permission : Permissions.appPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
    }

    public boolean isAppPermissionsAvailable() {
        return missingPermissions.isEmpty();
    }

    public void requestPermission(PermissionCallback callback) {
        this.callback = callback;
        ActivityCompat.requestPermissions(activity, Permissions.appPermissions, REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or results reaching an instance that never called
        // requestPermission, are ignored, so an activity may pass every result here.
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        List<String> granted = new ArrayList<>();
        boolean deniedCompletely = false;
        for (int i = 0; i < grantResults.length && i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                deniedCompletely = true;
            }
        }
        // All granted calls only onGranted. For example, with four asked and CAMERA denied but
        // still askable, onSinglePermissionGranted gets the other three and then onDenied runs. An
        // empty result, as after a cancelled request, calls only onDenied.
        if (grantResults.length > 0 && granted.size() == grantResults.length) {
            callback.onGranted();
            return;
        }
        if (!granted.isEmpty()) {
            callback.onSinglePermissionGranted(granted.toArray(new String[0]));
        }
        // One permission denied for good is enough, even when other denials could still be asked
        // again.
        if (deniedCompletely) {
            callback.onDeniedCompletely();
        } else {
            callback.onDenied();
        }
    }

    // Explains why the permissions are needed and offers the app's settings page
    public void askAndOpenSettings(String message, final String cancelMessage) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                        Toast.makeText(activity, cancelMessage, Toast.LENGTH_SHORT).show())
                .show();
    }
}
