/*
 * Runs the last step of user sign-up: it takes a partly filled User from the launching intent,
 * collects a user id, password, security question and answer and the terms checkbox, and posts
 * everything as one registration request. On start it loads the security questions from the server
 * into the spinner. Submitting needs isVerifyUserId to be true, and only the availability check
 * sets it, so the user must check the id before submitting. Any edit to the id field clears the
 * flag. On a SUCCESS reply the credentials go into GlobalValues and the activity finishes with
 * RESULT_OK.
 */
package com.norbenor.live.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.norbenor.live.R
import com.norbenor.live.pojos.SecurityQues
import com.norbenor.live.pojos.User
import com.norbenor.live.utilities.CommonFuns
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.WebServiceUrl

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SignUpuserEndActivity : AppCompatActivity() {
    var mGlobalValues: GlobalValues? = null
    var toolbar: Toolbar? = null
    var newUser: User? = null
    /**
     * Defaults to "new" when the intent has no profileType extra; validate() skips every field
     * check when this equals "update".
     */
    var profileType: String? = "new"
    var etUserID: EditText? = null
    var etPassword: EditText? = null
    var etConfirmPassword: EditText? = null
    var etSecurityAnswer: EditText? = null
    var btnSubmit: Button? = null
    var btncheck: Button? = null
    var spnSecurityQues: Spinner? = null
    var chkIAgree: CheckBox? = null
    var tvAgree: TextView? = null
    /**
     * Holds the English question texts shown in the spinner. It is filled in the same loop and
     * order as mSecurityQuesList, so a spinner position is also an index into that list.
     */
    var mQuesList: ArrayList<String>? = null
    var mSecurityQuesList: ArrayList<SecurityQues>? = null
    /**
     * Becomes true only when the check-availability request answers "false". The check button and
     * every edit of the user id field set it back to false.
     */
    var isVerifyUserId = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_signup_end)
        // Without a "userInfo" extra newUser stays null, and submit then stops at the "new user ==
        // null" toast.
        if (intent.hasExtra("userInfo")) {
            newUser = intent.getParcelableExtra("userInfo")
        }
        if (intent.hasExtra("profileType")) {
            profileType = intent.getStringExtra("profileType")
        }
        // Views and listeners must exist before getSecurityQuesFromServer() runs at the end of
        // initViews(), because its callback fills spnSecurityQues.
        initViews()
    }

    fun initViews() {
        mGlobalValues = GlobalValues(this)
        toolbar = findViewById(R.id.toolbar)
        toolbar!!.setNavigationIcon(R.drawable.back_arrow)
        toolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        toolbar!!.title = resources.getString(R.string.user_registration)
        toolbar!!.setNavigationOnClickListener { onBackPressed() }
        etUserID = findViewById(R.id.reg_userid)
        etPassword = findViewById(R.id.reg_password)
        etConfirmPassword = findViewById(R.id.reg_confirm_password)
        etSecurityAnswer = findViewById(R.id.reg_sec_answer)
        spnSecurityQues = findViewById(R.id.reg_sec_question)
        chkIAgree = findViewById(R.id.reg_i_agree)
        tvAgree = findViewById(R.id.reg_i_agree_link)
        btncheck = findViewById(R.id.reg_btn_check_availability)
        btnSubmit = findViewById(R.id.reg_btn_submit)
        // The gates run in this order: verified id, then the agreement checkbox, then field
        // validation, then a non-null newUser. Only when all pass are the fields copied and the
        // request sent.
        btnSubmit!!.setOnClickListener { v ->
            if (isVerifyUserId) {
                Log.d("TAGW", "user id verified")
                if (chkIAgree!!.isChecked) {
                    Log.d("TAGW", "terrms agreed")
                    // validate() returns true when there are errors, so the negation means every
                    // check passed.
                    if (!validate()) {
                        Log.d("TAGW", "validated")
                        if (newUser != null) {
                            if (newUser != null) {
                                // trim with the predicate it <= ' ' removes leading and trailing
                                // spaces and control characters, for example "  abc\t" becomes
                                // "abc".
                                newUser!!.setUserID(etUserID!!.text.toString().trim { it <= ' ' })
                            }
                            if (newUser != null) {
                                newUser!!.setPassword(etPassword!!.text.toString().trim { it <= ' ' })
                            }
                            if (newUser != null) {
                                // Stores the question id, not its text. The spinner position picks
                                // the SecurityQues built at the same index when the list was
                                // loaded.
                                newUser!!.setSecQues(mSecurityQuesList!![spnSecurityQues!!.selectedItemPosition].id)
                            }
                            if (newUser != null) {
                                newUser!!.setSecAnswer(etSecurityAnswer!!.text.toString().trim { it <= ' ' })
                            }
                            if (newUser != null) {
                                newUser!!.setAgree(chkIAgree!!.isChecked)
                            }
                            // Runs only after all the setters above, because prepareRegisterJSON()
                            // reads its values from newUser.
                            sendUserRegisterToServer()
                        } else {
                            Toast.makeText(this@SignUpuserEndActivity, "new user == null", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@SignUpuserEndActivity, "Some validation error occurred!", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@SignUpuserEndActivity, resources.getString(R.string.agree_option), Toast.LENGTH_SHORT).show()
                }
            } else {
                // Shown whenever the id has not been verified, including after the user edits it
                // following a successful check.
                Toast.makeText(this@SignUpuserEndActivity, resources.getString(R.string.user_available), Toast.LENGTH_SHORT).show()
            }
        }
        btncheck!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A blank or whitespace-only id gets a field error and no request is sent.
                if (etUserID!!.text.toString().trim { it <= ' ' }.length == 0) {
                    etUserID!!.error = resources.getString(R.string.invaild_user_id)
                } else {
                    // Cleared before the request, so an error reply or any answer other than
                    // "false" leaves the id unverified.
                    isVerifyUserId = false
                    checkUserIDFromServer()
                }
            }
        })
        // Any edit, even one character, forces a new availability check before submit can pass its
        // first gate.
        etUserID!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                isVerifyUserId = false
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        tvAgree!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@SignUpuserEndActivity, TermsandConditionActivity::class.java)
                startActivity(intent)
            }
        })
        getSecurityQuesFromServer()
    }

    fun getSecurityQuesFromServer() {
        // Both callbacks below stop this dialog before doing anything else.
        CommonFuns.showProgressDialog(this)
        AndroidNetworking.get(WebServiceUrl.GET_SECURITY_QUES)
                .setTag("Security Ques")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String) {
                        Log.d("TAGW", "Server Response:$response")
                        CommonFuns.stopProgressDialog(this@SignUpuserEndActivity)
                        try {
                            // Expects a top-level JSON array of objects that each carry ID,
                            // Name_Arabic and Name_English. A missing key throws JSONException and
                            // ends the loop early.
                            val sec = JSONArray(response)
                            mSecurityQuesList = ArrayList()
                            mQuesList = ArrayList()
                            var i = 0
                            val l = sec.length()
                            // The guard is needed because a do-while body runs at least once. With
                            // l = 0 the loop is skipped and the spinner gets an empty adapter.
                            // With l = 3, i takes the values 0, 1 and 2, and the loop stops when i
                            // reaches 3.
                            if (l > 0) {
                                do {
                                    val res = sec.getJSONObject(i++)
                                    val sq = SecurityQues()
                                    sq.id = res.getString("ID")
                                    sq.quesArabic = res.getString("Name_Arabic")
                                    sq.quesEnglish = res.getString("Name_English")
                                    mQuesList!!.add(res.getString("Name_English"))
                                    mSecurityQuesList!!.add(sq)
                                } while (i < l)
                            }
                            // On this path mQuesList was just assigned, so the adapter is set even
                            // when the list is empty.
                            if (mQuesList != null) {
                                val dataAdapter = ArrayAdapter(this@SignUpuserEndActivity, R.layout.custom_spinner_textview, mQuesList!!)
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                spnSecurityQues!!.adapter = dataAdapter
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    override fun onError(anError: ANError) {
                        CommonFuns.stopProgressDialog(this@SignUpuserEndActivity)
                        Toast.makeText(this@SignUpuserEndActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                    }
                })
    }

    // Returns true when any field has an error; update profiles skip the checks.
    fun validate(): Boolean {
        var haserror = false
        Log.d("TAGW", "profile type $profileType")
        if (profileType == "update") {
            // Returns false, which lets an update profile reach sendUserRegisterToServer() without
            // any of the checks below.
            return haserror
        }
        // The checks do not return early, so every empty field gets its own error in one pass.
        if (etUserID!!.text.toString().trim { it <= ' ' }.length == 0) {
            etUserID!!.error = resources.getString(R.string.user_id_empty)
            haserror = true
        }
        if (etPassword!!.text.toString().trim { it <= ' ' }.length == 0) {
            etPassword!!.error = resources.getString(R.string.pass_empty)
            haserror = true
        }
        if (etConfirmPassword!!.text.toString().trim { it <= ' ' }.length == 0) {
            etConfirmPassword!!.error = resources.getString(R.string.pass_conform)
            haserror = true
        }
        // A mismatch is reported only when both fields are non-empty, so an empty field shows just
        // its "empty" error. For example "abc" and "abd" give pass_mismatch, while "abc" and ""
        // give only pass_conform.
        if (etPassword!!.text.toString().trim { it <= ' ' }.length > 0 && etConfirmPassword!!.text.toString().trim { it <= ' ' }.length > 0 && etPassword!!.text.toString().trim { it <= ' ' } != etConfirmPassword!!.text.toString().trim { it <= ' ' }) {
            etConfirmPassword!!.error = resources.getString(R.string.pass_mismatch)
            haserror = true
        }
        // AdapterView reports -1 as the selected position when nothing is selected, for example
        // when the questions failed to load.
        if (spnSecurityQues!!.selectedItemPosition < 0) {
            Toast.makeText(this@SignUpuserEndActivity, resources.getString(R.string.security_ques), Toast.LENGTH_SHORT).show()
            haserror = true
        }
        if (etSecurityAnswer!!.text.toString().trim { it <= ' ' }.length == 0) {
            etSecurityAnswer!!.error = resources.getString(R.string.security_ans)
            haserror = true
        }
        return haserror
    }

    /**
     * Builds the registration body from newUser: account fields at the top level and profile
     * fields in a nested PersonalInformation object. If newUser is null, every value read through
     * ?. is null.
     */
    fun prepareRegisterJSON(): JSONObject {
        val jsonRegister = JSONObject()
        try {
            if (newUser?.secQues != null) {
                // The stored id is turned into an Int through its string form, so "5" becomes 5.
                // Text that is not numeric throws NumberFormatException, which the JSONException
                // catch does not handle.
                jsonRegister.put("SecurityQuestionID", newUser?.secQues.toString().toInt())
            } else {
                // In org.json, putting a null value removes the key, so SecurityQuestionID is left
                // out of the body instead of being sent as JSON null. The same holds for every
                // other null put below.
                jsonRegister.put("SecurityQuestionID", null)
            }
            jsonRegister.put("SecurityAnswer", newUser?.secAnswer)
            jsonRegister.put("LoginName", newUser?.userID)
            jsonRegister.put("Email", newUser?.email)
            jsonRegister.put("Password", newUser?.password)
            jsonRegister.put("ProfileType", "I")
            // The language comes from the "userLanguage" value stored in GlobalValues, not from
            // the User object.
            jsonRegister.put("DefaultLanguage", mGlobalValues!!.getString("userLanguage"))
            val personalInfo = JSONObject()
            if (newUser?.area != null) {
                personalInfo.put("AreaID", newUser?.area.toString().toInt())
            } else {
                personalInfo.put("AreaID", null)
            }
            if (newUser?.emirate != null) {
                personalInfo.put("EmirateID", newUser?.emirate.toString().toInt())
            } else {
                personalInfo.put("EmirateID", null)
            }
            if (newUser?.nationality != null) {
                personalInfo.put("NationalityID", newUser?.nationality?.toInt())
            } else {
                personalInfo.put("NationalityID", null)
            }
            if (newUser?.gender != null) {
                // Only the first character is sent, so "Male" becomes "M".
                val gen = newUser?.gender.toString().substring(0, 1)
                personalInfo.put("Gender", gen)
            } else {
                personalInfo.put("Gender", null)
            }
            personalInfo.put("Building", newUser?.bulding)
            personalInfo.put("ClienCode", "")
            personalInfo.put("DateOfBirth", newUser?.dateOfBirth)
            personalInfo.put("EmiratesIDCardNumber", newUser?.idNumber)
            personalInfo.put("EmiratesIDExpiryDate", newUser?.expiryDate)
            personalInfo.put("EmiratesIDIssueDate", newUser?.issueDate)
            personalInfo.put("FirstName", newUser?.firstName)
            // ID, IsActive, MaritalStatusID and RegistrationSource are fixed literals and do not
            // depend on the user's input.
            personalInfo.put("ID", 0)
            personalInfo.put("IsActive", true)
            personalInfo.put("LastName", newUser?.lastName)
            personalInfo.put("MaritalStatusID", 14)
            personalInfo.put("MidName", newUser?.middleName)
            personalInfo.put("Mobile_1", newUser?.mobileNo)
            personalInfo.put("Mobile_2", "")
            personalInfo.put("POBox", newUser?.poBox)
            personalInfo.put("Phone", newUser?.phoneNo)
            personalInfo.put("Photo", newUser?.imagePath)
            personalInfo.put("RegistrationSource", 21)
            personalInfo.put("Street", newUser?.street)
            personalInfo.put("UnitNo", if (newUser != null) newUser!!.unitNo else null)
            jsonRegister.put("PersonalInformation", personalInfo)
        } catch (e: JSONException) {
            e.printStackTrace()
            Log.d("TAGW", "Server sending data:${jsonRegister.names()}")
        }
        return jsonRegister
    }

    /**
     * The body is built when the request is made, after the submit handler has copied the form
     * values into newUser.
     */
    fun sendUserRegisterToServer() {
        CommonFuns.showProgressDialog(this)
        AndroidNetworking.post(WebServiceUrl.REGISTER_USER)
                .addJSONObjectBody(prepareRegisterJSON())
                .setTag("Register")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        CommonFuns.stopProgressDialog(this@SignUpuserEndActivity)
                        Log.d("TAGW", "Server Response:$response")
                        try {
                            // A reply without ErrorMessage does nothing beyond closing the dialog:
                            // no toast is shown and the screen stays open.
                            if (response.has("ErrorMessage")) {
                                if (response.getString("ErrorMessage") == "SUCCESS") {
                                    // Only a "SUCCESS" reply stores the user id, password, image
                                    // path and mobile number under these keys in GlobalValues.
                                    if (mGlobalValues != null) mGlobalValues!!.put("userName", newUser?.userID)
                                    if (mGlobalValues != null) mGlobalValues!!.put("userPassword", newUser?.password)
                                    if (mGlobalValues != null) mGlobalValues!!.put("userImage", newUser?.imagePath)
                                    if (mGlobalValues != null) mGlobalValues!!.put("userMobile", if (newUser != null) newUser!!.mobileNo else null)
                                    val intent = Intent()
                                    // The empty intent carries no data back; the launching
                                    // activity sees only RESULT_OK.
                                    setResult(Activity.RESULT_OK, intent)
                                    finish()
                                } else {
                                    // Any other ErrorMessage value passes the whole response
                                    // object to CommonFuns.showToast.
                                    CommonFuns.showToast(this@SignUpuserEndActivity, response)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    override fun onError(error: ANError) {
                        CommonFuns.stopProgressDialog(this@SignUpuserEndActivity)
                        Log.d("TAGW", "Server Response:$error")
                        Toast.makeText(this@SignUpuserEndActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                    }
                })
    }

    /**
     * Builds a fresh object on each read, holding the trimmed user id under "strProfileKeys". It
     * returns null only if put throws JSONException.
     */
    val userIDObject: JSONObject?
        get() {
            try {
                val json = JSONObject()
                json.put("strProfileKeys", etUserID!!.text.toString().trim { it <= ' ' })
                return json
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }

    fun checkUserIDFromServer() {
        CommonFuns.showProgressDialog(this)
        // Sends the id as it stands at click time. Text typed later clears isVerifyUserId through
        // the TextWatcher, even after this request completes.
        AndroidNetworking.post(WebServiceUrl.CHECK_USER)
                .addJSONObjectBody(userIDObject)
                .setTag("Check User")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String) {
                        CommonFuns.stopProgressDialog(this@SignUpuserEndActivity)
                        Log.d("TAGW", "Server Response:$response")
                        // The server answers "false" when the user id is not taken yet
                        isVerifyUserId = "false" == response
                        // The result toast follows the flag just set, so "true", a quoted
                        // "\"false\"" or any other text counts as unavailable.
                        if (isVerifyUserId) {
                            Toast.makeText(this@SignUpuserEndActivity, resources.getString(R.string.user_available_success), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@SignUpuserEndActivity, resources.getString(R.string.user_available_fail), Toast.LENGTH_SHORT).show()
                        }
                    }

                    // A network or server error leaves isVerifyUserId false, because the check
                    // button cleared it before this request was sent.
                    override fun onError(anError: ANError) {
                        CommonFuns.stopProgressDialog(this@SignUpuserEndActivity)
                        Log.d("TAGW", "Server Response:$anError")
                        Toast.makeText(this@SignUpuserEndActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                    }
                })
    }
}
