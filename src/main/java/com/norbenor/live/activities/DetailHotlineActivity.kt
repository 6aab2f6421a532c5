/*
 * Shows one hotline entry passed in through the launching intent, fetches its submitted details
 * from the server, and lets the user open its attachment and post comments on it. onCreate reads
 * the parcelable and calls Intializeview, which binds the views, fills the fields the parcel
 * already carries and starts loadSubmittedDetails; that response adds location, details,
 * attachment info and the comment list, and for image attachments a second request,
 * getFileDetails, fetches the base64 content that imageDialog later decodes. The canHideComments
 * flag is shared by every visibility check, so once a hotline has no usable complaint number its
 * comment views stay hidden. A posted comment is added to the local list only after the server
 * answers with "success".
 */
package com.norbenor.live.activities

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.bumptech.glide.Glide
import com.norbenor.live.R
import com.norbenor.live.adapter.CommentsAdapater
import com.norbenor.live.pojos.Comment
import com.norbenor.live.pojos.HotLine
import com.norbenor.live.utilities.CommonFuns
import com.norbenor.live.utilities.ConnectionDetector
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.WebServiceUrl
import com.norbenor.live.utilities.permissions.Permissions
import com.norbenor.live.utilities.permissions.PermissionsHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class DetailHotlineActivity : AppCompatActivity() {
    var Online_id: String? = null
    /**
     * Entry read from the "hotlineDetail" extra; the detail responses write location, file and
     * comment fields into it, and it is passed on as "hotlineInfo" to the audio and video screens.
     */
    var selectHotLine: HotLine? = null
    var toolbar: Toolbar? = null
    var mGlobalValues: GlobalValues? = null
    var textsuggestion: TextView? = null
    var mTextDate: TextView? = null
    var mTextTitle: TextView? = null
    var mTextLocation: TextView? = null
    var mTextcomment: TextView? = null
    var mTextpending: TextView? = null
    private var formattedDate: String? = null
    var compliant_close: ImageView? = null
    var chkCloseGrievance: CheckBox? = null
    private var date: Date? = null
    private var sourceFormat: SimpleDateFormat? = null
    private var destFormat: SimpleDateFormat? = null
    var mViewAttachment: Button? = null
    private var cd: ConnectionDetector? = null
    /**
     * Starts empty, so the attachment click matches no branch until loadSubmittedDetails copies
     * the MIME type in; attachmentBaseStr holds the base64 image content from getFileDetails.
     */
    var attachmentType: String? = ""
    var attachmentBaseStr: String? = ""
    private var dialog: Dialog? = null
    var mCommentLayout: LinearLayout? = null
    var etComment: EditText? = null
    /**
     * Set only by hideCommentsView and never cleared; each place that would show the comment list
     * or heading checks it first.
     */
    private var canHideComments = false
    var tvComment: TextView? = null
    var btnSendCmt: Button? = null
    var mCommentsAdapater: CommentsAdapater? = null
    /**
     * Null until a "Comments" array arrives or a comment is posted; prepareComments hides the list
     * while it is null.
     */
    var mCommentList: ArrayList<Comment>? = null
    /**
     * Copied from selectHotLine once details load; getAddress reverse-geocodes these values.
     */
    var latitude: Double? = null
    var longitude: Double? = null
    var mRecyclerView: RecyclerView? = null

    /**
     * Assigned at the start of onCreate, before any click listener that uses it can run.
     */
    private lateinit var permissionHelper: PermissionsHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_hotline)

        permissionHelper = PermissionsHelper(this)

        if (intent != null) {
            // Without this extra selectHotLine stays null, and Intializeview then fills no fields
            // and sends no request.
            if (intent.hasExtra("hotlineDetail")) {
                selectHotLine = intent.getParcelableExtra("hotlineDetail")
            }
        }
        // Must run before the toolbar and listener setup below, because it assigns the view fields
        // those lines dereference with !!.
        Intializeview()
        cd = ConnectionDetector(this)
        toolbar!!.setNavigationIcon(R.drawable.back_arrow)
        toolbar!!.title = resources.getString(R.string.hotline)
        toolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        toolbar!!.setNavigationOnClickListener { onBackPressed() }
        compliant_close!!.setOnClickListener { Showdialog() }
        // Picks the action by substring of the lowercased MIME type: "image/jpeg" opens the image
        // dialog, "audio/mpeg" the audio screen, "video/mp4" the video screen; any other type, or
        // an empty one, does nothing.
        mViewAttachment!!.setOnClickListener {
            Log.e("DEBUG", "attachment type $attachmentType")
            if (attachmentType!!.lowercase(Locale.getDefault()).contains("image")) {
                imageDialog()
            } else if (attachmentType!!.lowercase(Locale.getDefault()).contains("audio")) {
                checkPermissionAndPlay(true)
            } else if (attachmentType!!.lowercase(Locale.getDefault()).contains("video")) {
                checkPermissionAndPlay(false)
            }
        }

        // The trim drops leading and trailing characters with codes at or below a space, so a
        // comment of only spaces shows the error instead of being sent.
        btnSendCmt!!.setOnClickListener { view: View? ->
            if (etComment!!.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                sendCommentToServer()
            } else {
                etComment!!.error = resources.getString(R.string.comment_err)
            }
        }

        // Intializeview has already run, so a hotline without a complaint number has set the flag
        // by now and the list stays hidden.
        if (!canHideComments) {
            mRecyclerView!!.visibility = View.VISIBLE
            tvComment!!.visibility = View.VISIBLE
        }
    }

    /**
     * Initialises the helper's permission set before checking it; when permissions are missing,
     * the request goes through a callback that is given isAudio and this activity. Both intents
     * carry the same two extras, and only the target class differs.
     */
    private fun checkPermissionAndPlay(isAudio: Boolean) {
        permissionHelper.initAppPermissions()
        if (permissionHelper.isAppPermissionsAvailable()) {
            if (isAudio) {
                val intent = Intent(this, AudioActivity::class.java)
                intent.putExtra("mediaType", attachmentType)
                intent.putExtra("hotlineInfo", selectHotLine)
                startActivity(intent)
            } else {
                val intent = Intent(this, VideoActivity::class.java)
                intent.putExtra("mediaType", attachmentType)
                intent.putExtra("hotlineInfo", selectHotLine)
                startActivity(intent)
            }

        } else {
            permissionHelper.requestPermission(CheckPermissionAndPlayCallback(isAudio, this))
        }
    }


    /**
     * Passes the result to the helper, together with the app's own permission list from
     * Permissions.getAppPermissions() rather than the array the system supplied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper.onRequestPermissionsResult(
            requestCode,
            Permissions.getAppPermissions(),
            grantResults
        )
    }

    /**
     * Handles three states: a null list hides the views even if the flag is clear, an empty list
     * shows the heading with no adapter, and a non-empty list builds the adapter on the first
     * call. Later calls only swap the list, so the divider decoration is added just once and does
     * not stack with each new comment.
     */
    fun prepareComments() {
        if (mCommentList != null) {
            if (mCommentList!!.size > 0) {
                if (!canHideComments) {
                    mRecyclerView!!.visibility = View.VISIBLE
                    tvComment!!.visibility = View.VISIBLE
                }
                if (this.mCommentsAdapater === null) {
                    this.mCommentsAdapater = CommentsAdapater(this, mCommentList!!)
                    val mLayoutManager: RecyclerView.LayoutManager =
                        LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                    mRecyclerView!!.layoutManager = mLayoutManager
                    mRecyclerView!!.addItemDecoration(
                        DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
                    )
                    mRecyclerView!!.adapter = this.mCommentsAdapater
                    this.mCommentsAdapater!!.notifyDataSetChanged()
                } else {
                    this.mCommentsAdapater!!.setCommentList(mCommentList!!)
                    this.mCommentsAdapater!!.notifyDataSetChanged()
                }
            } else {
                if (!canHideComments) {
                    mRecyclerView!!.visibility = View.VISIBLE
                    tvComment!!.visibility = View.VISIBLE
                }
            }
        } else {
            mRecyclerView!!.visibility = View.GONE
            tvComment!!.visibility = View.GONE
        }
    }

    /**
     * Informational dialog whose OK button and close icon both just dismiss it; it shares the
     * dialog field with imageDialog, so the field refers to whichever dialog opened last.
     */
    private fun Showdialog() {
        dialog = Dialog(this)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.dialog_compliant_closed)
        val button = dialog!!.findViewById<Button>(R.id.button_ok)
        val cancel = dialog!!.findViewById<ImageView>(R.id.cancel)
        button.setOnClickListener { dialog!!.dismiss() }
        cancel.setOnClickListener { dialog!!.dismiss() }
        dialog!!.show()
    }

    private fun Intializeview() {
        mGlobalValues = GlobalValues(this)
        toolbar = findViewById(R.id.toolbar)
        mRecyclerView = findViewById(R.id.recycler_all_hotline)
        textsuggestion = findViewById(R.id.text_suggestion)
        mTextDate = findViewById(R.id.text_date_1)
        mTextTitle = findViewById(R.id.text_title)
        mTextLocation = findViewById(R.id.text_location_1)
        mTextcomment = findViewById(R.id.text_comment)
        mTextpending = findViewById(R.id.text_pending)
        compliant_close = findViewById(R.id.compliant_close)
        mViewAttachment = findViewById(R.id.view_attachment)
        etComment = findViewById(R.id.hotline_comment)
        tvComment = findViewById(R.id.comment)
        mCommentLayout = findViewById(R.id.hotline_comment_layout)
        btnSendCmt = findViewById(R.id.btn_send)
        chkCloseGrievance = findViewById(R.id.hotline_close_grievance)

        // Only the fields the parcel already carries are shown here; location, details and
        // attachment info come later from loadSubmittedDetails.
        if (selectHotLine != null) {
            mTextDate!!.text = CommonFuns.convertNewDate(selectHotLine?.date)
            textsuggestion?.text = selectHotLine?.suggestioNo
            mTextTitle?.text = selectHotLine?.title
            mTextpending?.text = selectHotLine?.status
            Log.e("DEBUG", "ComplaintNo " + selectHotLine?.complaintNo)
            // Comments are only offered for hotlines that carry a valid complaint number
            when (selectHotLine?.complaintNo) {
                "-1", null, "" -> hideCommentsView()
            }

            loadSubmittedDetails()
        }
        // Checking the box hides the list and heading. Unchecking brings them back only when the
        // hotline is not one whose comments are hidden.
        chkCloseGrievance!!.setOnCheckedChangeListener { compound, isChecked ->
            if (isChecked) {
                mRecyclerView!!.visibility = View.GONE
                tvComment!!.visibility = View.GONE
            } else {
                if (!canHideComments) {
                    mRecyclerView!!.visibility = View.VISIBLE
                    tvComment!!.visibility = View.VISIBLE
                }
            }
        }

    }

    /**
     * Also hides the close checkbox and the input layout, so a comment cannot be typed or sent for
     * this hotline.
     */
    private fun hideCommentsView() {
        canHideComments = true
        mRecyclerView?.visibility = View.GONE
        tvComment?.visibility = View.GONE
        chkCloseGrievance?.visibility = View.GONE
        mCommentLayout?.visibility = View.GONE
    }

    /**
     * Shows an alert and returns false while ConnectionDetector reports no connection.
     */
    private fun checkINTERNET(): Boolean {
        if (!cd!!.isConnectingToInternet) {
            alert(resources.getString(R.string.no_internet))
            return false
        }
        return true
    }

    fun alert(message: String?) {
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage(message)
        dialog.setNeutralButton(resources.getString(R.string.ok), null)
        dialog.create().show()
    }

    /**
     * GET request with the hotline's onlineID appended to the URL. The Authorization header is the
     * WebServiceUrl.athuorization prefix followed by the stored access_token. The progress dialog
     * opened here is closed in both callbacks.
     */
    private fun loadSubmittedDetails() {
        CommonFuns.showProgressDialog(this)
        AndroidNetworking.get(WebServiceUrl.GET_HOTLINE_SUBMITTED_Details + selectHotLine?.onlineID)
            .setTag("Personal Details")
            .addHeaders(
                "Authorization",
                WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token")
            )
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String) {
                    Log.d("TAGW", "Server Response:$response")
                    CommonFuns.stopProgressDialog(this@DetailHotlineActivity)
                    try {
                        val jsonObject = JSONObject(response)
                        // getString and getBoolean throw JSONException when a key is missing,
                        // which skips the rest of this block and goes to the catch below.
                        selectHotLine?.location = jsonObject.getString("Location")
                        selectHotLine?.comments = jsonObject.getString("Details")
                        selectHotLine?.isHasFile = jsonObject.getBoolean("HasFile")
                        if (selectHotLine?.comments == null) {
                            mTextcomment!!.text = ""
                        } else {
                            mTextcomment!!.text = "-"
                        }
                        // A JSON null under "FileDetails" reads back as the string "null" through
                        // getString, so this check parses only a real object.
                        if (jsonObject.has("FileDetails") && jsonObject.getString("FileDetails") != "null") {
                            val FileDetails = jsonObject.getJSONObject("FileDetails")
                            selectHotLine?.fileName = FileDetails.getString("FileName")
                            selectHotLine?.mimeType = FileDetails.getString("MIMEType")
                            Log.e("DEBUG", selectHotLine?.mimeType.toString())
                        }
                        mTextLocation?.text = selectHotLine?.location
                        mTextcomment?.text = selectHotLine?.comments
                        latitude = selectHotLine?.latitude
                        longitude = selectHotLine?.longitude
                        // Only image content is fetched in advance, so it is ready when the button
                        // is tapped; audio and video are handed to their own screens by MIME type
                        // and hotline.
                        if (selectHotLine!!.isHasFile) {
                            // The button is made visible before the MIME type is read, so an
                            // exception here is logged and the button still stays visible.
                            try {
                                mViewAttachment!!.visibility = View.VISIBLE
                                attachmentType = selectHotLine?.mimeType
                                if (attachmentType!!.lowercase(Locale.getDefault())
                                        .contains("image")
                                ) {
                                    getFileDetails()
                                }


                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            mViewAttachment!!.visibility = View.GONE
                        }

                        // Builds a new list each time, replacing any earlier one; every array
                        // element must carry all four keys, or the JSONException ends the parsing.
                        if (jsonObject.has("Comments")) {
                            val comments = jsonObject.getJSONArray("Comments")
                            mCommentList = ArrayList()
                            for (i in 0 until comments.length()) {
                                val obj = comments.getJSONObject(i)
                                val mComment = Comment()
                                mComment.onlineID = obj.getInt("OnlineID")
                                mComment.comment = obj.getString("Comment")
                                mComment.commentDate = obj.getString("CommentDate")
                                mComment.commentedBy = obj.getString("CommentedBy")
                                mCommentList!!.add(mComment)
                            }
                            if (mCommentList != null) {
                                prepareComments()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                // Closes the progress dialog and shows a connection-issue toast; the screen keeps
                // only the fields from the parcel.
                override fun onError(anError: ANError) {
                    CommonFuns.stopProgressDialog(this@DetailHotlineActivity)
                    Toast.makeText(this@DetailHotlineActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                    Log.d("TAGW", "Error Response:" + anError.errorBody)
                }
            })

    }

    /**
     * POSTs the body from sendCommentObj. A response whose "ErrorMessage" equals "success",
     * ignoring case, adds the comment locally, and either way the response is shown as a toast. A
     * response without that key, or a failed request, only closes the progress dialog.
     */
    fun sendCommentToServer() {
        CommonFuns.showProgressDialog(this)
        AndroidNetworking.post(WebServiceUrl.SUBMIT_COMMENT)
            .setTag("Send Comment")
            .addHeaders(
                "Authorization",
                WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token")
            )
            .setPriority(Priority.HIGH)
            .addJSONObjectBody(sendCommentObj())
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.d("TAGW", "Server Response:$response")
                    CommonFuns.stopProgressDialog(this@DetailHotlineActivity)
                    try {
                        if (response.has("ErrorMessage")) {
                            if (!response.getString("ErrorMessage")
                                    .equals("success", ignoreCase = true)
                            ) {
                                CommonFuns.showToast(this@DetailHotlineActivity, response)
                            } else {
                                insertNewComment()
                                CommonFuns.showToast(this@DetailHotlineActivity, response)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(anError: ANError) {
                    CommonFuns.stopProgressDialog(this@DetailHotlineActivity)
                    Log.d("TAGW", "Error Response:" + anError.errorBody)
                }
            })
    }

    /**
     * Mirrors the posted body so the list shows the new comment without a reload. The date is
     * computed again, so it can differ slightly from the one that was sent.
     */
    fun insertNewComment() {
        val mComment = Comment()
        mComment.onlineID = selectHotLine?.onlineID.toString().toInt()
        mComment.commentedBy = mGlobalValues!!.getString("userName")
        mComment.commentDate = CommonFuns.currentDateTimeZone()
        mComment.comment = etComment!!.text.toString().trim { it <= ' ' }
        if (mCommentList == null) {
            mCommentList = ArrayList()
        }
        mCommentList!!.add(mComment)
        prepareComments()
    }

    /**
     * The onlineID goes through its string form to an Int, so an ID of 42 is sent as the JSON
     * number 42.
     */
    fun sendCommentObj(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("Comment", etComment!!.text.toString().trim { it <= ' ' })
            jsonObject.put("CommentDate", CommonFuns.currentDateTimeZone())
            jsonObject.put("CommentedBy", mGlobalValues!!.getString("userName"))
            jsonObject.put("OnlineID", selectHotLine?.onlineID.toString().toInt())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }

    /**
     * Stores the content only when "FileContent" is present and changes no view. Until this
     * response arrives, attachmentBaseStr keeps its earlier value.
     */
    fun getFileDetails() {
        CommonFuns.showProgressDialog(this)
        AndroidNetworking.get(WebServiceUrl.GET_FILE_Details + selectHotLine?.onlineID)
            .setTag("File Details")
            .addHeaders(
                "Authorization",
                WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token")
            )
            .setPriority(Priority.HIGH)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String) {
                    Log.d("TAGW", "Server Response:$response")
                    CommonFuns.stopProgressDialog(this@DetailHotlineActivity)
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.has("FileContent")) {
                            selectHotLine?.fileContent = jsonObject.getString("FileContent")
                            attachmentBaseStr = selectHotLine?.fileContent
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(anError: ANError) {
                    CommonFuns.stopProgressDialog(this@DetailHotlineActivity)
                    Log.d("TAGW", "Error Response:" + anError.errorBody)
                }
            })
    }

    /**
     * Takes the first geocoder match and joins address line, locality, admin area, country and
     * postal code with spaces. An exception from any step, such as no match or a missing field, is
     * logged and leaves the location text unchanged.
     */
    fun getAddress() {
        try {
            val geocoder = Geocoder(this, Locale.getDefault())
            val addresses: List<Address> = geocoder.getFromLocation(latitude!!, longitude!!, 1)
            val address: String = addresses[0].getAddressLine(0)
            val city: String = addresses[0].locality
            val state: String = addresses[0].adminArea
            val country: String = addresses[0].countryName
            val postalCode: String = addresses[0].postalCode
            mTextLocation!!.text = "$address $city $state $country $postalCode"
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Decodes the stored base64 string to bytes and lets Glide load the byte array into the
     * preview. The close icon cancels the dialog.
     */
    private fun imageDialog() {
        dialog = Dialog(this)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.dialog_image)
        val cancel = dialog!!.findViewById<ImageView>(R.id.cancel)
        val imageView = dialog!!.findViewById<ImageView>(R.id.image_preview)
        val decodedString = Base64.decode(attachmentBaseStr, Base64.DEFAULT)
        Glide.with(this).load(decodedString).into(imageView)
        cancel.setOnClickListener { dialog!!.cancel() }
        dialog!!.show()
    }

}
