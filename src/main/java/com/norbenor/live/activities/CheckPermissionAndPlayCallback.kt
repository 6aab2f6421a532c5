/*
 * Serves as the PermissionCallback for a complaint's media attachment. When the permissions are
 * granted, it opens AudioActivity or VideoActivity, chosen by isAudio, and passes the activity's
 * attachmentType as "mediaType" and selectHotLine as "hotlineInfo". An ordinary denial shows a
 * toast. A denial that can no longer be asked for shows a dialog that leads to the app's settings.
 * Partial grants are ignored.
 */
package com.norbenor.live.activities

import android.content.Intent
import android.widget.Toast
import com.norbenor.live.utilities.permissions.PermissionsHelper

// Plays a complaint's audio or video attachment once the permissions are granted
class CheckPermissionAndPlayCallback(private val isAudio: Boolean, private val activity: DetailHotlineActivity) :
    PermissionsHelper.PermissionCallback {

    override fun onGranted() {
        val intent = Intent(activity, if (isAudio) AudioActivity::class.java else VideoActivity::class.java)
        intent.putExtra("mediaType", activity.attachmentType)
        intent.putExtra("hotlineInfo", activity.selectHotLine)
        activity.startActivity(intent)
    }

    override fun onDenied() {
        Toast.makeText(activity, "Sorry, cannot access files without permission!", Toast.LENGTH_SHORT).show()
    }

    override fun onDeniedCompletely() {
        PermissionsHelper(activity).askAndOpenSettings(
            "\u0643\u0644\u0646\u0627 \u0628\u0644\u062f\u064a\u0629 needs storage permission to access files, allow permission in settings.",
            "Sorry, cannot access files without permission!"
        )
    }

    override fun onSinglePermissionGranted(permission: Array<String>) {}
}
