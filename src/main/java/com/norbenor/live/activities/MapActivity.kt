/*
 * The screen begins at the default point. Each map tap or marker drop moves the one draggable
 * marker there, records the coordinates and asks CommonFuns for the address. That address comes
 * back as a message to addressHandler on the main thread. Until it arrives, selectAddress holds
 * the coordinates as text, so selecting early returns them instead. The MapView gets each activity
 * lifecycle call forwarded, as a MapView not placed in a fragment requires.
 */
package com.norbenor.live.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.norbenor.live.R
import com.norbenor.live.utilities.CommonFuns

// Lets the user pick a location on the map; answers RESULT_OK with fLat, fLng (Double) and fAddress
class MapActivity : AppCompatActivity() {

    private var mToolbar: Toolbar? = null

    var mGoogleMap: GoogleMap? = null
    var mMapView: MapView? = null
    var tvAddress: TextView? = null
    var btnSelect: Button? = null

    // the municipality centre until the user picks another place
    var selectLatitude = DEFAULT_LATITUDE
    var selectLongitude = DEFAULT_LONGITUDE
    var selectAddress: String = ""

    /**
     * Bound to the main looper, so the address is applied on the UI thread. A message without an
     * "address" string leaves the coordinate text in place.
     */
    private val addressHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {
            val address = message.data.getString("address")
            if (address != null) {
                selectAddress = address
                if (tvAddress != null) tvAddress!!.text = address
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        initViews()

        // Gets the MapView from the XML layout and creates it
        if (mMapView != null) mMapView!!.onCreate(savedInstanceState)
        try {
            // A failure is only logged. If no map arrives, showMarker does nothing and selecting
            // still returns the default point.
            MapsInitializer.initialize(this)
        } catch (e: Exception) {
            Log.e(TAG, "Maps not initialized", e)
        }
        if (mMapView != null) {
            mMapView!!.getMapAsync { googleMap -> setMap(googleMap) }
        }

        btnSelect!!.setOnClickListener { selectLocation() }

        // Runs before the map is ready: it sets the loading label and starts the address lookup,
        // and setMap draws the marker later.
        updateLocation(selectLatitude, selectLongitude)
    }

    /**
     * Called when the map is ready. It draws the marker for whatever point was picked so far and
     * centres the camera on it at zoom 12.
     */
    private fun setMap(googleMap: GoogleMap) {
        mGoogleMap = googleMap
        mGoogleMap!!.setInfoWindowAdapter(MapActivityInfoWindowAdapter())
        mGoogleMap!!.setOnMapClickListener { latLng ->
            Log.d(TAG, "Location Info:" + latLng.latitude + ", " + latLng.longitude)
            updateLocation(latLng.latitude, latLng.longitude)
        }
        mGoogleMap!!.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {}

            override fun onMarkerDrag(marker: Marker) {}

            // Only the drop updates the pick; positions during the drag are ignored.
            override fun onMarkerDragEnd(marker: Marker) {
                updateLocation(marker.position.latitude, marker.position.longitude)
            }
        })
        showMarker()
        mGoogleMap!!.moveCamera(
            CameraUpdateFactory.newLatLngZoom(LatLng(selectLatitude, selectLongitude), 12f)
        )
    }

    // Records the position and resolves its address
    fun updateLocation(latitude: Double, longitude: Double) {
        selectLatitude = latitude
        selectLongitude = longitude
        // Fallback text until the handler receives the address; for example, 25.2 and 55.3 give
        // "25.2,55.3".
        selectAddress = "$latitude,$longitude"
        tvAddress!!.text = resources.getString(R.string.map_address_loading)
        showMarker()
        CommonFuns.getAddressFromLocation(latitude, longitude, this, addressHandler)
    }

    private fun showMarker() {
        if (mGoogleMap != null) {
            // clear removes every marker first, so the map keeps exactly one.
            mGoogleMap!!.clear()
            val markerOptions = MarkerOptions()
            markerOptions.position(LatLng(selectLatitude, selectLongitude))
            markerOptions.draggable(true)
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE))
            mGoogleMap!!.addMarker(markerOptions)
        }
    }

    fun selectLocation() {
        val intent = Intent()
        // The values are stored as double extras, so the caller reads them back as doubles.
        intent.putExtra("fLat", selectLatitude)
        intent.putExtra("fLng", selectLongitude)
        intent.putExtra("fAddress", selectAddress)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun initViews() {
        mToolbar = findViewById(R.id.toolbar)
        mMapView = findViewById(R.id.map)
        tvAddress = findViewById(R.id.map_address)
        btnSelect = findViewById(R.id.map_btn_select)

        mToolbar!!.setNavigationIcon(R.drawable.back_arrow)
        mToolbar!!.title = resources.getString(R.string.map_title)
        mToolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        mToolbar!!.setNavigationOnClickListener { _: View? -> onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        if (mMapView != null) mMapView!!.onResume()
    }

    override fun onPause() {
        if (mMapView != null) mMapView!!.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Drops pending address messages so none are handled after the screen is gone.
        addressHandler.removeCallbacksAndMessages(null)
        if (mMapView != null) mMapView!!.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        if (mMapView != null) mMapView!!.onLowMemory()
        super.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mMapView != null) mMapView!!.onSaveInstanceState(outState)
    }

    companion object {
        private const val TAG = "MapLocation"
        const val DEFAULT_LATITUDE = 25.2048
        const val DEFAULT_LONGITUDE = 55.2708
    }
}
