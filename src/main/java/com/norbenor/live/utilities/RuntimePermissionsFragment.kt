/*
 * Works like RuntimePermissionsActivity, but the fragment's own requestPermissions routes the
 * answer to this fragment's onRequestPermissionsResult. onPermissionsGranted runs at once if
 * everything is already granted, and after a request only when all answers grant.
 */
package com.norbenor.live.utilities

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

// A fragment that asks for runtime permissions and goes on in onPermissionsGranted once all are granted
abstract class RuntimePermissionsFragment : Fragment() {

    abstract fun onPermissionsGranted(requestCode: Int)

    fun requestAppPermissions(requestedPermissions: Array<String>, requestCode: Int) {
        // requireContext throws if the fragment is not attached, so this must be called while it
        // is.
        if (requestedPermissions.all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }) {
            onPermissionsGranted(requestCode)
        } else {
            requestPermissions(requestedPermissions, requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onPermissionsGranted(requestCode)
        }
    }
}
