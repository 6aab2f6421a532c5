package com.norbenor.live.utilities.permissions;

import android.Manifest;

// The permissions that attachments need (taking, recording, reading and writing files)
public class Permissions {

    public static final String[] appPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    public static String[] getAppPermissions() {
        return appPermissions;
    }
}
