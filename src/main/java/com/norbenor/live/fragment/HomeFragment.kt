/*
 * Drives the app's home screen: a map, a location dropdown filled from the server, the sign-in or
 * account buttons, and three switchable service panels. onCreateView fetches the location list
 * asynchronously, and choosing an entry places a marker on the map once getMapAsync has delivered
 * it to setMap. Each onResume asks for fine-location permission; a grant checks GPS and Play
 * services, connects the GoogleApiClient, and onConnected then starts fused updates, which stop
 * after the first fix. Account state lives in GlobalValues under keys such as "access_token",
 * "userVerified", "userName" and "userImage", and the Sign-in button's label is also read back as
 * the logged-in flag. A registration result runs loginDataToServer, then prepareResponse, then
 * authorizeDeviceServer and the number-verification screen.
 */
package com.norbenor.live.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.bumptech.glide.Glide
import com.google.android.gms.appindexing.AppIndex
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.norbenor.live.R
import com.norbenor.live.activities.HotlineActivity
import com.norbenor.live.activities.RegistrationType
import com.norbenor.live.activities.SignInActivity
import com.norbenor.live.activities.SignUpUserActivity
import com.norbenor.live.activities.VerifyNumberActivity
import com.norbenor.live.pojos.Data
import com.norbenor.live.utilities.CommonFuns
import com.norbenor.live.utilities.ConnectionDetector
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.RuntimePermissionsFragment
import com.norbenor.live.utilities.WebServiceUrl
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own listener for fused location fixes, Play services connection events, map info
 * windows and panel clicks, so all of those callbacks land in the methods below.
 */
class HomeFragment : RuntimePermissionsFragment(), LocationListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener, View.OnClickListener {
    /**
     * Built in onCreateView but only connected after the location permission is granted. It is
     * disconnected after the first fix and again in onDestroy.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Restored from the saved bundle under REQUESTING_LOCATION_UPDATES_KEY when the view is
     * recreated.
     */
    private var mRequestingLocationUpdates = false
    /**
     * Holds the latest fused fix, written by onLocationChanged together with fusedLongitude.
     */
    private var fusedLatitude = 0.0
    private var fusedLongitude = 0.0
    private var cd: ConnectionDetector? = null
    /**
     * Rebuilt for every marker, whether it comes from a spinner choice or from the user's own fix.
     */
    private var mMarkerOptions: MarkerOptions? = null
    /**
     * Stays null until the getMapAsync callback reaches setMap, so any code that can run earlier
     * must check it first.
     */
    var mGoogleMap: GoogleMap? = null
    var mMapView: MapView? = null
    var isGPSEnabled = false
    /**
     * Set to true when a connection to the location client is started from onPermissionsGranted.
     */
    var isGetLocation = false
    var ivProfile: CircleImageView? = null
    private var servicesParent: ConstraintLayout? = null
    /**
     * The image views come in numbered sets: index 1 sits in group1, index 2 in group2, index 3 in
     * group3. Each set has one hotline, one marketing and one e-service image.
     */
    private lateinit var hotLineTv1: AppCompatImageView
    private lateinit var hotLineTv2: AppCompatImageView
    private lateinit var hotLineTv3: AppCompatImageView
    private lateinit var hotLineTv4: AppCompatImageView
    private lateinit var marketingTv1: AppCompatImageView
    private lateinit var marketingTv2: AppCompatImageView
    private lateinit var marketingTv3: AppCompatImageView
    private lateinit var marketingTv4: AppCompatImageView
    private lateinit var eServerTv1: AppCompatImageView
    private lateinit var eServerTv2: AppCompatImageView
    private lateinit var eServerTv3: AppCompatImageView
    private lateinit var eServerTv4: AppCompatImageView
    /**
     * group1, group2 and group3 are shown one at a time by the showGroup methods.
     */
    private lateinit var group1: Group

    private lateinit var group2: Group
    private lateinit var group3: Group

