/*
 * Collects a hotline report (title, details, a location and an optional photo, video or audio
 * attachment) and posts it as JSON to the grievance endpoint. The attach icon opens a picker
 * dialog; each of its four choices passes a permission check and then launches the camera, video
 * capture, a sound recorder or the gallery. Photo and gallery results go through CropActivity,
 * after which the cropped path is read from GlobalValues. Location comes from a fused-location fix
 * through GoogleApiClient or from MapActivity, and both end up in fusedLatitude/fusedLongitude. On
 * submit, validate picks plain JSON, JSON with a Base64 file, or video compression followed by
 * that file upload, all reading the shared selectFile, selectFileName and selectMIMEType fields.
 */
package com.norbenor.live.activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.Interpolator
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.norbenor.live.R
import com.norbenor.live.utilities.CommonFuns
import com.norbenor.live.utilities.ConnectionDetector
import com.norbenor.live.utilities.CropActivity
import com.norbenor.live.utilities.GeocodeAddressIntentService
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.RuntimePermissionsActivity
import com.norbenor.live.utilities.WebServiceUrl
import com.norbenor.live.utilities.permissions.Permissions
import com.norbenor.live.utilities.permissions.PermissionsHelper
import com.vincent.videocompressor.VideoCompress
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity registers itself as GoogleApiClient connection and failure callback and as
 * fused-location listener, so onConnected, onConnectionFailed and onLocationChanged below are all
 * driven by the client built in buildGoogleApiClient.
 */
