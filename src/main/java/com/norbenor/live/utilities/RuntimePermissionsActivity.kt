/*
 * requestAppPermissions calls onPermissionsGranted at once when every permission is already
 * granted; otherwise it shows the system request. The result handler calls it only when every
 * answer is a grant, so any denial calls nothing. The requestCode is passed through unchanged so a
 * subclass can tell its requests apart.
 */
package com.norbenor.live.utilities

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

// An activity that asks for runtime permissions and goes on in onPermissionsGranted once all are granted
abstract class RuntimePermissionsActivity : AppCompatActivity() {

    abstract fun onPermissionsGranted(requestCode: Int)

    fun requestAppPermissions(requestedPermissions: Array<String>, requestCode: Int) {
        // all is true for an empty array, so asking for no permissions counts as granted.
        if (requestedPermissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            onPermissionsGranted(requestCode)
        } else {
            ActivityCompat.requestPermissions(this, requestedPermissions, requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled request gives an empty grantResults, which the isNotEmpty check treats as
        // not granted.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onPermissionsGranted(requestCode)
        }
    }
}