    lateinit var layoutParams: ViewGroup.LayoutParams
    lateinit var layoutParams1: ViewGroup.LayoutParams
    lateinit var layoutParams2: ViewGroup.LayoutParams
    lateinit var layoutParams3: ViewGroup.LayoutParams
    /**
     * Looked up inside the server response callback rather than at inflate time, so it is null
     * until the location list arrives.
     */
    private var materialDesignSpinner: MaterialBetterSpinner? = null
    /**
     * Used by onPermissionsGranted for the GPS check, separately from locationManager, which is
     * filled in onCreateView.
     */
    var mLocationManager: LocationManager? = null
    private lateinit var hotLineGoBtn: AppCompatButton
    private lateinit var marketingGoBtn: AppCompatButton
    private lateinit var eServerGoBtn: AppCompatButton
    var locationManager: LocationManager? = null
    /**
     * One-shot flag: onResume asks for permission on every resume, and this flag keeps the no-GPS
     * alert to one showing per fragment instance.
     */
    var isGpsEnable = true
    /**
     * Its text is compared against string resources to decide between sign-in and logout, and
     * onClick reads it to decide whether the hotline is allowed.
     */
    lateinit var Button_Sign_in: Button
    lateinit var Button_sign_up: Button
    var tvUsername: TextView? = null
    /**
     * Key-value store shared with the sign-in, registration and verification screens, which write
     * the user fields read here.
     */
    var mGlobalValues: GlobalValues? = null

