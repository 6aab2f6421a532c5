/*
 * Logs the position of a marker whose info window is requested; because both methods return null,
 * Google Maps draws its default info window.
 */
package com.norbenor.live.activities

import android.util.Log
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class MapActivityInfoWindowAdapter internal constructor() : GoogleMap.InfoWindowAdapter {

    override fun getInfoWindow(marker: Marker): View? {

        return null
    }

    override fun getInfoContents(marker: Marker): View? {
        Log.d("MapLocation", "Location Info 1:" + marker.position)


        return null
    }
}
