/*
 * IntentService handles each intent off the main thread, one at a time. The receiver comes from
 * the RECEIVER extra and is kept in resultReceiver for deliverResultToReceiver; without it the
 * intent is dropped. The Geocoder is asked for one address. An IOException gives the
 * service-unavailable message, and an IllegalArgumentException, as for a latitude outside -90 to
 * 90, gives the invalid-location message.
 */
package com.norbenor.live.utilities

import android.app.IntentService
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log

import com.norbenor.live.R

import java.io.IOException
import java.util.Locale

// Reverse-geocodes a latitude/longitude and answers through the caller's ResultReceiver:
// SUCCESS_RESULT with the Address under RESULT_ADDRESS, or FAILURE_RESULT with a message under RESULT_DATA_KEY
@Suppress("DEPRECATION")
class GeocodeAddressIntentService : IntentService("GeocodeAddressIntentService") {

    private var resultReceiver: ResultReceiver? = null

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        resultReceiver = intent.getParcelableExtra(RECEIVER)
        if (resultReceiver == null) {
            Log.e(TAG, "No receiver, nothing to answer")
            return
        }
        val geocoder = Geocoder(this, Locale.getDefault())
        // Stays empty unless a catch below fills it, so the no-address text is used only when the
        // lookup itself did not fail.
        var errorMessage = ""
        var addresses: List<Address>? = null

        try {
            // A missing extra reads as 0.0, a valid coordinate, so it is looked up like any other
            // point.
            val latitude = intent.getDoubleExtra(LOCATION_LATITUDE_DATA_EXTRA, 0.0)
            val longitude = intent.getDoubleExtra(LOCATION_LONGITUDE_DATA_EXTRA, 0.0)
            addresses = geocoder.getFromLocation(latitude, longitude, 1)
        } catch (e: IOException) {
            errorMessage = getString(R.string.geo_service_unavailable)
            Log.e(TAG, errorMessage, e)
        } catch (e: IllegalArgumentException) {
            errorMessage = getString(R.string.geo_invalid_location)
            Log.e(TAG, errorMessage, e)
        }

        // Both null and an empty list end here. The message is the one set by a caught exception,
        // or geo_no_address when none was caught.
        if (addresses == null || addresses.isEmpty()) {
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.geo_no_address)
            }
            deliverResultToReceiver(FAILURE_RESULT, errorMessage, null)
        } else {
            val address = addresses[0]
            val lines = ArrayList<String>()
            var i = 0
            while (i <= address.maxAddressLineIndex) {
                address.getAddressLine(i)?.let { lines.add(it) }
                i++
            }
            deliverResultToReceiver(SUCCESS_RESULT, lines.joinToString("\n"), address)
        }
    }

    private fun deliverResultToReceiver(resultCode: Int, message: String, address: Address?) {
        val bundle = Bundle()
        bundle.putString(RESULT_DATA_KEY, message)
        if (address != null) {
            bundle.putParcelable(RESULT_ADDRESS, address)
        }
        resultReceiver!!.send(resultCode, bundle)
    }

    companion object {
        private const val TAG = "GeocodeAddress"
        const val PACKAGE_NAME = "com.norbenor.live"
        const val SUCCESS_RESULT = 0
        const val FAILURE_RESULT = 1
        const val RECEIVER = "$PACKAGE_NAME.RECEIVER"
        const val RESULT_DATA_KEY = "$PACKAGE_NAME.RESULT_DATA_KEY"
        const val RESULT_ADDRESS = "$PACKAGE_NAME.RESULT_ADDRESS"
        const val LOCATION_LATITUDE_DATA_EXTRA = "$PACKAGE_NAME.LOCATION_LATITUDE_DATA_EXTRA"
        const val LOCATION_LONGITUDE_DATA_EXTRA = "$PACKAGE_NAME.LOCATION_LONGITUDE_DATA_EXTRA"
    }
}