    /**
     * Inflates the layout and starts the location-list request before wiring the account buttons,
     * the map, the location client and the panel clicks. It returns the view for the network
     * callback to query later.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // Restores the saved flag only when the key was actually stored, so a bundle saved without
        // it leaves the default false.
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                    REQUESTING_LOCATION_UPDATES_KEY
                )
            }
        }
        mGlobalValues = GlobalValues(activity)
        Button_Sign_in = view.findViewById(R.id.btn_sign_in)
        Button_sign_up = view.findViewById(R.id.btn_sign_up)
        tvUsername = view.findViewById(R.id.home_username)
        ivProfile = view.findViewById(R.id.image_profile)
        val request = AndroidNetworking.get(WebServiceUrl.GET_BUILDING)
            .setTag("Security")
            .setPriority(Priority.MEDIUM)
            .build()
        request.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                Log.d("TAGW", "Server Response:$response")
                CommonFuns.stopProgressDialog(activity)
                if (this@HomeFragment.view == null) return
                try {
                    // The four lists are index-aligned: entry i in each describes the same
                    // location. This is what lets a spinner position pick the matching
                    // coordinates.
                    val locationnamearabicdata = ArrayList<String>()
                    val locationnameenglishdata = ArrayList<String>()
                    val latitude = ArrayList<String>()
                    val longitude = ArrayList<String>()
                    // Read here, when the data arrives, to choose the name list. Any value other
                    // than exactly "en", including null, selects the Arabic names.
                    userLang = mGlobalValues!!.getString("userLanguage")
                    var i = 0
                    // With an empty "data" array, len is 0 and the do-while body is skipped,
                    // leaving an empty dropdown. A missing key throws JSONException, which the
                    // catch below logs, and the spinner is then never set up.
                    val len = response.getJSONArray("data").length()
                    if (len > 0) {
                        do {
                            val jsonObject = response.getJSONArray("data").getJSONObject(i)
                            val data = Data()
                            data.locationnamearabic = jsonObject.getString("locationnamearabic")
                            data.locationnameenglish = jsonObject.getString("locationnameenglish")
                            data.lattitude = jsonObject.getString("lattitude")
                            data.longitude = jsonObject.getString("longitude")
                            locationnameenglishdata.add(jsonObject.getString("locationnameenglish"))
                            locationnamearabicdata.add(jsonObject.getString("locationnamearabic"))
                            latitude.add(jsonObject.getString("lattitude"))
                            longitude.add(jsonObject.getString("longitude"))
                            i++
                        } while (i < len)
                    }
                    // Each adapter row is one name from the chosen list, in server order. The
                    // adapter position therefore equals the index into latitude and longitude.
                    val adapter: ArrayAdapter<String> = if (userLang == "en") {
                        ArrayAdapter(
                            context!!,
                            android.R.layout.simple_dropdown_item_1line,
                            locationnameenglishdata
                        )
                    } else {
                        ArrayAdapter(
                            context!!,
                            android.R.layout.simple_dropdown_item_1line,
                            locationnamearabicdata
                        )
                    }

                    materialDesignSpinner = this@HomeFragment.view!!.findViewById(R.id.android_material_design_spinner)

                    materialDesignSpinner?.let {
                        it.setAdapter(adapter)
                    }

                    materialDesignSpinner?.let {
                        // position indexes the parallel lists. For example, picking the third name
                        // reads latitude[2] and longitude[2].
                        it.setOnItemClickListener { adapterView, view, position, l ->
                            locationnamearabicdata[position]
                            // Coordinates are kept as strings, so an empty value or the literal
                            // text "null" counts as missing. In that case any marker is cleared
                            // and a toast is shown instead of moving the camera.
                            if (longitude[position] == null || longitude[position].isEmpty() || longitude[position] == "null") {
                                mGoogleMap?.clear()
                                Toast.makeText(
                                    requireActivity(),
                                    "There's no latitude and longitude for this location",
                                    Toast.LENGTH_SHORT
                                ).show()
                                return@setOnItemClickListener
                            }
                            Log.e("DEBUG", "${latitude[position]},${longitude[position]}")
                            // The map may not be ready yet if a location is picked before
                            // getMapAsync completes; the selection is then ignored.
                            if (mGoogleMap == null) return@setOnItemClickListener
                            mGoogleMap!!.clear()
                            mMarkerOptions = MarkerOptions()
                            // The marker title comes from the spinner's displayed text, which
                            // after a click holds the chosen name in the current language.
                            mMarkerOptions!!.title(materialDesignSpinner?.text.toString().trim())
                            mMarkerOptions!!.position(
                                LatLng(
                                    latitude[position].toDouble(),
                                    longitude[position].toDouble()
                                )
                            )
                            mMarkerOptions!!.draggable(true)
                            mMarkerOptions!!.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE))
                            mGoogleMap!!.addMarker(mMarkerOptions)
                            // Zoom level 15 matches the level used for the user's own fix in
                            // onLocationChanged.
                            mGoogleMap!!.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(
                                        latitude[position].toDouble(),
                                        longitude[position].toDouble()
                                    ), 15f
                                )
                            )
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // The error body is logged when present, otherwise the error itself. The toast is
            // skipped once the view is gone.
            override fun onError(anError: ANError) {
                Log.e("DEBUG", anError.errorBody ?: anError.toString())
                if (this@HomeFragment.view != null)
                    Toast.makeText(activity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
            }
        })

        locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        cd = ConnectionDetector(activity)
        // A stored access token means a session exists, so the buttons switch to Logout and My
        // account labels.
        if (mGlobalValues!!.has("access_token")) {
            Button_Sign_in.text = resources.getString(R.string.logout)
            Button_sign_up.text = resources.getString(R.string.myaccount)
        } else {
            Button_Sign_in.text = resources.getString(R.string.SIGNIN)
            Button_sign_up.text = resources.getString(R.string.text_sign_up)
        }
        // The label is the state. Text equal to the SIGNIN string opens SignInActivity under
        // reqForLogin; any other text, such as Logout, opens the logout confirmation.
        Button_Sign_in.setOnClickListener {
            if (Button_Sign_in.text.toString() == resources.getString(R.string.SIGNIN)) startActivityForResult(
                Intent(
                    activity, SignInActivity::class.java
                ), reqForLogin
            )
            else
                showLogoutDialog()
        }
        // With the sign-up label, the registration chooser opens. Otherwise (My account),
        // SignUpUserActivity opens with profileType "update". Both return under reqForRegister,
        // which onActivityResult handles.
        Button_sign_up.setOnClickListener {
            if (Button_sign_up.text.toString() == resources.getString(R.string.text_sign_up)) startActivityForResult(
                Intent(
                    activity, RegistrationType::class.java
                ), reqForRegister
            )
            else {
                val signupintent = Intent(activity, SignUpUserActivity::class.java)
                signupintent.putExtra("profileType", "update")
                startActivityForResult(signupintent, reqForRegister)
            }
        }

        // Gets the MapView from the XML layout and creates it
        mMapView = view.findViewById(R.id.map)
        // MapView needs the fragment lifecycle forwarded by hand. onCreate and onResume are called
        // here so the map renders straight away, and onPause, onDestroy and onLowMemory forward
        // the rest.
        if (mMapView != null) mMapView!!.onCreate(savedInstanceState)
        if (mMapView != null) mMapView!!.onResume()

        // Initializes the Maps SDK so that BitmapDescriptorFactory can be used for the marker
        // icons.
        MapsInitializer.initialize(requireActivity())


        if (mMapView != null) {
            mMapView!!.getMapAsync { googleMap -> setMap(googleMap) }
        }

        // Only built here. connect() is deferred to onPermissionsGranted so that location is never
        // requested before the permission and GPS checks.
        mGoogleApiClient = GoogleApiClient.Builder(requireActivity())
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(AppIndex.API).build()

        hotLineTv1 = view.findViewById(R.id.hotLineIv1)
        hotLineTv2 = view.findViewById(R.id.hotLineIv2)
        hotLineTv3 = view.findViewById(R.id.hotLineIv3)
        marketingTv1 = view.findViewById(R.id.marketingLayoutIv1)
        marketingTv2 = view.findViewById(R.id.marketingIv2)
        marketingTv3 = view.findViewById(R.id.marketingIv3)
        eServerTv1 = view.findViewById(R.id.serverLayoutIv1)
        eServerTv2 = view.findViewById(R.id.serverLayoutIv2)
        eServerTv3 = view.findViewById(R.id.serverLayoutIv3)

        group1 = view.findViewById(R.id.group1)
        group2 = view.findViewById(R.id.group2)
        group3 = view.findViewById(R.id.group3)

        hotLineGoBtn = view.findViewById(R.id.hotLineGoBtn)
        marketingGoBtn = view.findViewById(R.id.marketingGoBtn)
        eServerGoBtn = view.findViewById(R.id.eServerGoBtn)

        // Every button and panel image routes to onClick, which dispatches on the view id.
        hotLineGoBtn.setOnClickListener(this)
        marketingGoBtn.setOnClickListener(this)
        eServerGoBtn.setOnClickListener(this)

        hotLineTv1.setOnClickListener(this)
        hotLineTv2.setOnClickListener(this)
        hotLineTv3.setOnClickListener(this)

        marketingTv1.setOnClickListener(this)
        marketingTv2.setOnClickListener(this)
        marketingTv3.setOnClickListener(this)

        eServerTv1.setOnClickListener(this)
        eServerTv2.setOnClickListener(this)
        eServerTv3.setOnClickListener(this)

        // Sets only the language-specific images of the first set. Initial group visibility comes
        // from the layout.
        setGroup1()


        return view
    }

    /**
     * Confirms logout before calling the server. Cancel just dismisses the dialog and leaves the
     * session intact.
     */
    private fun showLogoutDialog() {
        val builder = AlertDialog.Builder(
            requireActivity()
        )
        builder.setTitle(R.string.app_name)
        builder.setIcon(R.drawable.appicon)
        builder.setMessage(R.string.logout_alert)
        builder.setPositiveButton(resources.getString(R.string.yes)) { dialogInterface, i ->
            logoutService()
        }
        builder.setNegativeButton(
            resources.getString(R.string.alert_cancel)
        ) { dialogInterface, i ->
            dialogInterface.dismiss()
        }
        builder.show()
    }

