/*
 * Collects the address and identity-card part of a user profile, either to continue a new
 * registration or to edit an existing profile, as the profileType extra decides. On creation it
 * wires the form and starts two GET requests whose JSON arrays fill the emirate and card-type
 * spinners, and getAreasFromServer fills the area spinner for a given id. Each spinner shows a
 * list of display names kept in step, index for index, with a list of parsed objects, so positions
 * or names picked in the UI map back to ids. Validation then either copies the form into the new
 * user and opens SignUpuserEndActivity, or copies it into the existing user and posts it as JSON
 * with the stored access token. Dates picked in a dialog are kept both as display text and as
 * server-format strings, and an image picked from the gallery is kept as a URI string.
 */
package com.norbenor.live.activities

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.norbenor.live.R
import com.norbenor.live.pojos.Area
import com.norbenor.live.pojos.Emirate
import com.norbenor.live.pojos.User
import com.norbenor.live.utilities.CommonFuns
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.RuntimePermissionsActivity
import com.norbenor.live.utilities.WebServiceUrl

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Extends RuntimePermissionsActivity so the browse button can go through requestAppPermissions and
 * open the picker from the overridden onPermissionsGranted.
 */
class SignUpuserContinueActivity : RuntimePermissionsActivity() {
    var spnEmirate: Spinner? = null
    var spnCardType: Spinner? = null
    var spnArea: Spinner? = null
    var etStreet: EditText? = null
    var etBuliding: EditText? = null
    var etUnitNo: EditText? = null
    var etPOBox: EditText? = null
    var etIDNo: EditText? = null
    var etExpiryDate: EditText? = null
    var etIssueDate: EditText? = null
    var tvBrowseFile: TextView? = null
    var btnBrowse: Button? = null
    var btnBack: Button? = null
    var btnNext: Button? = null
    var btnSubmit: Button? = null
    var toolbar: Toolbar? = null
    /**
     * Tells the shared date picker which field to write: 0 for the issue date, 1 for the expiry
     * date. Each field's click listener sets it just before calling showDateDialog.
     */
    var selectDate: Int = 0
    /**
     * Parsed emirates in server order. mEmirateList holds their display names at the same indexes,
     * so a spinner position indexes straight into this list.
     */
    var mEmiratesList: ArrayList<Emirate>? = null
    /**
     * Card types reuse the Emirate class, but only ID and the two names are filled. mCardTypeList
     * holds their display names at matching indexes.
     */
    var mCardTypesList: ArrayList<Emirate>? = null
    var mEmirateList: ArrayList<String>? = null
    var mCardTypeList: ArrayList<String>? = null
    var mAreasList: ArrayList<Area>? = null
    /**
     * Holds the same names in the same order as mAreaList. It turns the selected area text back
     * into an index into mAreasList.
     */
    var mSortAreaList: ArrayList<String>? = null
    var mAreaList: ArrayList<String>? = null
    /**
     * URI string of the picked image, empty until a gallery pick succeeds. It is copied into
     * cardImage of whichever user is saved.
     */
    private var s_attachment: String = ""
    /**
     * Turns true after the first areas response is bound, so the update-mode preselection of the
     * stored area happens only once.
     */
    var initLoad:Boolean = false
    var mGlobalValues: GlobalValues? = null
    /**
     * Stays new when the intent carries no profileType. The code compares it only against update
     * and new.
     */
    var profileType: String? = "new"
    /**
     * Holds server-format dates (year-month-day 00:00:00), kept apart from the slash-separated
     * text shown in the date fields.
     */
    var strIssueDate: String? = ""
    var strExpiryDate: String? = ""
    /**
     * Only one of newUser and updateUser is filled from the userInfo extra, as profileType
     * chooses.
     */
    var newUser: User? = null
    var updateUser: User? = null
    var cardTypeId: String? = null

