/*
 * Drives the first screen of a user sign-up or profile-edit flow: it gathers names, date of birth,
 * gender, nationality, phone numbers, email and an optional profile photo, then hands a User to
 * the next screen. The start is a chain of requests. initViews fetches the nationality list; in
 * "update" mode, that callback fetches personal details, which fetches user details, which fills
 * the form, so the nationality lists exist before a saved nationality is selected. Photos go from
 * the gallery or camera to CropActivity; the cropped file's path is read back from GlobalValues
 * and only Base64-encoded when the form is submitted. validate gates submission and picks the next
 * screen by profileType.
 */
package com.norbenor.live.activities

import android.app.Activity
import android.app.Dialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.norbenor.live.R
import com.norbenor.live.pojos.Nationality
import com.norbenor.live.pojos.User
import com.norbenor.live.utilities.CommonFuns
import com.norbenor.live.utilities.CropActivity
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.RuntimePermissionsActivity
import com.norbenor.live.utilities.WebServiceUrl

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

class SignUpUserActivity : RuntimePermissionsActivity() {

    var toolbar: Toolbar? = null

    /**
     * Nothing in this class reads or writes this field.
     */
    var list_nationality: List<String>? = null

    var etFirstName: EditText? = null
    var etMiddleName: EditText? = null
    var etLastName: EditText? = null
    var etDOB: EditText? = null
    var etMobileNo: EditText? = null
    var etPhoneNo: EditText? = null
    var etEmail: EditText? = null

    var rgGender: RadioGroup? = null
    var rbMale: RadioButton? = null
    var rbFemale: RadioButton? = null

    var spnNationality: Spinner? = null

    var btnBack: Button? = null
    var btnNext: Button? = null
    var ibSelectDate: ImageButton? = null

    private var Button_browse: Button? = null
    private var image_original: CircleImageView? = null
    private var image_preview: ImageView? = null
    private var text_error_pic: TextView? = null
    private var relattive_add: RelativeLayout? = null
    private var text_preview: TextView? = null
    var selectDialog: Dialog? = null
    /**
     * Request codes passed to requestAppPermissions and startActivityForResult;
     * onPermissionsGranted and onActivityResult tell the flows apart by these values, so each must
     * stay distinct from the others and from reqForClose.
     */
    private var REQUEST_PERMISSIONS_CAMERA = 19

    private var REQUEST_PERMISSIONS_GALLARY = 10
    private var GALLERY = 11

    var CAMERA_REQUEST = 31
    private var imageUri: Uri? = null

    private var RESULT_LOAD_IMAGE = 12
    private var IMAGE_CROP_REQUEST = 28

    /**
     * Holds the text of the checked gender radio button, or in edit mode the server's gender
     * string; "Male" matches the radio button that preparePersonalDetails checks for an empty
     * gender.
     */
    var selectGender: String? = "Male"
    /**
     * Either "new" or "update", taken from the launching intent; it decides the title, which rows
     * are shown, whether the date picker opens, whether existing data is loaded and which next
     * screen is started.
     */
    var profileType: String? = "new"
    /**
     * Date of birth in the "year-month-day 00:00:00" form sent onward, kept apart from the
     * "dd/MM/yyyy" text shown in etDOB.
     */
    var strDOB: String? = ""

    /**
     * These three lists are index-aligned: index 0 is a placeholder in each (an empty Nationality,
     * and the n/a label in the two string lists), and index i+1 holds the server's i-th entry, so
     * a spinner label's position in mSortNationalities is also its position in mNationalityList.
     */
    var mNationalityList: ArrayList<Nationality>? = null
    var mNationalities: ArrayList<String>? = null
    var mSortNationalities: ArrayList<String>? = null
    var newUser: User? = null
    var updateUser: User? = null
    var mGlobalValues: GlobalValues? = null
    private var isEdit: Boolean = false

    /**
     * Path or encoded value of the current photo: the server's photo string in edit mode, or the
     * cropped file path once a crop returns.
     */
    private var s_attachment: String? = ""

    /**
     * Set only after a crop finishes; while it is null, submission sends whatever selectFileEncode
     * already holds (empty for a new user, the server photo for an edit).
     */
    var selectFile: File? = null
    var selectFileEncode: String? = ""
    /**
     * Request code for the next sign-up screen; a RESULT_OK from it closes this screen too, with
     * RESULT_OK.
     */
    private val reqForClose = 125