    /**
     * Cached language code, refreshed when the location list arrives and kept across the store
     * wipe in logoutUserDetails.
     */
    var userLang: String? = null

    /**
     * Sends the stored token as the Authorization header, made from the WebServiceUrl prefix plus
     * the token. A progress dialog stays up until one of the callbacks stops it.
     */
    private fun logoutService() {
        CommonFuns.showProgressDialog(activity)
        val apost = AndroidNetworking.post(WebServiceUrl.LOGOUT)
            .setTag("Login")
        apost.addHeaders(
            "Authorization",
            WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token")
        )
            .setPriority(Priority.HIGH)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String) {
                    Log.d("TAG", "Server Sec Response:$response")
                    CommonFuns.stopProgressDialog(activity)
                    // Only an empty response body counts as success and clears the local session.
                    // A non-empty body closes the dialog and leaves the user logged in without a
                    // message.
                    if (response.isEmpty())
                        logoutUserDetails()
                }

                override fun onError(anError: ANError) {
                    CommonFuns.stopProgressDialog(activity)
                    Toast.makeText(activity, anError.toString(), Toast.LENGTH_SHORT).show()
                    Log.d("TAG", "Server Sec 2 Response:" + anError.errorBody)
                }
            })
    }

    /**
     * Wipes the whole store while keeping the language. userLanguage is read before clear() and
     * written back afterwards, and the UI is then reset to the guest state.
     */
    fun logoutUserDetails() {
        mGlobalValues!!.remove("customerId")
        mGlobalValues!!.remove("loginStatus")
        userLang = mGlobalValues!!.getString("userLanguage")
        mGlobalValues!!.clear()
        mGlobalValues!!.put("userLanguage", userLang)
        tvUsername!!.text = resources.getString(R.string.hello)
        Glide.with(this).load(R.drawable.user_home).into(ivProfile!!)
        Button_Sign_in.text = resources.getString(R.string.SIGNIN)
        Button_sign_up.text = resources.getString(R.string.text_sign_up)
        Toast.makeText(activity, resources.getString(R.string.msgLogoutSuccess), Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Receives the ready map from getMapAsync and stores it for the spinner handler and
     * onLocationChanged.
     */
    private fun setMap(googleMap: GoogleMap) {
        mGoogleMap = googleMap

        mGoogleMap!!.setOnMapClickListener { latLng ->
            Log.d(
                TAG,
                "Location Info:" + latLng.latitude + ", " + latLng.longitude
            )
        }

        mGoogleMap!!.setInfoWindowAdapter(HomeFragmentInfoWindowAdapter())
        // This call replaces the adapter set on the line above. Both of this fragment's adapter
        // methods return null, so the map shows its default info window.
        mGoogleMap!!.setInfoWindowAdapter(this)
        mGoogleMap!!.setOnInfoWindowClickListener(this)
    }

    /**
     * tvUsername is non-null only once onCreateView has run. A user counts as verified only when
     * "userVerified" is exactly the string "true"; otherwise the guest name, labels and picture
     * are shown.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (tvUsername != null) {
            val isVerifiedUser =
                mGlobalValues!!.has("userVerified") && mGlobalValues!!.getString("userVerified") == "true"
            if (isVerifiedUser) {
                if (mGlobalValues!!.has("userName")) tvUsername!!.text =
                    mGlobalValues!!.getString("userName")
                // The profile image is stored as Base64 text. A missing key, the literal "null" or
                // an empty string all fall back to the default picture.
                if (mGlobalValues!!.has("userImage") && mGlobalValues!!.getString("userImage") != "null" && !(mGlobalValues!!.getString(
                        "userImage"
                    )!!.isEmpty())
                ) {
                    val decodedString =
                        Base64.decode(mGlobalValues!!.getString("userImage"), Base64.DEFAULT)

                    Glide.with(this).load(decodedString).into(ivProfile!!)
                } else Glide.with(this).load(R.drawable.user_home).into(ivProfile!!)
            } else {
                tvUsername!!.text = resources.getString(R.string.hello)
                Button_Sign_in.text = resources.getString(R.string.SIGNIN)
                Button_sign_up.text = resources.getString(R.string.text_sign_up)
                Glide.with(this).load(R.drawable.user_home).into(ivProfile!!)
            }
        }
    }

    /**
     * Request codes that route results in onActivityResult. Each flow passes its own code to
     * startActivityForResult.
     */
    var reqForLogin = 148
    var reqForRegister = 149
    var reqForVerify = 234
    /**
     * Only RESULT_OK results are handled, so a cancelled sign-in, registration or verification
     * leaves the screen as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == reqForLogin) {
                // After sign-in, what the sign-in screen wrote to the shared store decides the
                // state. A verified user gets their name, Logout and My account; anyone else gets
                // the guest state.
                val isVerifiedUser =
                    mGlobalValues!!.has("userVerified") && mGlobalValues!!.getString("userVerified") == "true"
                if (isVerifiedUser) {
                    tvUsername!!.text = mGlobalValues!!.getString("userName")
                    Button_Sign_in.text = resources.getString(R.string.logout)
                    Button_sign_up.text = resources.getString(R.string.myaccount)
                    if (mGlobalValues!!.has("userImage") && mGlobalValues!!.getString("userImage") != "null" && !(mGlobalValues!!.getString(
                            "userImage"
                        )!!.isEmpty())
                    ) {
                        val decodedString =
                            Base64.decode(mGlobalValues!!.getString("userImage"), Base64.DEFAULT)

                        Glide.with(this).load(decodedString).into(ivProfile!!)
                    } else Glide.with(this).load(R.drawable.user_home).into(ivProfile!!)
                } else {
                    tvUsername!!.text = resources.getString(R.string.hello)
                    Button_Sign_in.text = resources.getString(R.string.SIGNIN)
                    Button_sign_up.text = resources.getString(R.string.text_sign_up)
                    Glide.with(this).load(R.drawable.user_home).into(ivProfile!!)
                }
            } else if (requestCode == reqForRegister) {
                // After registration or a profile update, a verified user only gets the picture
                // refreshed. Anyone else goes through loginDataToServer and number verification.
                val isVerifiedUser =
                    mGlobalValues!!.has("userVerified") && mGlobalValues!!.getString("userVerified") == "true"
                if (!isVerifiedUser) {
                    // sign the new user in, then verify the number
                    loginDataToServer()
                } else {
                    if (mGlobalValues!!.has("userImage") && mGlobalValues!!.getString("userImage") != "null" && !(mGlobalValues!!.getString(
                            "userImage"
                        )!!.isEmpty())
                    ) {
                        val decodedString =
                            Base64.decode(mGlobalValues!!.getString("userImage"), Base64.DEFAULT)

                        Glide.with(this).load(decodedString).into(ivProfile!!)
                    } else Glide.with(this).load(R.drawable.user_home).into(ivProfile!!)
                }
            } else if (requestCode == reqForVerify) {
                // A returning verification screen is taken as a completed login: name, picture and
                // logged-in labels are applied without checking "userVerified".
                tvUsername!!.text = mGlobalValues!!.getString("userName")
                if (mGlobalValues!!.has("userImage")) {
                    if (mGlobalValues!!.getString("userImage") != "null" && !(mGlobalValues!!.getString(
                            "userImage"
                        )!!.isEmpty())
                    ) {
                        val decodedString =
                            Base64.decode(mGlobalValues!!.getString("userImage"), Base64.DEFAULT)

                        Glide.with(requireActivity()).load(decodedString).into(ivProfile!!)
                    } else Glide.with(this).load(R.drawable.user_home).into(ivProfile!!)
                } else Glide.with(requireActivity()).load(R.drawable.user_home)
                    .into(ivProfile!!)
                Button_Sign_in.text = resources.getString(R.string.logout)
                Button_sign_up.text = resources.getString(R.string.myaccount)
            }
        }
    }

    /**
     * Handles the grant for REQUEST_PERMISSIONS_LOCATION. With GPS off, the no-GPS alert is shown
     * once. With GPS on and Play services available, the client connects and onConnected starts
     * updates.
     */
    override fun onPermissionsGranted(requestCode: Int) {
        if (requestCode == REQUEST_PERMISSIONS_LOCATION) {
            mLocationManager =
                requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            isGPSEnabled = mLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (!isGPSEnabled) {
                if (isGpsEnable) {
                    cd!!.buildAlertMessageNoGps()
                    isGpsEnable = false
                }
            } else {
                if (checkPlayServices()) {
                    // Skips connect() while already connected, because onResume requests
                    // permission on every resume and would otherwise reconnect each time.
                    if (!mGoogleApiClient!!.isConnected) {
                        mGoogleApiClient!!.connect()
                        isGetLocation = true
                    }
                }
            }
        }
    }

    override fun onConnected(bundle: Bundle?) {
        // The client is connected at this point, which requestLocationUpdates requires.
        startLocationUpdates()
    }

    /*
     * Starting the location updates
     */
    private fun startLocationUpdates() {
        // Returns silently when neither fine nor coarse location is granted, so no updates are
        // requested.
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Uses the shared REQUEST settings and delivers fixes to onLocationChanged on this
        // fragment.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this)
    }

    /*
     * Method to verify google play services on the device
     */
    private fun checkPlayServices(): Boolean {
        // Returns true only for SUCCESS. Any other result shows a toast, with different text for
        // errors the user can recover from, and returns false.
        val resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(requireActivity())
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Toast.makeText(
                    activity,
                    "This device is supported. Please download google play services", Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(activity, "This device is not supported.", Toast.LENGTH_LONG).show()
            }
            return false
        }
        return true
    }

    /**
     * Replaces every marker, including a spinner choice, with one at the user's position at zoom
     * 15. It then disconnects, so only the first fix is used until the next permission grant
     * reconnects.
     */
    override fun onLocationChanged(location: Location) {
        fusedLatitude = location.latitude
        fusedLongitude = location.longitude
        Log.d(TAG, "latlng 60 :$fusedLatitude$fusedLongitude")
        mGoogleMap!!.clear()
        mMarkerOptions = MarkerOptions()
        mMarkerOptions!!.position(LatLng(location.latitude, location.longitude))
        mMarkerOptions!!.draggable(true)
        mMarkerOptions!!.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE))
        mGoogleMap!!.addMarker(mMarkerOptions)
        mGoogleMap!!.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    location.latitude, location.longitude
                ), 15f
            )
        )
        stopFusedLocation()
    }

    /**
     * Disconnecting also ends the fused updates registered on this client.
     */
    fun stopFusedLocation() {
        if (mGoogleApiClient != null) mGoogleApiClient!!.disconnect()
    }

    /**
     * Asks for fine location on every resume. The base class answers through onPermissionsGranted,
     * which restarts location tracking when the earlier fix has disconnected the client.
     */
    override fun onResume() {
        mMapView!!.onResume()
        super.requestAppPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_PERMISSIONS_LOCATION
        )
        super.onResume()
    }

    /**
     * Disconnects the location client before destroying the map, so no later fix reaches the map.
     */
    override fun onDestroy() {
        stopFusedLocation()
        mMapView!!.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        mMapView!!.onPause()
        super.onPause()
    }

    override fun onLowMemory() {
        mMapView!!.onLowMemory()
        super.onLowMemory()
    }

    /**
     * Logs a newly registered user in with form fields. IsArabic is "1" only when userLanguage is
     * exactly "ar". The progress dialog started here is stopped in this method's error path or in
     * authorizeDeviceServer's callbacks.
     */
    fun loginDataToServer() {
        CommonFuns.showProgressDialog(requireActivity())
        val apost = AndroidNetworking.post(WebServiceUrl.LOGIN)
            .addBodyParameter("UserName", mGlobalValues!!.getString("userName"))
            .addBodyParameter("Password", mGlobalValues!!.getString("userPassword").also { mGlobalValues!!.put("userPassword", CommonFuns.passwordHash(it)) })
            .addBodyParameter("grant_type", "password").addBodyParameter(
                "IsArabic", if (mGlobalValues!!.getString("userLanguage") == "ar") {
                    "1"
                } else {
                    "0"
                }
            ).setTag("Login").setPriority(Priority.MEDIUM).build()
        apost.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                prepareResponse(response.toString())
            }

            // A failure without a body is treated as a connection problem. A body is parsed like a
            // success, so an error_description sent with an error status still reaches the user.
            override fun onError(error: ANError) {
                CommonFuns.stopProgressDialog(activity)
                if (error.errorBody == null)
                    Toast.makeText(activity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                else prepareResponse(error.errorBody)
            }
        })
    }

    /**
     * Branches on the response JSON. An "access_token" stores the token, type and name, then
     * starts device authorization and opens VerifyNumberActivity at once without waiting for it.
     * An "error_description" is shown as a toast. Anything else, or malformed JSON, changes
     * nothing.
     */
    fun prepareResponse(response: String) {
        Log.d("TAG", "Server Response received")
        try {
            val jsonObject = JSONObject(response)
            if (jsonObject.has("access_token")) {
                mGlobalValues!!.put("access_token", jsonObject.getString("access_token"))
                mGlobalValues!!.put("token_type", jsonObject.getString("token_type"))
                mGlobalValues!!.put("userName", jsonObject.getString("userName"))
                authorizeDeviceServer()
                startActivityForResult(
                    Intent(
                        activity, VerifyNumberActivity::class.java
                    ), reqForVerify
                )
            } else if (jsonObject.has("error_description")) Toast.makeText(
                activity, jsonObject.getString(
                    "error_description"
                ), Toast.LENGTH_SHORT
            ).show()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Registers this device for the new token by sending the device id as JSON. Its callbacks
     * close the progress dialog opened by loginDataToServer.
     */
    fun authorizeDeviceServer() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("DeviceID", CommonFuns.GetDeviceId(requireActivity()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val apost = AndroidNetworking.post(WebServiceUrl.AUTHORIZE_DEVICE)
            .addJSONObjectBody(jsonObject)
            .setTag("Login")
        apost.addHeaders(
            "Authorization",
            WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token")
        )
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    CommonFuns.stopProgressDialog(activity)
                    try {
                        // Only an "ErrorMessage" of exactly "Success" switches the UI to logged
                        // in; other values are shown through CommonFuns.showToast. A response
                        // without the key only closes the dialog.
                        if (response.has("ErrorMessage")) {
                            if (response.getString("ErrorMessage") != "Success") CommonFuns.showToast(
                                requireActivity(), response
                            ) else {
                                tvUsername!!.text = mGlobalValues!!.getString("userName")
                                if (mGlobalValues!!.has("userImage")) {
                                    val decodedString = Base64.decode(
                                        mGlobalValues!!.getString("userImage"), Base64.DEFAULT
                                    )
                                    Glide.with(requireActivity()).load(decodedString)
                                        .into(ivProfile!!)
                                } else Glide.with(requireActivity()).load(R.drawable.user_home)
                                    .into(ivProfile!!)
                                Button_Sign_in.text = resources.getString(R.string.logout)
                                Button_sign_up.text = resources.getString(R.string.myaccount)
                                CommonFuns.showToast(requireActivity(), response)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(error: ANError) {
                    CommonFuns.stopProgressDialog(activity)
                    // An error body is passed back to prepareResponse, so an error_description in
                    // it is shown as a toast.
                    val errorResponse = error.errorBody
                    if (errorResponse == null)
                        Toast.makeText(activity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                    else prepareResponse(errorResponse)
                }
            })
    }

    /**
     * Dispatches on the view id: the go buttons perform actions, and tapping any image of a set
     * shows that set's group.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.eServerGoBtn -> {
                // Opens the e-services page in whatever app handles ACTION_VIEW for a web address.
                val i = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://portal.municipality.example/ar/eServices/pages/home.aspx"
                    )
                )
                startActivity(i)
            }
            R.id.hotLineIv1, R.id.hotLineIv2, R.id.hotLineIv3 -> showGroup1()
            R.id.hotLineGoBtn -> {
                // The hotline needs a session, judged by the Sign-in button currently showing the
                // logout label.
                if (Button_Sign_in.text == resources.getString(R.string.logout)) {
                    val hotlineintent = Intent(activity, HotlineActivity::class.java)
                    startActivity(hotlineintent)
                } else {
                    Toast.makeText(context, getString(R.string.login_to_use_hotline), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.marketingIv2,
            R.id.marketingIv3, R.id.marketingLayoutIv1 -> showGroup2()
            R.id.marketingGoBtn -> {
                // Opens an app store listing through ACTION_VIEW.
                val i2 = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=com.mparking.app"
                    )
                )
                startActivity(i2)
            }
            R.id.serverLayoutIv1,
            R.id.serverLayoutIv2, R.id.serverLayoutIv3 -> showGroup3()
        }
    }

    /**
     * True only for exactly "en". A missing or null language picks the Arabic images.
     */
    private fun isEnglish(): Boolean {
        return mGlobalValues!!.getString("userLanguage") == "en"
    }

    /**
     * Shows only group1 and reapplies its language images.
     */
    private fun showGroup1() {
        group1.visibility = View.VISIBLE
        group2.visibility = View.GONE
        group3.visibility = View.GONE
        setGroup1()
    }

    /**
     * Chooses English or Arabic artwork for the first image set. The remaining sets are updated
     * when their group is shown.
     */
    private fun setGroup1() {
        if (isEnglish()) {
            hotLineTv1.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_hotline_eng))
            marketingTv1.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_parking_eng))
            eServerTv1.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_e_servers_eng))
        } else {
            hotLineTv1.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_hotline_arab))
            marketingTv1.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_parking_arab))
            eServerTv1.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_e_service_arab))
        }
    }

    /**
     * Shows only group2, then sets the second image set's artwork for the current language.
     */
    private fun showGroup2() {
        group1.visibility = View.GONE
        group2.visibility = View.VISIBLE
        group3.visibility = View.GONE
        if(isEnglish()) {
            hotLineTv2.let{
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_hotline_eng))
            }
            marketingTv2.let{
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_parking_eng))
            }
            eServerTv2.let {
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_e_servers_eng))
            }
        } else {
            hotLineTv2.let{
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_hotline_arab))
            }
            marketingTv2.let{
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_parking_arab))
            }
            eServerTv2.let {
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_e_service_arab))
            }
        }
    }

    /**
     * Shows only group3, then sets the third image set's artwork for the current language.
     */
    private fun showGroup3() {
        group1.visibility = View.GONE
        group2.visibility = View.GONE
        group3.visibility = View.VISIBLE
        if(isEnglish()) {
            hotLineTv3.let{
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_hotline_eng))
            }
            marketingTv3.let{
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_parking_eng))
            }
            eServerTv3.let {
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_e_servers_eng))
            }
        } else {
            hotLineTv3.let{
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_hotline_arab))
            }
            marketingTv3.let{
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_parking_arab))
            }
            eServerTv3.let {
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_e_service_arab))
            }
        }
    }

    /**
     * Hides all three groups and sets artwork on the fourth image set.
     */
    private fun showGroup4() {
        group1.visibility = View.GONE
        group2.visibility = View.GONE
        group3.visibility = View.GONE
        if(isEnglish()) {
            hotLineTv4.let{
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_hotline_eng))
            }
            marketingTv4.let{
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_parking_eng))
            }
            eServerTv4.let {
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_e_servers_eng))
            }
        } else {
            hotLineTv4.let{
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_hotline_arab))
            }
            marketingTv4.let{
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_parking_arab))
            }
            eServerTv4.let {
                it.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_e_service_arab))
            }
        }
    }


    /**
     * Returning null from both adapter methods makes the map draw its standard info window with
     * the marker title.
     */
    override fun getInfoContents(marker: Marker): View? {
        return null
    }

    override fun getInfoWindow(marker: Marker): View? {
        return null
    }

    /**
     * Connection failures, info-window clicks and suspensions need no handling here.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {}
    override fun onInfoWindowClick(marker: Marker) {}
    override fun onConnectionSuspended(i: Int) {}

    companion object {
        private const val REQUESTING_LOCATION_UPDATES_KEY = "RequestLocationUpdates"
        private const val REQUEST_PERMISSIONS_LOCATION: Int = 124
        private const val TAG = "MyMap"
        /**
         * One request object is shared by every instance: high accuracy, with updates requested at
         * the interval set below.
         */
        private val REQUEST = LocationRequest.create()
            .setInterval(5000) // 5 seconds
            .setFastestInterval(5000) // 5 seconds
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    }
}