class AddHotlineActivity : RuntimePermissionsActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * 0.0 means no coordinate yet: getAddressFromLatLng skips geocoding if either value is exactly
     * 0.0, and both request bodies send these values as "lat,lng" (for example "0.0,0.0" before
     * any fix).
     */
    var fusedLatitude = 0.0
    var fusedLongitude = 0.0
    var toolbar: Toolbar? = null
    var ButtonSubmit: Button? = null
    var ButtonCancel: Button? = null
    var ivOpenAttach: ImageView? = null
    var tvAttachDetail: TextView? = null
    var viewsToAnimate = ArrayList<View>()
    var interpolator: Interpolator? = null
    var btnCurrentLocation: Button? = null
    var btnPickLocation: Button? = null
    var edtTitle: EditText? = null
    var edtComment: EditText? = null
    var edtLocation: EditText? = null
    var FileContent: String? = null // File Content
    var MIMEType: String? = null // File Mime Type
    /**
     * Created in onCreate with a null Handler and passed to the geocoding service, so results
     * reach this activity through onReceiveResult.
     */
    var mResultReceiver: AddressResultReceiver? = null
    /**
     * Shown while a location fix is awaited; startLocationUpdates only opens a new one when this
     * one is absent or not showing, and updateUI dismisses it after the first fix.
     */
    var locationDialog: ProgressDialog? = null
    /**
     * Set by checkLocationEnable to true when either the GPS or the network provider is enabled,
     * not only GPS.
     */
    var isGPSEnabled = false
    var isGetLocationInfo = false

    /* Upload Content */
    var hasFile = false
    /**
     * The attachment to upload. It is replaced by crop, video and audio results and, for videos,
     * by the compressed output in compressVideo's onSuccess; it is read by the file request body
     * and by deleteCompressVideo.
     */
    var selectFile: File? = null
    var selectVideoFile = ""
    /**
     * Full path of selectFile; the label and the uploaded FileName both use only the part after
     * the last "/".
     */
    var selectFileName = ""
    /**
     * Derived from the file extension through getMimeType, or built as "audio/<ext>" for
     * recordings; it may be null for unknown extensions. A value containing "video" sends the file
     * through compression in validate.
     */
    var selectMIMEType: String? = ""
    var selectEncode = ""
    /**
     * Clicking this clears the attachment label; since validate recomputes hasFile from that
     * label, clearing it is what keeps a file out of the next submit.
     */
    var tvDelete: TextView? = null
    /**
     * Horizontal progress dialog (0–100) shown while VideoCompress runs.
     */
    var mVideoUploadDialog: ProgressDialog? = null

    // permissions
    lateinit var permissionsHelper: PermissionsHelper

    private var cd: ConnectionDetector? = null
    /**
     * The attachment picker built by Showdialog; both onPermissionAvailable and
     * onPermissionsGranted dismiss it with !!, so they rely on Showdialog having run first.
     */
    private var dialog: Dialog? = null
    private var globalValues: GlobalValues? = null
    private var imageUri: Uri? = null
    private var Storelocation = false

    /*LOCATION*/
    private var mRequestingLocationUpdates = false
    /**
     * Built once in createLocationRequest and passed to every requestLocationUpdates call.
     */
    private var mLocationRequest: LocationRequest? = null
    /**
     * Latest fix, from onLocationChanged or the last known location in onConnected; updateUI
     * returns early while it is null.
     */
    private var mCurrentLocation: Location? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var s_attachment: String? = null
    /**
     * The order matters: Intializeview assigns every view field and builds the GoogleApiClient, so
     * the toolbar and button setup below (all using !!) and the connect in onStart depend on it
     * running first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_hotline)

        permissionsHelper = PermissionsHelper(this)
        Intializeview()
        toolbar!!.setNavigationIcon(R.drawable.back_arrow)
        toolbar!!.setTitle(resources.getString(R.string.hotline))
        toolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        toolbar!!.setNavigationOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        // Each tap rebuilds the picker dialog through Showdialog.
        ivOpenAttach!!.setOnClickListener { Showdialog() }
        ButtonCancel!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Opens HotlineActivity without calling finish, so this screen stays in the back
                // stack.
                val intent = Intent(this@AddHotlineActivity, HotlineActivity::class.java)
                startActivity(intent)
            }
        })
        ButtonSubmit!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                validate()
            }
        })
        btnCurrentLocation!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Resetting the request flag first lets startUpdatesButtonHandler pass its guard
                // even if an earlier attempt left the flag true, so every tap starts a new
                // one-shot fix.
                Storelocation = false
                mRequestingLocationUpdates = false
                startUpdatesButtonHandler()
            }
        })
        btnPickLocation!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@AddHotlineActivity, MapActivity::class.java)
                // The chosen point comes back in onActivityResult under reqForLocation as the
                // extras fLat, fLng and fAddress.
                startActivityForResult(intent, reqForLocation)
            }
        })
        tvDelete!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // The label is cleared unconditionally, while the selection fields are reset only
                // when a file object exists.
                tvAttachDetail!!.text = ""
                if (selectFile != null) {
                    selectFileName = ""
                    selectMIMEType = ""
                    hasFile = false
                    selectFile = null
                }
            }
        })
        // With a null Handler, onReceiveResult runs on whatever thread sends the result, which is
        // why AddressResultReceiver posts its UI work with runOnUiThread.
        mResultReceiver = AddressResultReceiver(null)
    }

    /**
     * Builds a new untitled Dialog from dialog_attachments on every call and keeps it in dialog;
     * the rows map to picker positions 0 (photo), 1 (video), 2 (voice) and 3 (gallery), and the
     * cancel icon closes it without choosing.
     */
    private fun Showdialog() {
        dialog = Dialog(this)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.dialog_attachments)
        val relative_pic: LinearLayout =
            dialog!!.findViewById(R.id.relative_pic)
        val relative_video: LinearLayout =
            dialog!!.findViewById(R.id.relative_video)
        val relative_voice: LinearLayout =
            dialog!!.findViewById(R.id.relative_voice)
        val relative_gallery: LinearLayout =
            dialog!!.findViewById(R.id.relative_gallery)
        val cancel: ImageView = dialog!!.findViewById(R.id.cancel)
        cancel.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                dialog!!.cancel()
            }
        })
        relative_pic.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                proceedToPicker(0)
            }
        })
        relative_video.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                proceedToPicker(1)
            }
        })
        relative_voice.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                proceedToPicker(2)
            }
        })
        relative_gallery.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                proceedToPicker(3)
            }
        })
        dialog!!.show()
    }

    /**
     * initAppPermissions is called before isAppPermissionsAvailable so the check uses the current
     * grant state. If permissions are missing, the request result arrives through
     * onRequestPermissionsResult, which forwards PermissionsHelper.REQUEST_CODE back to the helper
     * so this callback fires.
     */
    private fun proceedToPicker(pos: Int) {
        permissionsHelper.initAppPermissions()
        if (permissionsHelper.isAppPermissionsAvailable) {
            onPermissionAvailable(pos)
        } else {
            permissionsHelper.requestPermission(object: PermissionsHelper.PermissionCallback {
                override fun onGranted() {
                    onPermissionAvailable(pos)
                }

                override fun onDenied() {
                    // A plain denial only shows a toast; the picker dialog stays open so the user
                    // can tap again.
                    Toast.makeText(
                        this@AddHotlineActivity, "Sorry, cannot access files without permission!",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                override fun onDeniedCompletely() {
                    // Passes a rationale text and a fallback text to askAndOpenSettings when the
                    // helper reports the permission as denied completely.
                    permissionsHelper.askAndOpenSettings(
                        "\u0643\u0644\u0646\u0627 \u0628\u0644\u062f\u064a\u0629 needs storage permission to access files, allow permission in settings.",
                        "Sorry, cannot access files without permission!"
                    )
                }

                override fun onSinglePermissionGranted(permission: Array<String>) {}
            })
        }
    }

    /**
     * Launches the capture or pick activity for the chosen position and dismisses the picker in
     * every branch; results come back to onActivityResult under CAMERA_REQUEST, VIDEO_REQUEST,
     * AUDIO_REQUEST or GALLERY.
     */
    private fun onPermissionAvailable(pos: Int) {
        when (pos) {
            0 -> {
                startActivityForResult(
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                    CAMERA_REQUEST
                )
                dialog!!.dismiss()
            }
            1 -> {
                startActivityForResult(Intent(MediaStore.ACTION_VIDEO_CAPTURE), VIDEO_REQUEST)
                dialog!!.dismiss()
            }
            2 -> {
                val audio = Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
                // startActivityForResult would throw ActivityNotFoundException if no app handles
                // RECORD_SOUND_ACTION, so the intent is resolved first and a toast is shown
                // instead.
                if (isRecordAvailable(this@AddHotlineActivity, audio)) {
                    startActivityForResult(audio, AUDIO_REQUEST)
                } else {
                    Toast.makeText(
                        this@AddHotlineActivity,
                        "Please install Recording software",
                        Toast.LENGTH_LONG
                    ).show()
                }
                dialog!!.dismiss()
            }
            3 -> {
                // Gallery pick targets external images; the result goes through GALLERY into the
                // crop screen.
                val i = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                )
                i.type = "image/* video/*"
                startActivityForResult(i, GALLERY)
                dialog!!.dismiss()
            }
        }
    }

    private fun Gallery() {
        // Requests the full set of media permissions under REQUEST_PERMISSIONS_GALLARY;
        // onPermissionsGranted opens the gallery picker for that code.
        requestAppPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            ), REQUEST_PERMISSIONS_GALLARY
        )
    }

    /*Audio Recording */
    private fun AudioRecording() {
        // Requests storage and microphone permissions under REQUEST_PERMISSIONS_AUDIO; the
        // matching branch in onPermissionsGranted launches the recorder.
        requestAppPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            ), REQUEST_PERMISSIONS_AUDIO
        )
    }

    //Video Recording
    private fun VideoRecording() {
        // Requests camera, storage and microphone permissions under REQUEST_PERMISSIONS_VIDEO;
        // onPermissionsGranted then starts video capture.
        requestAppPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            ), REQUEST_PERMISSIONS_VIDEO
        )
    }

    private fun PicDialog() {
        // Requests camera and storage permissions under REQUEST_PERMISSIONS_CAMERA;
        // onPermissionsGranted then starts photo capture.
        requestAppPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ), REQUEST_PERMISSIONS_CAMERA
        )
    }

    /**
     * Dispatches on the four REQUEST_PERMISSIONS_* codes with the same launches as
     * onPermissionAvailable; each branch dismisses dialog with !!, so the picker must have been
     * built by Showdialog before.
     */
    override fun onPermissionsGranted(requestCode: Int) {
        if (requestCode == REQUEST_PERMISSIONS_GALLARY) {
            val i = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            i.type = "image/* video/*"
            startActivityForResult(i, GALLERY)
            dialog!!.dismiss()
        } else if (requestCode == REQUEST_PERMISSIONS_CAMERA) {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST)
            dialog!!.dismiss()
        } else if (requestCode == REQUEST_PERMISSIONS_VIDEO) {
            startActivityForResult(Intent(MediaStore.ACTION_VIDEO_CAPTURE), VIDEO_REQUEST)
            dialog!!.dismiss()
        } else if (requestCode == REQUEST_PERMISSIONS_AUDIO) {
            val audio = Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
            if (isRecordAvailable(this@AddHotlineActivity, audio)) {
                startActivityForResult(audio, AUDIO_REQUEST)
            } else {
                Toast.makeText(
                    this@AddHotlineActivity,
                    "Please install Recording software",
                    Toast.LENGTH_LONG
                ).show()
            }
            dialog!!.dismiss()
        }
    }

    /**
     * Photo and gallery results go through a second step: they open CropActivity, and only the
     * IMAGE_CROP_REQUEST result sets the attachment. Video and audio results set it directly from
     * the resolved file path. Cancelled results leave the current attachment unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GALLERY) {
            if (resultCode == RESULT_OK) {
                try {
                    // data!! and the later calls are inside the try, so a missing result intent
                    // only prints a stack trace.
                    val selectedImageUri = data!!.data
                    s_attachment = "" + selectedImageUri
                    Log.d("TAGZZ", "Path:$s_attachment")
                    val cropImage = Intent(this@AddHotlineActivity, CropActivity::class.java)
                    cropImage.putExtra("imageUri", "" + selectedImageUri)
                    cropImage.putExtra("imageType", "none")
                    startActivityForResult(cropImage, IMAGE_CROP_REQUEST)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                try {
                    // Without EXTRA_OUTPUT the camera returns only a small bitmap under the "data"
                    // extra; it is compressed to JPEG at quality 90 before being written out.
                    val photo = data!!.extras!!["data"] as Bitmap?
                    val bytes = ByteArrayOutputStream()
                    photo!!.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                    // The file goes into the app's external files directory, named by the current
                    // time in milliseconds, for example "<millis>.jpg".
                    val destination =
                        File(
                            getExternalFilesDir(null),
                            System.currentTimeMillis().toString() + ".jpg"
                        )
                    try {
                        if (!destination.exists()) {
                            destination.createNewFile()
                        }
                        // use closes the stream even if write throws; write failures are only
                        // printed, and the crop screen is still started with this path.
                        FileOutputStream(destination).use { it.write(bytes.toByteArray()) }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    Log.d("TAG", "Camera Img Path:" + destination.path)
                    imageUri = Uri.fromFile(destination)
                    Log.d("TAG", "URI:$imageUri")
                    val cropImage = Intent(this@AddHotlineActivity, CropActivity::class.java)
                    cropImage.putExtra("imageUri", "" + imageUri)
                    cropImage.putExtra("imageType", "none")
                    startActivityForResult(cropImage, IMAGE_CROP_REQUEST)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (requestCode == IMAGE_CROP_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The cropped file's path is read from GlobalValues under "upload_image" instead
                // of from the result intent, so the crop screen must store it there before
                // returning RESULT_OK.
                val filepath = globalValues!!.getString("upload_image")
                Log.d("TAGZZ", "Path:$filepath")
                s_attachment = filepath
                selectFile = File(filepath)
                selectFileName = selectFile!!.path
                selectMIMEType = getMimeType(selectFileName)
                // Only the file name is shown, for example "/storage/x/abc.jpg" becomes "abc.jpg";
                // without a "/", lastIndexOf gives -1 and the whole string is kept.
                tvAttachDetail!!.text = selectFileName.substring(selectFileName.lastIndexOf("/") + 1)
                Log.d(TAG, "Image File :$selectFileName")
                hasFile = true
            }
        } else if (requestCode == VIDEO_REQUEST) {
            //Video
            if (resultCode == RESULT_OK) {
                val selectedImageUri = data!!.data
                // The content Uri is turned into a file path through getRealPathFromURI, which
                // falls back to the Uri's own path.
                selectFile = File(getRealPathFromURI(selectedImageUri!!))
                // Integer division gives whole megabytes, for example 5,500,000 bytes / 1,048,576
                // = 5.
                val size = (selectFile!!.length()) / (1024 * 1024)
                if (selectFile != null) {
                    selectFileName = selectFile!!.path
                    selectMIMEType = getMimeType(selectFileName)
                    tvAttachDetail!!.setText(
                        selectFileName.substring(
                            selectFileName.lastIndexOf("/") + 1
                        )
                    )
                    Log.d(TAG, "Video File :$selectFileName")
                    hasFile = true
                }
                s_attachment = "" + selectedImageUri
                Log.d(TAG, "Video Path:$s_attachment")
            }
        } else if (requestCode == AUDIO_REQUEST) {
            if (resultCode == RESULT_OK) {
                val soundUri = data!!.data
                Toast.makeText(
                    this@AddHotlineActivity,
                    this@AddHotlineActivity.resources.getString(R.string.saved) + soundUri!!.path,
                    Toast.LENGTH_LONG
                ).show()
                // The audio MIME type comes from the text after the last ".", for example
                // "rec.3gpp" gives "audio/3gpp", rather than from MimeTypeMap.
                selectFile = File(getRealPathFromURI(soundUri))
                selectFileName = selectFile!!.path
                val pos = selectFileName.lastIndexOf(".")
                val ext = selectFileName.substring(pos + 1)
                selectMIMEType = "audio/$ext"
                tvAttachDetail!!.setText(
                    selectFileName.substring(
                        selectFileName.lastIndexOf("/") + 1
                    )
                )
                Log.d(TAG, "Audio File :$selectFileName")
                hasFile = true
            }
        } else if (requestCode == 555) {
            // A RESULT_OK result for request code 555 closes this screen with RESULT_OK and an
            // empty Intent.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, Intent())
                finish()
            }
        } else if (requestCode == reqForLocation && resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("fLat"))
                fusedLatitude = data.getDoubleExtra("fLat", 0.0)
            if (data.hasExtra("fLng"))
                fusedLongitude = data.getDoubleExtra("fLng", 0.0)
            if (data.hasExtra("fAddress"))
                    edtLocation!!.setText(fusedLatitude.toString()+","+fusedLongitude.toString())
        }
    }

    /**
     * Queries the content resolver and returns the _data column of the first row. It falls back to
     * the Uri's own path when the query returns no cursor, no row or no such column; the cursor is
     * closed before returning. A null Uri throws at contentURI!!.
     */
    private fun getRealPathFromURI(contentURI: Uri?): String? {
        val cursor = contentResolver.query(contentURI!!, null, null, null, null)
        return if (cursor == null) {
            contentURI.path
        } else {
            val found = cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            val path = if (found && idx >= 0) cursor.getString(idx) else contentURI.path
            cursor.close()
            path
        }
    }

    //File to base 64 encoding
    @Throws(IOException::class)
    private fun encodeFileToBase64Binary(file: File?): String {
        val bytes = loadFile(file)
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    @Throws(IOException::class)
    private fun loadFile(file: File?): ByteArray {
        Log.e("DEBUG", "Load file " + file?.path)
        FileInputStream(file).use { inputStream ->
            val length = file!!.length().toInt()
            val bytes = ByteArray(length)
            var offset = 0
            var numRead = 0
            while (offset < bytes.size && inputStream.read(bytes, offset, bytes.size - offset)
                    .also { numRead = it } >= 0
            ) {
                offset += numRead
            }
            if (offset < bytes.size) {
                throw IOException("Could not completely read file " + file.name)
            }
            return bytes
        }
    }

    /**
     * Besides finding the views, this builds the GoogleApiClient and LocationRequest, which
     * onStart, onPause and onStop use with !!, so it must run in onCreate before those callbacks.
     */
    private fun Intializeview() {
        globalValues = GlobalValues(this)
        cd = ConnectionDetector(this)
        toolbar = findViewById(R.id.toolbar)
        ButtonSubmit = findViewById(R.id.btn_submit)
        ButtonCancel = findViewById(R.id.cancel_action)
        ivOpenAttach = findViewById(R.id.add_attachment)
        tvAttachDetail = findViewById(R.id.attach_file_name)
        tvDelete = findViewById(R.id.text_delete)
        btnCurrentLocation = findViewById(R.id.current_location)
        btnPickLocation = findViewById(R.id.pick_location)
        edtTitle = findViewById(R.id.add_title)
        edtComment = findViewById(R.id.comment)
        edtLocation = findViewById(R.id.label_location)
        mRequestingLocationUpdates = false
        buildGoogleApiClient()
    }

    /**
     * Posts the report without a file. The Authorization header is the prefix from WebServiceUrl
     * followed by the stored access_token. The progress dialog is stopped in both callbacks; any
     * ErrorMessage is passed to CommonFuns.showToast, and the screen finishes with RESULT_OK only
     * on success.
     */
    fun addHotLineCompliants() {
        CommonFuns.showProgressDialog(this)
        AndroidNetworking.post(WebServiceUrl.SUBMIT_GRIEVANCE).setTag("Hotline Details")
            .addHeaders(
                "Authorization",
                WebServiceUrl.athuorization + globalValues!!.getString("access_token")
            )
            .setPriority(Priority.MEDIUM)
            .addJSONObjectBody(hotlineObject)
            .build().getAsJSONObject(object: JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    CommonFuns.stopProgressDialog(this@AddHotlineActivity)
                    Log.d(TAG, "Res : $response")
                    try {
                        if (response.has("ErrorMessage")) {
                            CommonFuns.showToast(this@AddHotlineActivity, response)
                            val status = response.getString("ErrorMessage")
                            // A substring test, so both "SUCCESS" and "SUCCESSFULLY SAVED" count
                            // as success; any other message keeps the screen open for another try.
                            if (status.contains("SUCCESS")) {
                                val output = Intent()
                                setResult(RESULT_OK, output)
                                finish()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(error: ANError) {
                    CommonFuns.stopProgressDialog(this@AddHotlineActivity)
                    // Any network or HTTP failure only shows the generic connection_issue text.
                    Toast.makeText(this@AddHotlineActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Rebuilt on every access from the current inputs. The Location field uses the fused
     * coordinates, not the text in edtLocation: 12.5 and 45.25 give "12.5,45.25". A JSONException
     * is only printed, and the partly filled object is still returned.
     */
    val hotlineObject: JSONObject?
        get() {
            var json_obj: JSONObject? = null
            try {
                json_obj = JSONObject()
                // trim { it <= ' ' } strips leading and trailing spaces and control characters,
                // the same rule Java's String.trim uses.
                json_obj.put("Title", edtTitle!!.text.toString().trim { it <= ' ' })
                json_obj.put("Details", edtComment!!.text.toString().trim { it <= ' ' })
                json_obj.put("Location", "$fusedLatitude,$fusedLongitude")
                json_obj.put("OnlineID", 0)
                json_obj.put("HasFile", false)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return json_obj
        }

    /**
     * Same fields as hotlineObject plus Profile and a FileDetails object carrying the Base64
     * content, the bare file name and the MIME type. If reading the file throws IOException,
     * FileDetails is left out and the other fields are still sent.
     */
    val hotlineObjectFile: JSONObject?
        get() {
            var json_obj: JSONObject? = null
            try {
                json_obj = JSONObject()
                json_obj.put("Title", edtTitle!!.text.toString().trim { it <= ' ' })
                json_obj.put("Details", edtComment!!.text.toString().trim { it <= ' ' })
                json_obj.put("Location", "$fusedLatitude,$fusedLongitude")
                json_obj.put("OnlineID", 0)
                json_obj.put("Profile", "")
                json_obj.put("HasFile", true)
                try {
                    val file_details = JSONObject()
                    file_details.put("FileContent", encodeFileToBase64Binary(selectFile))
                    file_details.put(
                        "FileName",
                        selectFileName.substring(selectFileName.lastIndexOf("/") + 1)
                    )
                    // org.json's put with a null value removes the key, so an unknown extension
                    // (getMimeType returning null) leaves MIMEType out of FileDetails.
                    file_details.put("MIMEType", selectMIMEType)
                    json_obj.put("FileDetails", file_details)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                Log.e("DEBUG", json_obj.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
                Log.e("DEBUG", e.message!!)
            }
            return json_obj
        }

    /**
     * Same request as addHotLineCompliants but with HIGH priority and the file body. Its error
     * path also tries to show the server's ExceptionMessage. It is reached either directly from
     * validate or from compressVideo's onSuccess after the file has been swapped for the
     * compressed copy.
     */
    fun addCompliantsWithFileContent() {
        CommonFuns.showProgressDialog(this)
        Log.e(
            "Debug",
            "Header:" + WebServiceUrl.athuorization
        )
        AndroidNetworking.post(WebServiceUrl.SUBMIT_GRIEVANCE).setTag("Hotline Details")
            .addHeaders(
                "Authorization",
                WebServiceUrl.athuorization + globalValues!!.getString("access_token")
            )
            .setPriority(Priority.HIGH)
            .addJSONObjectBody(hotlineObjectFile)
            .build().getAsJSONObject(object: JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    CommonFuns.stopProgressDialog(this@AddHotlineActivity)
                    Log.d(TAG, "File Res : $response")
                    try {
                        if (response.has("ErrorMessage")) {
                            CommonFuns.showToast(this@AddHotlineActivity, response)
                            val status = response.getString("ErrorMessage")
                            if (status.contains("SUCCESS")) {
                                val output = Intent()
                                setResult(RESULT_OK, output)
                                finish()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(error: ANError) {
                    Log.d(TAG, "File Err : $error")
                    Log.d(TAG, "File Err : " + error.errorCode)
                    Log.d(TAG, "File Err : " + error.errorBody)
                    Log.d(TAG, "File Err : " + error.errorDetail)
                    CommonFuns.stopProgressDialog(this@AddHotlineActivity)
                    try {
                        // A null body becomes "", and "" or any non-JSON text throws
                        // JSONException, which falls through to the generic connection_issue
                        // toast. A JSON body without ExceptionMessage shows nothing.
                        val response = JSONObject(error.errorBody ?: "")
                        if (response.has("ExceptionMessage")) {
                            Toast.makeText(
                                this@AddHotlineActivity,
                                response.getString("ExceptionMessage"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(this@AddHotlineActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    @Synchronized
    protected fun buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient")
        mGoogleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
        createLocationRequest()
    }

    /**
     * Asks for updates every 10,000 ms, accepts them as often as every 5,000 ms, and requests high
     * accuracy.
     */
    protected fun createLocationRequest() {
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest!!.fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    /**
     * Starts one location attempt. If Play services is missing it shows the error dialog and
     * returns. The flag guard keeps repeated taps from stacking requests. Before Android 6 no
     * runtime permission is needed; otherwise a granted permission goes straight to
     * checkLocationEnable, and a missing one shows the rationale or requests it, with the answer
     * arriving in onRequestPermissionsResult.
     */
    fun startUpdatesButtonHandler() {
        if (!isPlayServicesAvailable(this@AddHotlineActivity)) {
            return
        }
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                checkLocationEnable()
            } else {
                if (ContextCompat.checkSelfPermission(
                        this@AddHotlineActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    checkLocationEnable()
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this@AddHotlineActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    ) {
                        showRationaleDialog()
                    } else {
                        ActivityCompat.requestPermissions(
                            this@AddHotlineActivity,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
                        )
                    }
                }
            }
        }
    }

    /**
     * Clears the flag before removing updates, so a later onConnected does not restart them.
     */
    fun stopUpdatesButtonHandler() {
        if (mRequestingLocationUpdates) {
            mRequestingLocationUpdates = false
            stopLocationUpdates()
        }
    }

    /**
     * If the client is not connected yet, it only connects; onConnected then sees the flag still
     * set and calls checkLocationEnable again, which comes back here with a connected client. The
     * permission is rechecked because requestLocationUpdates needs ACCESS_FINE_LOCATION.
     */
    private fun startLocationUpdates() {
        Log.i(TAG, "startLocationUpdates")
        if (locationDialog?.isShowing != true) startLocationDialog()
        if (!mGoogleApiClient!!.isConnected) {
            mGoogleApiClient!!.connect()
        } else {
            if (ContextCompat.checkSelfPermission(
                    this@AddHotlineActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest,
                    this
                )
            }
        }
    }

    /**
     * Handles one fix per request: it stores the coordinates, starts reverse geocoding, then stops
     * updates and closes the waiting dialog, so later updates are not requested until the button
     * is pressed again.
     */
    private fun updateUI() {
        if (mCurrentLocation == null) {
            return
        }
        fusedLatitude = mCurrentLocation!!.latitude
        fusedLongitude = mCurrentLocation!!.longitude
        getAddressFromLatLng()
        Log.d(TAG, "fLat:$fusedLatitude")
        Log.d(TAG, "fLng:$fusedLongitude")
        Storelocation = true
        stopUpdatesButtonHandler()
        stopLocationDialog()
    }

    /**
     * Removal is skipped when disconnected, since the fused API calls need a connected
     * GoogleApiClient.
     */
    protected fun stopLocationUpdates() {
        Log.i(TAG, "stopLocationUpdates")
        if (mGoogleApiClient!!.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
        }
    }

    /**
     * Handles the fine-location request code directly; the PermissionsHelper code is forwarded
     * with Permissions.appPermissions instead of the permissions array passed in.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationEnable()
            } else {
                // After a denial, a false rationale result means the user chose not to be asked
                // again, so the flag is cleared and an error toast shown; otherwise the rationale
                // dialog is shown again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this@AddHotlineActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    mRequestingLocationUpdates = false
                    Toast.makeText(
                        this@AddHotlineActivity,
                        resources.getString(R.string.map_err),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    showRationaleDialog()
                }
            }
        }else if (requestCode == PermissionsHelper.REQUEST_CODE) {
            permissionsHelper.onRequestPermissionsResult(requestCode, Permissions.appPermissions, grantResults)
        }
    }

    /**
     * Cannot be dismissed by tapping outside. Yes re-requests the permission; Cancel shows a toast
     * and clears mRequestingLocationUpdates so the button can start a new attempt.
     */
    private fun showRationaleDialog() {
        val builder = AlertDialog.Builder(this@AddHotlineActivity)
        builder
            .setPositiveButton(
                resources.getString(R.string.yes),
                object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        ActivityCompat.requestPermissions(
                            this@AddHotlineActivity,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
                        )
                    }
                })
            .setNegativeButton(
                resources.getString(R.string.alert_cancel),
                object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        Toast.makeText(
                            this@AddHotlineActivity,
                            resources.getString(R.string.map_err_loc),
                            Toast.LENGTH_SHORT
                        ).show()
                        mRequestingLocationUpdates = false
                    }
                }).setCancelable(false)
            .setMessage(resources.getString(R.string.map_err_loc_suc))
            .show()
    }

    override fun onStart() {
        super.onStart()
        // Connects each time the activity starts; onConnected resumes a pending location request
        // if the flag is still set.
        mGoogleApiClient!!.connect()
    }

    public override fun onResume() {
        super.onResume()
        // Only shows the Play services error dialog when needed; the returned value is not used
        // here.
        isPlayServicesAvailable(this)
    }

    override fun onPause() {
        super.onPause()
        // Updates stop while paused, but mRequestingLocationUpdates is kept, so a later
        // onStart/onConnected cycle can resume the pending request.
        Storelocation = false
        if (mGoogleApiClient!!.isConnected) {
            stopLocationUpdates()
        }
    }

    override fun onStop() {
        // Updates are removed before disconnecting, because removal needs a connected client.
        stopLocationUpdates()
        mGoogleApiClient!!.disconnect()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Without ACCESS_FINE_LOCATION it returns, since the fused calls need it. The last known
     * location is stored only if no fix is held yet and is not passed to updateUI; a pending
     * request continues through checkLocationEnable.
     */
    override fun onConnected(bundle: Bundle?) {
        Log.i(TAG, "onConnected")
        if (ActivityCompat.checkSelfPermission(
                this@AddHotlineActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (mCurrentLocation == null) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        }
        if (mRequestingLocationUpdates) {
            checkLocationEnable()
        }
    }

    override fun onLocationChanged(location: Location) {
        Log.i(TAG, "onLocationChanged")
        // Each update goes straight to updateUI, which stops further updates after handling this
        // one.
        mCurrentLocation = location
        updateUI()
    }

    override fun onConnectionSuspended(i: Int) {
        Log.i(TAG, "Connection suspended")
        // Reconnecting here lets onConnected resume any pending location request.
        mGoogleApiClient!!.connect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Only logs the error code; the location request stays pending without a fix.
        Log.i(
            TAG, "Connection failed: ConnectionResult.getErrorCode() = "
                    + connectionResult.errorCode
        )
    }

    public override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Stores the request flag and last fix under REQUESTING_LOCATION_UPDATES_KEY and
        // LOCATION_KEY.
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates)
        savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation)
    }

    /* Service*/
    inner class AddressResultReceiver(handler: Handler?) : ResultReceiver(handler) {
        /**
         * Result code 0 carries an Address parcelable, but both branches write the same "lat,lng"
         * text into edtLocation. The write is posted with runOnUiThread because the receiver has
         * no Handler and may be called off the main thread.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            if (resultCode == 0) {
                val mAddressOutput =
                    resultData.getParcelable<Address>("com.norbenor.live.RESULT_ADDRESS")
                runOnUiThread(object : Runnable {
                    override fun run() {
                        edtLocation!!.setText("$fusedLatitude,$fusedLongitude")
                    }
                })
            } else {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        edtLocation!!.setText("$fusedLatitude,$fusedLongitude")
                    }
                })
            }
        }
    }

    fun getAddressFromLatLng() {
        // Reverse-geocode the current coordinates in a background service
        val intent = Intent(this, GeocodeAddressIntentService::class.java)
        // Passes the result receiver and fetch type 2 to the service.
        intent.putExtra("com.norbenor.live.RECEIVER", mResultReceiver)
        intent.putExtra("com.norbenor.live.FETCH_TYPE_EXTRA", 2)
        // The service is started only when both coordinates are non-zero; if either is exactly
        // 0.0, edtLocation is not filled by the receiver.
        if (fusedLatitude != 0.0 && fusedLongitude != 0.0) {
            intent.putExtra("com.norbenor.live.LOCATION_LATITUDE_DATA_EXTRA", fusedLatitude)
            intent.putExtra("com.norbenor.live.LOCATION_LONGITUDE_DATA_EXTRA", fusedLongitude)
            Log.e(TAG, "Starting Service")
            startService(intent)
        }
    }

    /**
     * Either provider being enabled is enough to start updates; with GPS and network both off it
     * shows the settings alert and sets isGetLocationInfo to false.
     */
    fun checkLocationEnable() {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!isGPSEnabled) {
            isGPSEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (!isGPSEnabled) {
                CommonFuns.showSettingsAlert(this@AddHotlineActivity)
                isGetLocationInfo = false
            } else {
                startLocationUpdates()
            }
        } else {
            startLocationUpdates()
        }
    }

    fun startLocationDialog() {
        // ProgressDialog.show already displays the dialog; setting it non-cancelable keeps the
        // user from closing it before updateUI dismisses it.
        locationDialog = ProgressDialog.show(
            this@AddHotlineActivity,
            resources.getString(R.string.app_name),
            resources.getString(R.string.alert_dialog)
        )
        if (locationDialog != null) {
            locationDialog!!.setCancelable(false)
            locationDialog!!.show()
        }
    }

    fun stopLocationDialog() {
        // Safe to call with no dialog created yet; it only dismisses an existing one.
        if (locationDialog != null) {
            locationDialog!!.dismiss()
        }
    }

    fun deleteCompressVideo() {
        // Deletes the current file only when its MIME type contains "video".
        if (selectMIMEType?.contains("video") == true) {
            if (selectFile!!.exists()) {
                selectFile!!.delete()
            }
        }
    }

    /**
     * Every check runs before deciding, so title, comment and location errors all appear together.
     * Title and comment get inline errors; a missing location gets a toast. With no errors, the
     * request is sent with or without a file.
     */
    private fun validate() {
        var cancel = false
        if (edtTitle!!.text.toString().trim { it <= ' ' }.length == 0) {
            edtTitle!!.error = resources.getString(R.string.title_err)
            cancel = true
        }
        if (edtComment!!.text.toString().trim { it <= ' ' }.length == 0) {
            edtComment!!.error = resources.getString(R.string.comment_err)
            cancel = true
        }

        if (edtLocation!!.text.toString().trim { it <= ' ' }.length == 0) {
            Toast.makeText(this, resources.getString(R.string.location_err), Toast.LENGTH_SHORT).show()
            cancel = true
        }
        // Whether a file is sent depends on the label text, not on the earlier hasFile value: a
        // cleared label means no file even if selectFile is still set.
        hasFile = tvAttachDetail!!.text.toString().trim { it <= ' ' }.length != 0
        if (!cancel) {
            if (hasFile) {
                // A type such as "video/mp4" sends the file to compressVideo, which uploads from
                // its onSuccess callback; other files are uploaded as they are.
                if (selectMIMEType?.contains("video") == true) {
                    compressVideo(selectFile!!.path)
                } else {
                    addCompliantsWithFileContent()
                }
            } else {
                addHotLineCompliants()
            }
        }
    }
    /*
		Builds the output path for the compressed video
	*/
    fun createCompressVideoOutputPath(): String {
        // Any exception while building the path is logged, and "" is returned, which stops
        // compressVideo.
        try {
            val folder: File
            val outputFile: File

            // Below Android 11 the output goes under WebServiceUrl.uploadImagePath, otherwise
            // under android11Path. The name is "c_" plus the original file name, for example
            // "/a/b/clip.mp4" becomes "<folder>/c_clip.mp4".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            {
                folder = File(WebServiceUrl.uploadImagePath);
                val path =
                    WebServiceUrl.uploadImagePath + File.separator + "c_" + selectFile!!.path.substring(
                        selectFile!!.path.lastIndexOf("/") + 1
                    )
                outputFile = File(path)
            } else {
                Log.d("DEBUG", "android 11 file access");
                folder = File(WebServiceUrl.android11Path);
                val path =
                    WebServiceUrl.android11Path + File.separator + "c_" + selectFile!!.path.substring(
                        selectFile!!.path.lastIndexOf("/") + 1
                    )
                outputFile = File(path)
            }

            // success is true only when a missing folder was created; for an existing folder it
            // stays false, and it is only printed.
            var success = false
            if (!folder.exists()) {
                success = folder.mkdirs()
            } else if (folder.exists()) {
                folder.delete()
                folder.mkdirs()
            }
            var createFolder = "$success"
            createFolder += "folder"
            println(createFolder)
            Log.e("DEBUG", "compressed path " + outputFile.path)
            return outputFile.path
        } catch (ex: java.lang.Exception) {
            Log.e("DEBUG", "exception in compression " + ex.localizedMessage)
            ex.printStackTrace()
        }
        return ""
    }

    /**
     * An empty output path means no dialog, no compression and no upload. On success the
     * compressed copy replaces selectFile, the name, MIME type and label are updated, and the file
     * upload starts. On failure the dialog is only dismissed, and nothing is sent.
     */
    fun compressVideo(path: String?) {
        val outputpath = createCompressVideoOutputPath()
        if (outputpath.length != 0) {
            mVideoUploadDialog = ProgressDialog(this)
            mVideoUploadDialog!!.max = 100
            mVideoUploadDialog!!.setTitle("Video Compressing...")
            mVideoUploadDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            mVideoUploadDialog!!.setCancelable(false)
            VideoCompress.compressVideoLow(
                path, outputpath, object: VideoCompress.CompressListener {
                    override fun onStart() {
                        mVideoUploadDialog!!.show()
                    }

                    override fun onSuccess() {
                        selectFile = File(outputpath)
                        if (selectFile != null) {
                            selectFileName = selectFile!!.path
                            selectMIMEType = getMimeType(selectFileName)
                            tvAttachDetail!!.text = selectFileName.substring(selectFileName.lastIndexOf("/") + 1)
                            hasFile = true
                            addCompliantsWithFileContent()
                        }
                        mVideoUploadDialog!!.dismiss()
                    }

                    override fun onFail() {
                        mVideoUploadDialog!!.dismiss()
                    }

                    override fun onProgress(percent: Float) {
                        Log.d(TAG, "Video Compress:$percent")
                        // The percentage is truncated to fit the 0–100 dialog, for example 42.7
                        // becomes 42.
                        mVideoUploadDialog!!.progress = percent.toInt()
                    }
                })
        }
    }



    /**
     * The request codes are matched in onActivityResult (25–29 for media, 524 for the map) and in
     * the permission callbacks (121–124, and 1 for location), so they must stay distinct within
     * each group.
     */
    companion object {
        private const val TAG = "HotlineDts"
        private const val reqForLocation = 524

        private const val REQUEST_PERMISSIONS_VIDEO = 121
        private const val REQUEST_PERMISSIONS_CAMERA = 122
        private const val REQUEST_PERMISSIONS_GALLARY = 123
        private const val REQUEST_PERMISSIONS_AUDIO = 124
        var GALLERY = 25
        var CAMERA_REQUEST = 26
        var IMAGE_CROP_REQUEST = 27
        var VIDEO_REQUEST = 28
        var AUDIO_REQUEST = 29
        /**
         * The fastest interval is half the normal one: 10,000 ms gives 5,000 ms.
         */
        val UPDATE_INTERVAL_IN_MILLISECONDS = 10000L
        val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2
        private const val REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key"
        private const val LOCATION_KEY = "location-key"
        private const val PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1

        // check whether an app can handle the record intent
        fun isRecordAvailable(ctx: Context, intent: Intent?): Boolean {
            val packageManager = ctx.packageManager
            // MATCH_DEFAULT_ONLY keeps only activities in CATEGORY_DEFAULT, which are the ones
            // startActivity can resolve for an implicit intent; one or more matches returns true.
            val recordApps: List<ResolveInfo> = packageManager.queryIntentActivities(intent!!, PackageManager.MATCH_DEFAULT_ONLY)
            return if (recordApps.size > 0) {
                true
            } else {
                false
            }
        }

        /**
         * The extension is read from the path string, for example "/x/clip.mp4" gives "mp4" and
         * then "video/mp4"; an extension MimeTypeMap does not know gives null.
         */
        fun getMimeType(url: String?): String? {
            var type: String? = null
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }
            return type
        }

        /**
         * On any status other than SUCCESS it shows Play services' error dialog with request code
         * 2 and returns false. The context is cast to Activity, so callers must pass an activity.
         */
        fun isPlayServicesAvailable(context: Context): Boolean {
            val status = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context)
            if (status != ConnectionResult.SUCCESS) {
                GoogleApiAvailability.getInstance().getErrorDialog(
                    context as Activity,
                    status, 2
                ).show()
                return false
            }
            return true
        }
    }
}