    /**
     * Reads profileType from the launching intent before initViews, because initViews branches on
     * it; with no extras the default "new" stays.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_signup)
        val mIntent = intent.extras
        if (mIntent != null) {
            if (mIntent.containsKey("profileType")) {
                profileType = mIntent.getString("profileType")
            }
        }

        initViews()


    }

    /**
     * Binds every view, sets up the title and listeners for the current mode and ends by starting
     * the nationality request, which in "update" mode goes on to load and show the saved profile.
     */
    fun initViews() {

        mGlobalValues = GlobalValues(this)
        toolbar = findViewById(R.id.toolbar)

        toolbar!!.setNavigationIcon(R.drawable.back_arrow)
        toolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        toolbar!!.setNavigationOnClickListener { onBackPressed() }
        if (profileType.equals("update")) {

            isEdit = true
            toolbar!!.title = resources.getString(R.string.User_account)
        } else if (profileType.equals("new")) {

            isEdit = false
            toolbar!!.title = resources.getString(R.string.USER_REGISTRATION)
        }

        Button_browse = findViewById(R.id.button_browse)
        image_preview = findViewById(R.id.image_preview)
        text_error_pic = findViewById(R.id.text_error_pic)
        relattive_add = findViewById(R.id.relattive_add)
        text_preview = findViewById(R.id.text_preview)
        image_original = findViewById(R.id.image_original)


        etFirstName = findViewById(R.id.edit_first_name)
        etMiddleName = findViewById(R.id.edit_middle_name)
        etLastName = findViewById(R.id.edit_last_name)
        etDOB = findViewById(R.id.et_calender)
        etMobileNo = findViewById(R.id.edit_mobile_number)
        etPhoneNo = findViewById(R.id.edit_home_number)
        etEmail = findViewById(R.id.edit_email)

        rgGender = findViewById(R.id.radio_Group_language)

        rbMale = findViewById(R.id.radioButton_male)
        rbFemale = findViewById(R.id.radioButton_female)

        ibSelectDate = findViewById(R.id.select_calender)

        spnNationality = findViewById(R.id.spinner_nationality)

        btnBack = findViewById(R.id.btn_back)
        btnNext = findViewById(R.id.btn_next)
        // TYPE_NULL stops the soft keyboard, so the date field is set only by the picker; the
        // default shown here and the default strDOB describe the same date in their two formats.
        etDOB!!.inputType = InputType.TYPE_NULL
        etDOB!!.setText("01/01/1900")
        strDOB = "1900-01-01 00:00:00"

        // Middle name, date, nationality and home phone rows are only made visible when editing;
        // in "new" mode they keep the layout's own visibility.
        if (profileType.equals("update")) {
            val relativeMiddleName = findViewById<RelativeLayout>(R.id.relative_middle_name)
            val relativeDOB = findViewById<RelativeLayout>(R.id.relative_date)
            val relativeNationality = findViewById<RelativeLayout>(R.id.relative_Nationality)
            val relativeHomePhone = findViewById<RelativeLayout>(R.id.relative_home_phone)

            relativeMiddleName.visibility = View.VISIBLE
            relativeDOB.visibility = View.VISIBLE
            relativeNationality.visibility = View.VISIBLE
            relativeHomePhone.visibility = View.VISIBLE

        }

        rgGender!!.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.radioButton_male)
                selectGender = rbMale!!.text.toString()
            else
                selectGender = rbFemale!!.text.toString()
        }


        btnNext!!.setOnClickListener {

            validate()
        }
        btnBack!!.setOnClickListener {
            onBackPressed()
        }

        // The date can only be picked in "new" mode; when editing, the date of birth loaded from
        // the server is kept.
        ibSelectDate!!.setOnClickListener {
            if (profileType.equals("new")) {
                showDateDialog()
            }
        }

        etDOB!!.setOnClickListener {
            if (profileType.equals("new")) {
                showDateDialog()
            }
        }

        Button_browse!!.setOnClickListener {

            Showdialog()

        }

        getNationalityFromServer()

    }


    /**
     * Loads the saved profile into a fresh updateUser and then chains to getUserDetails for the
     * email. A JSONException is only printed, so a missing field leaves updateUser partly filled
     * and the chain stops there.
     */
    fun getPersonalDetails() {

        CommonFuns.showProgressDialog(this)

        val anRequest = AndroidNetworking.get(WebServiceUrl.PERSONAL_DETAILS)
                .setTag("Personal Details")
                .addHeaders("Authorization", WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token"))
                .setPriority(Priority.MEDIUM)
                .build()

        anRequest.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                Log.d("TAGW", "Server Response:" + response)
                CommonFuns.stopProgressDialog(this@SignUpUserActivity)

                try {

                    updateUser = User()
                    // Numeric IDs are stored as strings by prefixing "", e.g. an AreaID of 7
                    // becomes "7".
                    updateUser!!.setArea("" + response.getInt("AreaID"))
                    updateUser!!.setBulding(response.getString("Building"))
                    updateUser!!.setClientCode(response.getString("ClientCode"))
                    updateUser!!.setDateOfBirth(response.getString("DateOfBirth"))
                    updateUser!!.setEmirate("" + response.getInt("EmirateID"))
                    updateUser!!.setIdNumber(response.getString("EmiratesIDCardNumber"))

                    updateUser!!.setExpiryDate(response.getString("EmiratesIDExpiryDate"))
                    updateUser!!.setIssueDate(response.getString("EmiratesIDIssueDate"))
                    updateUser!!.setFirstName(response.getString("FirstName"))
                    updateUser!!.setGender(response.getString("Gender"))
                    updateUser!!.setID("" + response.getInt("ID"))

                    // The user ID comes from the locally stored user name, not from this response.
                    updateUser!!.setUserID(mGlobalValues!!.getString("userName"))
                    updateUser!!.setActive(response.getBoolean("IsActive"))
                    updateUser!!.setLastName(response.getString("LastName"))
                    updateUser!!.setMaritalStatusID("" + response.getInt("MaritalStatusID"))
                    updateUser!!.setMiddleName(response.getString("MidName"))
                    updateUser!!.setMobileNo(response.getString("Mobile_1"))
                    updateUser!!.setMobileNo2(response.getString("Mobile_2"))
                    updateUser!!.setNationality("" + response.getInt("NationalityID"))
                    updateUser!!.setPOBox(response.getString("POBox"))
                    updateUser!!.setPhoneNo(response.getString("Phone"))
                    updateUser!!.setImagePath(response.getString("Photo"))
                    updateUser!!.setRegistrationSource("" + response.getInt("RegistrationSource"))
                    updateUser!!.setStreet(response.getString("Street"))
                    updateUser!!.setUnitNo(response.getString("UnitNo"))

                    getUserDetails()

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            override fun onError(error: ANError) {
                CommonFuns.stopProgressDialog(this@SignUpUserActivity)
                Toast.makeText(this@SignUpUserActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
            }
        })

    }


    /**
     * Adds the email to the User built by getPersonalDetails, stores it under "userEmail" and then
     * fills the form; it relies on updateUser already being set by that earlier call.
     */
    fun getUserDetails() {

        CommonFuns.showProgressDialog(this)

        val anRequest = AndroidNetworking.get(WebServiceUrl.USER_DETAILS)
                .setTag("User Details")
                .addHeaders("Authorization", WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token"))
                .setPriority(Priority.MEDIUM)
                .build()

        anRequest.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                Log.d("TAGW", "Server Response:" + response)
                CommonFuns.stopProgressDialog(this@SignUpUserActivity)

                try {

                    updateUser?.setEmail(response.getString("E_Mail"))
                    mGlobalValues!!.put("userEmail", updateUser?.getEmail())

                    preparePersonalDetails()

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            override fun onError(error: ANError) {
                CommonFuns.stopProgressDialog(this@SignUpUserActivity)
                Toast.makeText(this@SignUpUserActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
            }
        })

    }


    /**
     * Copies updateUser into the form, shows the stored photo and selects the saved nationality.
     * It needs mNationalityList and mNationalities to exist already, which the request chain
     * ensures because the nationality callback starts the profile requests.
     */
    fun preparePersonalDetails() {

        if (updateUser != null) {

            // With no new photo picked, this server value is what submission sends back unchanged.
            selectFileEncode = updateUser!!.getImagePath()
            s_attachment = updateUser!!.getImagePath()

            etFirstName?.setText(updateUser!!.getFirstName())
            etMiddleName?.setText(updateUser!!.getMiddleName())
            etLastName?.setText(updateUser!!.getLastName())
            etDOB!!.setText(CommonFuns.convertNewDate(updateUser!!.getDateOfBirth()))
            strDOB = updateUser!!.getDateOfBirth()
            selectGender = updateUser!!.getGender()
            etMobileNo?.setText(updateUser!!.getMobileNo())

            etPhoneNo?.setText(updateUser!!.getPhoneNo())
            etEmail?.setText(updateUser!!.getEmail())

            mGlobalValues?.put("userImage", updateUser!!.getImagePath())

            // org.json's getString returns the text "null" for a JSON null, so this skips decoding
            // when the server has no photo; otherwise the value is Base64 image data that Glide
            // loads from bytes.
            if (updateUser!!.getImagePath() != "null") {
                val decodeString = Base64.decode(updateUser!!.getImagePath(), Base64.DEFAULT)
                Glide.with(this)
                        .load(decodeString)
                        .into(image_original!!)
                text_error_pic!!.setVisibility(View.GONE)
                image_original!!.setVisibility(View.VISIBLE)
                image_preview!!.setVisibility(View.INVISIBLE)
                text_preview!!.setVisibility(View.INVISIBLE)
                relattive_add!!.setVisibility(View.GONE)
            }

            // The gender is matched by its first letter only, e.g. "Male" checks rbMale and
            // "Female" checks rbFemale; an empty value falls back to male, and any other letter
            // leaves both buttons as they were.
            var nCode = 0
            val letter = selectGender!!
            if (letter.isNotEmpty()) {
                val subLetter = selectGender!!.substring(0, 1)
                if (subLetter == "M") {
                    rbMale!!.isChecked = true
                }
                if (subLetter == "F") rbFemale!!.isChecked = true
            } else {
                rbMale!!.isChecked = true
            }

            // index 0 is the empty placeholder entry
            for (i in 1 until mNationalityList!!.size) {
                if (mNationalityList!![i].code == updateUser!!.getNationality()) {
                    nCode = i
                    break
                }
            }
            if (mGlobalValues!!.getString("userLanguage") == "ar") {
                spnNationality!!.setSelection(mNationalities!!.indexOf(mNationalityList!![nCode].country))
            } else {
                spnNationality!!.setSelection(mNationalities!!.indexOf(mNationalityList!![nCode].countryEN))
            }
        }
    }


    /**
     * Builds the three aligned nationality lists from the server response, binds the spinner and,
     * in "update" mode, starts loading the saved profile. No auth header is sent, unlike the
     * profile requests.
     */
    fun getNationalityFromServer() {

        CommonFuns.showProgressDialog(this)

        val anRequest = AndroidNetworking.get(WebServiceUrl.GET_NATIONALITY)
                .setTag("Nationality")
                .setPriority(Priority.MEDIUM)
                .build()

        anRequest.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                Log.d("TAGW", "Server Response:" + response)
                CommonFuns.stopProgressDialog(this@SignUpUserActivity)

                try {

                    if (response.has("Nationalities")) {

                        val array = response.getJSONArray("Nationalities")
                        // The placeholder is added first so the server's entries start at index 1,
                        // matching the n/a label later inserted at index 0 of the string lists.
                        mNationalityList = ArrayList()
                        val emptyObj = Nationality()
                        mNationalityList!!.add(emptyObj)

                        mNationalities = ArrayList()
                        mSortNationalities = ArrayList()
                        val count = array.length()
                        if (count > 0) {

                            for (i in 0 until count) {
                                val mObj = array.getJSONObject(i)
                                val nationality = Nationality()
                                nationality.code = "" + mObj.getInt("CODE")
                                nationality.desc = mObj.getString("DESCRIPTION")
                                nationality.country = mObj.getString("COUNTRY")
                                nationality.type = mObj.getString("NAT_TYPE")
                                nationality.descEN = mObj.getString("DESCRIPTION_EN")
                                nationality.countryEN = mObj.getString("COUNTRY_EN")

                                // The spinner shows the Arabic COUNTRY name when "userLanguage" is
                                // "ar" and COUNTRY_EN otherwise; both lists receive the same
                                // string so they stay identical.
                                if (mGlobalValues!!.getString("userLanguage") == "ar") {
                                    mNationalities!!.add(mObj.getString("COUNTRY"))
                                    mSortNationalities!!.add(mObj.getString("COUNTRY"))
                                } else {
                                    mNationalities!!.add(mObj.getString("COUNTRY_EN"))
                                    mSortNationalities!!.add(mObj.getString("COUNTRY_EN"))
                                }
                                mNationalityList!!.add(nationality)

                            }

                        }
                    }


                    // The lists are null when the response has no "Nationalities" key; the spinner
                    // then stays empty and validate later refuses submission because
                    // mNationalityList is null too.
                    if (mNationalities != null) {
                        mNationalities!!.add(0, resources.getString(R.string.n_a))
                        mSortNationalities!!.add(0, resources.getString(R.string.n_a))


                        val dataAdapter = ArrayAdapter(this@SignUpUserActivity, R.layout.custom_spinner_textview, mNationalities!!)
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        spnNationality!!.adapter = dataAdapter
                    }

                    // Profile loading is started here, after the lists exist, instead of in
                    // initViews, because preparePersonalDetails indexes into them.
                    if (profileType.equals("update")) {
                        getPersonalDetails()
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            override fun onError(error: ANError) {
                CommonFuns.stopProgressDialog(this@SignUpUserActivity)
                Toast.makeText(this@SignUpUserActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
            }
        })

    }


    /**
     * Checks every rule, so each failing field gets its error at once, and only then moves to the
     * next screen. Names must be non-empty, the mobile number must be 9 to 12 characters (8 fails,
     * 10 passes) and the email must match Android's EMAIL_ADDRESS pattern.
     */
    private fun validate() {

        var isValidate = true

        if (etFirstName!!.text.toString().length == 0) {
            etFirstName!!.error = resources.getString(R.string.enter_first_name)
            isValidate = false
        }

        if (etLastName!!.text.toString().length == 0) {
            etLastName!!.error = resources.getString(R.string.enter_last_name)
            isValidate = false
        }

        val nValue = etMobileNo!!.text.toString().length
        if (nValue < 9 || nValue > 12) {
            etMobileNo!!.error = resources.getString(R.string.valid_mobile_number)
            isValidate = false
        }

        val emailPattern = android.util.Patterns.EMAIL_ADDRESS
        if (!emailPattern.matcher(etEmail?.text.toString()).matches()) {
            etEmail!!.error = resources.getString(R.string.valid_email)
            isValidate = false
        }

        // A null list means the nationality request has not succeeded; in edit mode the profile
        // must also have loaded, so the connection message is shown instead of submitting.
        if (mNationalityList == null || (isEdit && updateUser == null)) {
            isValidate = false
            Toast.makeText(this, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
        } else if (isEdit) {
            // Only an edit must pick a real nationality; a new user may keep n/a, which maps to
            // the placeholder Nationality at index 0.
            if (spnNationality!!.selectedItem.toString() == resources.getString(R.string.n_a)) {
                isValidate = false
                Toast.makeText(this, resources.getString(R.string.enter_nationality), Toast.LENGTH_LONG).show()
            }
        }

        if (isValidate) {

            if (profileType.equals("new")) {
                SendDataToSecondpage()
            } else {
                SendUpdateDataToSecondpage()
            }

        }
    }


    /**
     * Builds a new User from the trimmed form values and starts the final sign-up screen,
     * expecting a result on reqForClose.
     */
    private fun SendDataToSecondpage() {

        newUser = User()
        newUser!!.setFirstName(etFirstName!!.text.toString().trim { it <= ' ' })
        newUser!!.setMiddleName(etMiddleName!!.text.toString().trim { it <= ' ' })
        newUser!!.setLastName(etLastName!!.text.toString().trim { it <= ' ' })

        // The selected label's position in mSortNationalities is the matching index in
        // mNationalityList; e.g. the first server country sits at position 1 in both.
        val nPos = mSortNationalities!!.indexOf(spnNationality!!.selectedItem.toString())

        newUser!!.setNationality(mNationalityList!![nPos].code)
        newUser!!.setGender(selectGender)
        newUser!!.setDateOfBirth(strDOB)
        newUser!!.setMobileNo(etMobileNo!!.text.toString().trim { it <= ' ' })
        newUser!!.setPhoneNo(etPhoneNo!!.text.toString().trim { it <= ' ' })
        newUser!!.setEmail(etEmail!!.text.toString().trim { it <= ' ' })

        // The cropped file is read and Base64-encoded only now; if reading fails the exception is
        // printed and selectFileEncode keeps its earlier value.
        if (selectFile != null) {
            try {
                selectFileEncode = encodeFileToBase64Binary(selectFile!!)

            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        newUser!!.setImagePath(selectFileEncode)

        val intent = Intent(this@SignUpUserActivity, SignUpuserEndActivity::class.java)
        intent.putExtra("profileType", profileType)
        intent.putExtra("userInfo", newUser)
        startActivityForResult(intent, reqForClose)


    }

    /**
     * Writes the edited form values into the loaded updateUser and starts the continuation screen.
     * The date of birth is not copied, since it cannot be changed in this mode.
     */
    private fun SendUpdateDataToSecondpage() {

        if (updateUser != null) {

            updateUser!!.setFirstName(etFirstName!!.text.toString().trim { it <= ' ' })
            updateUser!!.setMiddleName(etMiddleName!!.text.toString().trim { it <= ' ' })
            updateUser!!.setLastName(etLastName!!.text.toString().trim { it <= ' ' })

            val nPos = mSortNationalities!!.indexOf(spnNationality!!.selectedItem.toString())

            updateUser!!.setNationality(mNationalityList!![nPos].code)
            updateUser!!.setGender(selectGender)
            updateUser!!.setMobileNo(etMobileNo!!.text.toString().trim { it <= ' ' })
            updateUser!!.setPhoneNo(etPhoneNo!!.text.toString().trim { it <= ' ' })
            updateUser!!.setEmail(etEmail!!.text.toString().trim { it <= ' ' })
        }

        if (selectFile != null) {
            try {
                selectFileEncode = encodeFileToBase64Binary(selectFile!!)

            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        updateUser?.setImagePath(selectFileEncode)

        val intent = Intent(this@SignUpUserActivity, SignUpuserContinueActivity::class.java)
        intent.putExtra("profileType", profileType)
        intent.putExtra("userInfo", updateUser)
        startActivityForResult(intent, reqForClose)


    }


    /**
     * Opens the gallery picker or the camera, depending on which request code was passed to
     * requestAppPermissions, and closes the photo source dialog.
     */
    override fun onPermissionsGranted(requestCode: Int) {
        if (requestCode == REQUEST_PERMISSIONS_GALLARY) {
            val i = Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            startActivityForResult(i, RESULT_LOAD_IMAGE)
            selectDialog!!.dismiss()
        } else if (requestCode == REQUEST_PERMISSIONS_CAMERA) {
            val cameraIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)

            startActivityForResult(cameraIntent, CAMERA_REQUEST)
            selectDialog!!.dismiss()
        }
    }


    /**
     * Opens a date picker that starts on today and, on selection, writes both the display date and
     * strDOB.
     */
    fun showDateDialog() {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePicker = DatePickerDialog(this@SignUpUserActivity,
                DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                    val selGetDate = (dayOfMonth).toString() + "-" + (month + 1) + "-" + year
                    var formatedate = selGetDate
                    try {
                        val formatter = SimpleDateFormat("dd-MM-yyyy")
                        formatedate = formatter.format(formatter.parse(formatedate))
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }

                    etDOB!!.setText(formatedate.replace("-", "/"))
                    strDOB = "" + year + "-" + (month + 1) + "-" + dayOfMonth + " 00:00:00"

                }, year, month, day)
        datePicker.datePicker
        datePicker.show()

    }

    /**
     * Asks for permissions under the gallery request code; the picker itself opens in
     * onPermissionsGranted.
     */
    private fun Gallery() {
        requestAppPermissions(
                arrayOf<String>(
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.RECORD_AUDIO

                ), REQUEST_PERMISSIONS_GALLARY
        )
    }

    /**
     * HomeActivity.drawer is read statically here; if the drawer is open, it is closed, and
     * otherwise the activity is finished.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (HomeActivity.drawer.isDrawerOpen(Gravity.START)) {
            HomeActivity.drawer.closeDrawer(Gravity.START)
        } else {
            finish()
        }
    }


    /**
     * Shows a dialog offering camera or gallery; the chosen option only requests permissions, and
     * the matching intent is started from onPermissionsGranted.
     */
    private fun Showdialog() {
        selectDialog = Dialog(this)
        selectDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        selectDialog!!.setContentView(R.layout.dialog_select_image)

        //Get Layout
        val PicTake = selectDialog!!.findViewById<LinearLayout>(R.id.relative_pic)
        val Gallery = selectDialog!!.findViewById<LinearLayout>(R.id.relative_gallery)
        val Cancel = selectDialog!!.findViewById<ImageView>(R.id.cancel)

        //On Cancel Click
        Cancel.setOnClickListener { selectDialog!!.cancel() }

        //Pic Take Click
        PicTake.setOnClickListener { PicDialog() }
        //Pic From Gallery
        Gallery.setOnClickListener { Gallery() }
        selectDialog!!.show()

    }

    /**
     * Asks for camera and storage permissions under the camera request code.
     */
    private fun PicDialog() {
        requestAppPermissions(
                arrayOf<String>(
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                ), REQUEST_PERMISSIONS_CAMERA
        )
    }


    /**
     * Routes each returned result. A gallery pick or camera photo goes to CropActivity, a finished
     * crop becomes the shown photo and selectFile, and a RESULT_OK from the next sign-up screen
     * closes this one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null) {

            val mImageCaptureUri = data.data
            val mIntent = Intent(this, CropActivity::class.java)
            mIntent.putExtra("imageUri", mImageCaptureUri.toString())
            mIntent.putExtra("imageType", "profile")
            startActivityForResult(mIntent, IMAGE_CROP_REQUEST)

        } else if (requestCode == IMAGE_CROP_REQUEST && resultCode == Activity.RESULT_OK && data != null) {

            // The cropped image's path is read from GlobalValues under "upload_image", not from
            // the returned intent, so it depends on CropActivity having stored it there.
            val path = mGlobalValues!!.getString("upload_image")
            Log.d("TAGZZ", "Path:" + path)

            text_error_pic!!.visibility = View.GONE
            image_original!!.visibility = View.VISIBLE
            image_preview!!.visibility = View.INVISIBLE
            text_preview!!.visibility = View.INVISIBLE
            relattive_add!!.visibility = View.GONE

            s_attachment = path

            Glide.with(applicationContext)
                    .load(File(s_attachment!!)).override(120, 120)
                    .into(image_original!!)

            selectFile = File(path!!)

        } else if (requestCode == CAMERA_REQUEST) {
            // Without an output URI, the camera returns only a small bitmap in the "data" extra;
            // it is written as JPEG at quality 90 to a time-named file in external storage so that
            // CropActivity can open it by URI.
            if (resultCode == Activity.RESULT_OK) {
                val extras = data!!.extras
                val imageBitmap = extras!!.get("data") as Bitmap

                val bytes = ByteArrayOutputStream()
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)

                val dest = File(Environment.getExternalStorageDirectory(), System.currentTimeMillis().toString() + ".jpg")

                try {
                    dest.createNewFile()
                    val fo = FileOutputStream(dest)
                    fo.write(bytes.toByteArray())
                    fo.close()

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // Write failures are only printed, and the crop step is still started with this
                // file's URI.
                Log.d("TAG", "Camera Img Path:" + dest.getPath())
                imageUri = Uri.fromFile(dest)

                val mIntent = Intent(this, CropActivity::class.java)
                mIntent.putExtra("imageUri", imageUri!!.toString())
                mIntent.putExtra("imageType", "profile")
                startActivityForResult(mIntent, IMAGE_CROP_REQUEST)


            }
        } else if (requestCode == reqForClose) {
            if (resultCode == RESULT_OK) {
                setResult(Activity.RESULT_OK,Intent())
                finish()
            }
        }
    }

    /**
     * Returns the whole file as Base64 text with Android's DEFAULT flags, which add line breaks.
     */
    @Throws(IOException::class)
    private fun encodeFileToBase64Binary(file: File): String {
        return Base64.encodeToString(loadFile(file), Base64.DEFAULT)
    }

    companion object {
        @Throws(IOException::class)
        private fun loadFile(file: File): ByteArray {
            val inputStream = FileInputStream(file)

            val length = file.length()
            val bytes = ByteArray(length.toInt())

            var offset = 0
            while (offset < bytes.size) {
                val numRead = inputStream.read(bytes, offset, bytes.size - offset)
                if (numRead < 0) {
                    break
                }
                offset += numRead
            }

            // Ending the stream before the array is full means the file is shorter than its
            // reported length, which is reported as an IOException.
            if (offset < bytes.size) {
                throw IOException("Could not completely read file " + file.getName())
            }

            // Close the input stream and return bytes
            inputStream.close()
            return bytes
        }
    }


}