    companion object {
        /**
         * Request code for SignUpuserEndActivity. An OK result for it closes this screen too.
         */
        val reqForClose: Int = 126
        /**
         * Request codes for the permission request and the image picker. onPermissionsGranted and
         * onActivityResult branch on them.
         */
        private val REQUEST_PERMISSIONS_GALLARY: Int = 1
        private val GALLERY = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_signup_continue)

        // profileType is read before userInfo because it decides whether the parcel becomes
        // updateUser or newUser.
        if (intent != null) {
            if (intent.hasExtra("profileType")) {
                profileType = intent.getStringExtra("profileType")
            }
            if (intent.hasExtra("userInfo")) {
                if (profileType == "update") {
                    updateUser = intent.getParcelableExtra("userInfo")
                } else {
                    newUser = intent.getParcelableExtra("userInfo")
                }

            }
        }
        initViews()
    }

    fun initViews() {
        mGlobalValues = GlobalValues(this)
        toolbar = findViewById(R.id.toolbar)
        toolbar!!.setNavigationIcon(R.drawable.back_arrow)
        toolbar!!.title = resources.getString(R.string.user_registration)
        toolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        toolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        // The generic title set above is replaced for update and for new. Any other profileType
        // keeps user_registration.
        if (profileType == "update") {
            toolbar!!.title = resources.getString(R.string.User_account)
        } else if (profileType == "new") {
            toolbar!!.title = resources.getString(R.string.USER_REGISTRATION)
        }

        spnEmirate = findViewById(R.id.reg_emirate)
        // The reg_emirate1 view serves as the card-type spinner.
        spnCardType = findViewById(R.id.reg_emirate1)
        spnArea = findViewById(R.id.reg_area)

        etStreet = findViewById(R.id.reg_street)
        etBuliding = findViewById(R.id.reg_buliding)
        etUnitNo = findViewById(R.id.reg_unitno)
        etPOBox = findViewById(R.id.reg_pobox)
        etIDNo = findViewById(R.id.reg_idnumber)
        etExpiryDate = findViewById(R.id.reg_expdate)
        etIssueDate = findViewById(R.id.reg_issuedate)
        tvBrowseFile = findViewById(R.id.reg_browse_file)

        btnBrowse = findViewById(R.id.reg_btn_browse)
        btnBack = findViewById(R.id.reg_btn_back)
        btnNext = findViewById(R.id.reg_btn_next)
        btnSubmit = findViewById(R.id.reg_btn_submit)
        // TYPE_NULL means no text input type is offered, so the click listeners below supply the
        // date through the picker.
        etIssueDate!!.inputType = InputType.TYPE_NULL
        etExpiryDate!!.inputType = InputType.TYPE_NULL

        etIssueDate!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                selectDate = 0
                showDateDialog()
            }
        })

        etExpiryDate!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                selectDate = 1
                showDateDialog()
            }
        })

        // Next and Submit both run validate, which picks the save path from profileType. The
        // server callbacks decide which of the buttons is visible.
        btnNext!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                validate()
            }
        })

        btnBack!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        btnBrowse!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Gallery()
            }
        })

        btnSubmit!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                validate()
            }
        })
        // The two lookups run with no ordering between them. Each response sets the button
        // visibility on its own and, in update mode, reruns preparePersonalDetails.
        getEmirateFromServer()
        getcardFromServer()
    }

    // This function used to get the Emirates Detail form server.

    fun getEmirateFromServer() {

        // The progress dialog is stopped in both onError and onResponse, before any parsing.
        CommonFuns.showProgressDialog(this)
        AndroidNetworking.get(WebServiceUrl.GET_EMIRATES)
            .setTag("Emirates")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onError(anError: ANError) {
                    CommonFuns.stopProgressDialog(this@SignUpuserContinueActivity)
                    Toast.makeText(this@SignUpuserContinueActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(response: String) {
                    Log.d("TAGW", "Server Response:" + response)
                    CommonFuns.stopProgressDialog(this@SignUpuserContinueActivity)
                    try {
                        //converting the string to json array object
                        val jsonarray: JSONArray = JSONArray(response)
                        // The lists are replaced rather than appended to, so a repeated response
                        // does not duplicate entries.
                        mEmiratesList = ArrayList<Emirate>()
                        mEmirateList = ArrayList<String>()
                        val jsonarraylen: Int = jsonarray.length()
                        // A do-while runs its body before testing, so this length check keeps
                        // getJSONObject(0) from running on an empty array.
                        if (jsonarraylen > 0) {
                            var i: Int = 0
                            do {
                                val jsonObject = jsonarray.getJSONObject(i)
                                i++
                                val obj = Emirate()
                                // A missing key or a wrong type throws JSONException. That skips
                                // the rest of the parsing, the spinner binding and the button
                                // setup below.
                                obj.code = jsonObject.getString("Code")
                                obj.id = jsonObject.getString("ID")
                                obj.isActive = jsonObject.getBoolean("IsActive")
                                obj.arabic = jsonObject.getString("Name_Arabic")
                                obj.english = jsonObject.getString("Name_English")
                                // The language is checked for each item: ar picks the Arabic name
                                // and any other value the English one. Either way the names stay
                                // aligned with mEmiratesList.
                                if (mGlobalValues!!.getString("userLanguage") == "ar") {
                                    mEmirateList!!.add(obj.arabic)
                                } else {
                                    mEmirateList!!.add(obj.english)
                                }
                                mEmiratesList!!.add(obj)
                            } while (i < jsonarraylen)
                        }

                        //binding data to spinner
                        if (mEmirateList != null) {
                            var dataAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
                                this@SignUpuserContinueActivity,
                                R.layout.custom_spinner_textview,
                                mEmirateList!!
                            )
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spnEmirate!!.setAdapter(dataAdapter)
                            // Preselects the second entry. In update mode, preparePersonalDetails
                            // below overrides this with the stored emirate.
                            spnEmirate!!.setSelection(1)
                            spnEmirate!!.setOnItemSelectedListener(EmirateSelectedListener(this@SignUpuserContinueActivity))
                        }

                        // Update mode shows only Submit and prefills the form. A new registration
                        // shows Back and Next instead.
                        if (profileType.equals("update")) {
                            btnBack!!.setVisibility(View.GONE)
                            btnNext!!.setVisibility(View.GONE)
                            btnSubmit!!.setVisibility(View.VISIBLE)
                            preparePersonalDetails()
                        } else {
                            btnBack!!.setVisibility(View.VISIBLE)
                            btnNext!!.setVisibility(View.VISIBLE)
                            btnSubmit!!.setVisibility(View.GONE)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }


                }

            })
    }

    fun getcardFromServer() {

        var att: String = WebServiceUrl.GET_CARD;
        println(att)
        AndroidNetworking.get(WebServiceUrl.GET_CARD)
            .setTag("card")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onError(anError: ANError) {
                }

                override fun onResponse(response: String) {
                    Log.d("TAGW", "Server Response:" + response)
                    try {
                        //converting the string to json array object
                        val jsonarray: JSONArray = JSONArray(response)
                        // Card entries read only ID and the two names. Code and IsActive are not
                        // parsed here.
                        mCardTypesList = ArrayList<Emirate>()
                        mCardTypeList = ArrayList<String>()
                        val jsonarraylen: Int = jsonarray.length()
                        if (jsonarraylen > 0) {
                            var i: Int = 0
                            do {
                                val jsonObject = jsonarray.getJSONObject(i)
                                i++
                                val obj = Emirate()

                                obj.id = jsonObject.getString("ID")
                                obj.arabic = jsonObject.getString("Name_Arabic")
                                obj.english = jsonObject.getString("Name_English")
                                if (mGlobalValues!!.getString("userLanguage") == "ar") {
                                    mCardTypeList!!.add(obj.arabic)
                                } else {
                                    mCardTypeList!!.add(obj.english)
                                }
                                mCardTypesList!!.add(obj)
                            } while (i < jsonarraylen)
                        }

                        //binding data to spinner
                        if (mCardTypeList != null) {
                            var dataAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
                                this@SignUpuserContinueActivity,
                                R.layout.custom_spinner_textview,
                                mCardTypeList!!
                            )
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spnCardType!!.setAdapter(dataAdapter)
                            // Preselects the second card type. preparePersonalDetails does not
                            // change this selection.
                            spnCardType!!.setSelection(1)
                            spnCardType!!.setOnItemSelectedListener(CardTypeSelectedListener(this@SignUpuserContinueActivity))
                        }

                        // Repeats the button setup from the emirates response. If this response
                        // arrives first, preparePersonalDetails finds mEmiratesList null and keeps
                        // index 0 until the emirates response runs it again.
                        if (profileType.equals("update")) {
                            btnBack!!.setVisibility(View.GONE)
                            btnNext!!.setVisibility(View.GONE)
                            btnSubmit!!.setVisibility(View.VISIBLE)
                            preparePersonalDetails()
                        } else {
                            btnBack!!.setVisibility(View.VISIBLE)
                            btnNext!!.setVisibility(View.VISIBLE)
                            btnSubmit!!.setVisibility(View.GONE)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }


                }

            })
    }

    /**
     * Fetches the areas for the id appended to GET_AREAS and rebinds the area spinner. Each
     * response rebuilds mAreasList, mAreaList and mSortAreaList together, so their indexes stay
     * aligned.
     */
    fun getAreasFromServer(id: String?) {
        CommonFuns.showProgressDialog(this)
        AndroidNetworking.get(WebServiceUrl.GET_AREAS + id)
            .setTag("Areas")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onError(anError: ANError) {
                    CommonFuns.stopProgressDialog(this@SignUpuserContinueActivity)
                    Toast.makeText(this@SignUpuserContinueActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(response: String) {
                    Log.d("TAGW", "Server Response:" + response)
                    CommonFuns.stopProgressDialog(this@SignUpuserContinueActivity)
                    try {
                        //converting the string to json array object
                        val jsonarray: JSONArray = JSONArray(response)
                        mAreasList = ArrayList<Area>()
                        mAreaList = ArrayList<String>()
                        mSortAreaList = ArrayList<String>()
                        var jsonarraylen: Int = jsonarray.length()
                        if (jsonarraylen > 0) {
                            var i: Int = 0
                            do {
                                var jsonObject = jsonarray.getJSONObject(i)
                                i++
                                var obj = Area()
                                obj.code = jsonObject.getString("Code")
                                obj.id = jsonObject.getString("ID")
                                obj.isActive = jsonObject.getBoolean("IsActive")
                                obj.arabic = jsonObject.getString("Name_Arabic")
                                obj.english = jsonObject.getString("Name_English")
                                if (mGlobalValues!!.getString("userLanguage") == "ar") {
                                    mAreaList!!.add(obj.arabic)
                                    mSortAreaList!!.add(obj.arabic)
                                } else {
                                    mAreaList!!.add(obj.english)
                                    mSortAreaList!!.add(obj.english)
                                }
                                mAreasList!!.add(obj)
                            } while (i < jsonarraylen)
                        }

                        //binding data to spinner
                        if (mAreaList != null) {
                            var dataAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
                                this@SignUpuserContinueActivity,
                                R.layout.custom_spinner_textview,
                                mAreaList!!
                            )
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spnArea!!.setAdapter(dataAdapter)
                            // Only the first bound response enters this block. Later responses
                            // leave the selection to the spinner itself.
                            if (!initLoad) {
                                if (profileType.equals("update") && mAreasList!!.size > 0) {

                                    // Falls back to the first area when no id matches
                                    // updateUser.area. For example, ids 4, 7 and 9 with area 7
                                    // give index 1, and with area 5 they give index 0.
                                    var index: Int = 0;
                                    for (i in 0..(mAreasList!!.size - 1)) {
                                        if (mAreasList!!.get(i).id == updateUser?.area) {
                                            index = i;
                                            break;
                                        }
                                    }

                                    // The position is found by name in mAreaList, which returns
                                    // the first equal name. Because both lists are built in the
                                    // same order, this equals index unless an earlier area has the
                                    // same name.
                                    if (mGlobalValues!!.getString("userLanguage") == "ar") {
                                        spnArea!!.setSelection(mAreaList!!.indexOf(mAreasList!!.get(index).arabic))
                                    } else {
                                        spnArea!!.setSelection(mAreaList!!.indexOf(mAreasList!!.get(index).english))
                                    }
                                }
                                // Set even for a new profile, so the preselection block never runs
                                // after the first bound response.
                                initLoad = true
                            }
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }


                }

            })
    }

    // This method is used to prepare automatic UI Binding if the action is for update.

    fun preparePersonalDetails() {
        // A new profile leaves the form empty; only updateUser is copied into the fields.
        if (this.updateUser != null) {
            etStreet?.setText(updateUser?.street)
            etBuliding?.setText(updateUser?.bulding)
            etUnitNo?.setText(updateUser?.unitNo)
            etPOBox?.setText(updateUser?.pOBox)
            etIDNo?.setText(updateUser?.idNumber)
            // The fields show dates passed through CommonFuns.convertNewDate, while strExpiryDate
            // and strIssueDate keep the raw values. An unchanged date is therefore sent back as it
            // was received.
            etExpiryDate!!.setText(CommonFuns.convertNewDate(updateUser?.expiryDate))
            etIssueDate!!.setText(CommonFuns.convertNewDate(updateUser?.issueDate))
            strExpiryDate = updateUser!!.expiryDate
            strIssueDate = updateUser!!.issueDate

            // Matches the stored emirate id against the parsed list. With no list or no match, the
            // first emirate is selected.
            var index: Int = 0;
            if (mEmiratesList != null) {
                for (i in 0..(mEmiratesList!!.size - 1)) {
                    if (mEmiratesList!!.get(i).id == updateUser!!.emirate) {
                        index = i;
                        break;
                    }
                }
            }
            spnEmirate!!.setSelection(index)
        }
    }

    // Start of validation fields.

    private fun validate() {
        // Every check runs before the flag is used, so all failing fields are flagged in one pass.
        var validateStatus: Boolean = true

        // trim with it <= ' ' drops spaces and control characters, so a field holding only
        // whitespace counts as empty.
        if (etExpiryDate!!.text.toString().trim { it <= ' ' }.length == 0) {
            etExpiryDate!!.error = resources.getString(R.string.expiry_date_err)
            validateStatus = false
        }

        if (etStreet!!.text.toString().trim { it <= ' ' }.length == 0) {
            etStreet!!.error = resources.getString(R.string.enter_street)
            validateStatus = false
        }

        if (etBuliding!!.text.toString().trim { it <= ' ' }.length == 0) {
            etBuliding!!.error = resources.getString(R.string.enter_building)
            validateStatus = false
        }

        // A position below zero means the spinner has no selection, for example when its adapter
        // is empty or not yet set.
        if (spnEmirate!!.getSelectedItemPosition() < 0) {
            Toast.makeText(this, resources.getString(R.string.emirate_err), Toast.LENGTH_LONG)
                .show()
            validateStatus = false
        }

        if (spnArea!!.getSelectedItemPosition() < 0) {
            Toast.makeText(this, resources.getString(R.string.area_err), Toast.LENGTH_LONG)
                .show()
            validateStatus = false
        }

        // The card type is required only when updating. SendDataToFinalpage does not read
        // spnCardType.
        if (profileType.equals("update") && spnCardType!!.getSelectedItemPosition() < 0) {
            Toast.makeText(this, resources.getString(R.string.emirate_err), Toast.LENGTH_LONG)
                .show()
            validateStatus = false
        }

        // Any profileType other than new goes to updateUserDetails.
        if (validateStatus) {
            if (profileType.equals("new")) {
                SendDataToFinalpage()
            } else {
                updateUserDetails()
            }
        }
    }
    // End of validate method.

    // This method is used to pass the data to the final page.

    private fun SendDataToFinalpage() {
        // Nothing happens when no user came in the userInfo extra.
        if (newUser != null) {
            if (newUser != null) {
                // The spinner position indexes mEmiratesList directly, because the display list
                // was built in the same order.
                newUser!!.emirate = mEmiratesList!!.get(spnEmirate!!.selectedItemPosition).id
            }
            if (newUser != null) {
                // The selected area's text is looked up in mSortAreaList to find its index in
                // mAreasList. With duplicate names, the first match wins.
                newUser!!.area =
                    mAreasList!!.get(mSortAreaList!!.indexOf(spnArea!!.selectedItem.toString())).id
            }
            if (newUser != null) {
                newUser!!.street = etStreet!!.text.toString().trim { it <= ' ' }
            }
            if (newUser != null) {
                newUser!!.bulding = etBuliding!!.text.toString().trim { it <= ' ' }
            }
            if (newUser != null) {
                newUser!!.unitNo = etUnitNo!!.text.toString().trim { it <= ' ' }
            }
            if (newUser != null) {
                newUser!!.pOBox = etPOBox!!.text.toString().trim { it <= ' ' }
            }
            if (newUser != null) {
                newUser!!.idNumber = etIDNo!!.text.toString().trim { it <= ' ' }
            }
            if (newUser != null) {
                // Dates come from the picker strings. A new user with no picked issue date keeps
                // the initial empty string.
                newUser!!.issueDate = strIssueDate
            }
            if (newUser != null) {
                newUser!!.expiryDate = strExpiryDate
            }
            if (newUser != null) {
                newUser!!.cardImage = s_attachment
            }

            var intentLocationSearch: Intent = Intent(this, SignUpuserEndActivity::class.java)
            intentLocationSearch.putExtra("userInfo", newUser)
            intentLocationSearch.putExtra("profileType", profileType)
            // Started for a result, so that an OK from the end screen also closes this one in
            // onActivityResult.
            startActivityForResult(intentLocationSearch, reqForClose)
        }
    }
    // This method is used to assign date from date picker.

    private fun showDateDialog() {
        // The picker opens on the current date each time, not on the value already in the field.
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog: DatePickerDialog = DatePickerDialog(
            this,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
                    // DatePicker months start at zero, hence the plus one.
                    var realMonth: Int = month + 1
                    // Built unpadded, then reparsed with dd-MM-yyyy to add leading zeros. Day 5 in
                    // the third month gives 5-3-<year>, then 05-03-<year>, shown as 05/03/<year>.
                    var date1: String = dayOfMonth.toString() + "-" + realMonth + "-" + year
                    val inputFormat: SimpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
                    val outPutFormat: SimpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
                    var newDate: String = ""
                    try {
                        // On a parse error, date1 keeps its unpadded form.
                        newDate = outPutFormat.format(inputFormat.parse(date1))
                        date1 = newDate
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    if (selectDate == 0) {
                        etIssueDate!!.setText(date1.replace("-", "/"))
                        // The stored value is unpadded and year first. The same pick gives
                        // <year>-3-5 00:00:00.
                        strIssueDate =
                            year.toString() + "-" + realMonth + "-" + dayOfMonth + " 00:00:00"
                    } else {
                        etExpiryDate!!.setText(date1.replace("-", "/"))
                        strExpiryDate =
                            year.toString() + "-" + realMonth + "-" + dayOfMonth + " 00:00:00"
                    }
                }
            },
            year,
            month,
            day
        )
        datePickerDialog.getDatePicker()
        datePickerDialog.show()
    }
    // End of date selection method.

    // This method is used to upload the personal details to the server.

    fun updateUserDetails() {
        CommonFuns.showProgressDialog(this)
        // prepareUpdateUserDetailsJSON runs while the request is built, so the current form is
        // copied into updateUser before anything is sent.
        AndroidNetworking.post(WebServiceUrl.SAVE_PERSONAL_DETAILS)
            .addJSONObjectBody(prepareUpdateUserDetailsJSON())
            .setTag("Login")
            .addHeaders(
                "Authorization",
                WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token")
            )
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    CommonFuns.stopProgressDialog(this@SignUpuserContinueActivity)
                    try {
                        // Only a response carrying ErrorMessage is acted on. Without it, the
                        // dialog is simply closed.
                        if (response.has("ErrorMessage")) {
                            if (response.getString("ErrorMessage") != "SUCCESS") {
                                Toast.makeText(
                                    this@SignUpuserContinueActivity,
                                    response.getString("ErrorMessage"),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                // SUCCESS returns RESULT_OK to the caller. finish only schedules
                                // the close, so the stored user name, the image and the toast
                                // below still run.
                                val intent: Intent = Intent()
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                                if (mGlobalValues != null) {
                                    // The userName entry takes updateUser.userID.
                                    mGlobalValues!!.put("userName", updateUser?.userID)
                                }
                                if (mGlobalValues != null) {
                                    mGlobalValues!!.put("userImage", updateUser?.imagePath)
                                }
                                CommonFuns.showToast(this@SignUpuserContinueActivity, response)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(error: ANError) {
                    CommonFuns.stopProgressDialog(this@SignUpuserContinueActivity)
                    Toast.makeText(this@SignUpuserContinueActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                }

            })
    }
    // End of update user method.

    // Start of prepare Update User JSON object

    fun prepareUpdateUserDetailsJSON(): JSONObject {

        // Copies the validated form into updateUser in place, so this activity's object holds the
        // edits even before the post succeeds.
        if (this.updateUser != null) {
            if (this.updateUser != null) {
                // Emirate and card type map spinner positions to ids. Area maps the selected text
                // through mSortAreaList, as SendDataToFinalpage does.
                updateUser!!.emirate = mEmiratesList!!.get(spnEmirate!!.selectedItemPosition).id
            }
            if (this.updateUser != null) {
                updateUser!!.cardType = mCardTypesList!!.get(spnCardType!!.selectedItemPosition).id
            }
            if (this.updateUser != null) {
                updateUser!!.area =
                    mAreasList!!.get(mSortAreaList!!.indexOf(spnArea!!.selectedItem.toString())).id
            }
            if (this.updateUser != null) {
                updateUser!!.street = etStreet!!.text.toString().trim { it <= ' ' }
            }
            if (this.updateUser != null) {
                updateUser!!.bulding = etBuliding!!.text.toString().trim { it <= ' ' }
            }
            if (this.updateUser != null) {
                updateUser!!.unitNo = etUnitNo!!.text.toString().trim { it <= ' ' }
            }
            if (this.updateUser != null) {
                updateUser!!.pOBox = etPOBox!!.text.toString().trim { it <= ' ' }
            }
            if (this.updateUser != null) {
                updateUser!!.idNumber = etIDNo!!.text.toString().trim { it <= ' ' }
            }
            if (this.updateUser != null) {
                updateUser!!.issueDate = strIssueDate
            }
            if (this.updateUser != null) {
                updateUser!!.expiryDate = strExpiryDate
            }
            if (this.updateUser != null) {
                updateUser!!.cardImage = s_attachment
            }
        }

        var jObj: JSONObject = JSONObject()

        try {
            // Id fields go through toString and toInt so the server gets JSON numbers. A
            // non-numeric value throws NumberFormatException, which is not a JSONException and so
            // is not caught by the handler below.
            jObj.put("AreaID", updateUser?.area.toString().toInt())
            jObj.put("Email", updateUser?.email)
            jObj.put("Building", updateUser?.bulding)
            jObj.put("ClientCode", updateUser?.clientCode)
            jObj.put("EmirateID", updateUser?.emirate.toString().toInt())
            jObj.put("TypeOfIDCard", updateUser?.cardType.toString().toInt())
            jObj.put("EmiratesIDCardNumber", updateUser?.idNumber)
            jObj.put("EmiratesIDExpiryDate", updateUser?.expiryDate)
            jObj.put("EmiratesIDIssueDate", updateUser?.issueDate)
            jObj.put("FirstName", updateUser?.firstName)
            // An empty gender becomes M. Otherwise only the first character is sent, so Female
            // becomes F.
            if (updateUser?.gender.toString().length == 0) {
                jObj.put("Gender", "M")
            } else {
                jObj.put(
                    "Gender",
                    updateUser?.gender.toString().substring(0, 1)
                )
            }
            jObj.put("ID", updateUser?.ID.toString().toInt())
            jObj.put("IsActive", updateUser!!.isActive)
            jObj.put("LastName", updateUser?.lastName)
            jObj.put("MaritalStatusID", updateUser?.maritalStatusID.toString().toInt())
            jObj.put("MidName", updateUser?.middleName)
            jObj.put("Mobile_1", updateUser?.mobileNo)
            jObj.put("Mobile_2", updateUser?.mobileNo2)
            jObj.put("NationalityID", updateUser?.nationality.toString().toInt())
            jObj.put("POBox", updateUser?.pOBox)
            jObj.put("Phone", updateUser?.phoneNo)
            jObj.put("Photo", updateUser?.imagePath)
            jObj.put("RegistrationSource", updateUser?.registrationSource.toString().toInt())
            jObj.put("Street", updateUser?.street)
            jObj.put("UnitNo", updateUser?.unitNo)

            Log.e("DEBUG", jObj.toString())
        } catch (e: JSONException) {
            Log.e("DEBUG", "exception in jObj creation")
            e.printStackTrace()
            Log.e("DEBUG", "last return ${jObj}")
        }

        return jObj
    }

    // End of prepare Update User JSON

    //This method invoked for attachment selection.

    private fun Gallery() {
        // The four permissions are requested under REQUEST_PERMISSIONS_GALLARY. The picker opens
        // only from onPermissionsGranted with that code.
        requestAppPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            ), REQUEST_PERMISSIONS_GALLARY
        )
    }

    /**
     * Ignores any other request code, so only the gallery permission request opens the picker.
     */
    override fun onPermissionsGranted(requestCode: Int) {
        if (requestCode == REQUEST_PERMISSIONS_GALLARY) {
            val intent: Intent = Intent(Intent.ACTION_PICK, EXTERNAL_CONTENT_URI)
            // setDataAndType limits the pick to images in external media storage. The result comes
            // back to onActivityResult under GALLERY.
            intent.setDataAndType(EXTERNAL_CONTENT_URI, "image/*")
            startActivityForResult(intent, GALLERY)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The super call runs first, then the request code decides between the image pick and the
        // end-screen result.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GALLERY) {
            if (resultCode == RESULT_OK) {
                try {
                    // The content URI is stored as text, not the file bytes. If data is null, the
                    // exception is swallowed and the previous attachment stays.
                    s_attachment = data!!.data.toString()
                    tvBrowseFile!!.text = s_attachment
                    Log.d("TAGZZ", "Path:" + s_attachment);
                } catch (e: Exception) {

                }

            }
        } else if (requestCode == reqForClose) {
            // An OK from SignUpuserEndActivity is passed up and this screen finishes, closing both
            // screens. Any other result keeps this one open.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, Intent());
                finish();
            }
        }
    }
}
