/*
 * isConnectingToInternet is recomputed on each read and is true only when an active network exists
 * and reports itself connected. buildAlertMessageNoGps shows a dialog whose positive button opens
 * the system location settings and whose negative button closes it. Both dereference the context
 * with !!, so a null context throws on first use.
 */
package com.norbenor.live.utilities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.norbenor.live.R

class ConnectionDetector(private val context: Context?) {

    val isConnectingToInternet: Boolean
        get() {
            val connectivityManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

    // Asks the user to switch the GPS on
    fun buildAlertMessageNoGps() {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage(context.resources.getString(R.string.location_settings))
            .setCancelable(false)
            .setPositiveButton(context.resources.getString(R.string.user_setting)) { _, _ ->
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton(context.resources.getString(R.string.alert_cancel)) { dialog, _ -> dialog.cancel() }
        builder.create().show()
    }
}
