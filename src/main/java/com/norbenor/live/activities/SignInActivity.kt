/*
 * A sign-in screen that checks the entered username and password, posts them to a login endpoint,
 * and then runs three authenticated requests one after another, each started from the previous
 * one's success callback. The login reply's access_token is stored in mGlobalValues, and each
 * later request reads it back into its Authorization header, so the token must be saved before
 * that chain begins. A device-authorization request must answer "Success" before personal details
 * are fetched. Then the user-details reply decides the outcome: either return RESULT_OK to the
 * caller and finish, or open VerifyNumberActivity. initViews must run first, because every view
 * field is null until it does.
 */
package com.norbenor.live.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.norbenor.live.R
import com.norbenor.live.utilities.CommonFuns
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.WebServiceUrl

import org.json.JSONException
import org.json.JSONObject

class SignInActivity : AppCompatActivity() {

    private var mToolbar: Toolbar? = null

    /**
     * These fields are nullable, are set in initViews, and are dereferenced with !!, so any use
     * before initViews runs throws NullPointerException.
     */
    var btnLogin: Button? = null
    var btnCancel: Button? = null
    var tvSignUp: TextView? = null
    var tvPassword: TextView? = null
    var etUsername: EditText? = null
    var etPassword: EditText? = null
    /**
     * This is a key-value store. prepareResponse, getPersonalDetails and getUserDetails write to
     * it, and the three follow-up requests read "access_token" from it.
     */
    var mGlobalValues: GlobalValues? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)

        // This must come before the listeners below, because their lambdas dereference the view
        // fields that initViews fills.
        initViews()

        btnLogin!!.setOnClickListener { validate() }
        // Cancel only empties both input fields and starts no request.
        btnCancel!!.setOnClickListener {
            etUsername!!.setText("")
            etPassword!!.setText("")
        }
        tvSignUp!!.setOnClickListener {
            val intent = Intent(this, RegistrationType::class.java)
            startActivity(intent)
        }
        tvPassword!!.setOnClickListener {
            val intent = Intent(this, ForgotPassWordActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * This is a display transformation that shows each character as '*'. The masked sequence keeps
     * the source's length, so "abcde" is displayed as "*****".
     */
    inner class AsteriskPasswordTransformationMethod : PasswordTransformationMethod() {
        override fun getTransformation(source: CharSequence, view: View): CharSequence {
            return PasswordCharSequence(source)
        }

        private inner class PasswordCharSequence(private val mSource: CharSequence) : CharSequence {
            override val length: Int
                get() = mSource.length

            override fun get(index: Int): Char {
                return '*'
            }

            override fun subSequence(start: Int, end: Int): CharSequence {
                return mSource.subSequence(start, end) // Return default
            }

            fun maskedCharAt(index: Int): Char {
                return '*'
            }
        }
    }

    /**
     * Both emptiness checks run independently, so both field errors can show at once. The fields
     * are then re-read, and the request starts only if both are non-empty. The trim predicate
     * drops leading and trailing characters at or below ' ', so "  bob " becomes "bob" and "   "
     * becomes empty and gets the error.
     */
    private fun validate() {

        var userName = etUsername!!.text.toString().trim { it <= ' ' }
        if (userName.isEmpty()) {
            etUsername!!.error = resources.getString(R.string.erUsername)
        }

        userName = etPassword!!.text.toString().trim { it <= ' ' }
        if (userName.isEmpty()) {
            etPassword!!.error = resources.getString(R.string.erPassword)
        }

        userName = etUsername!!.text.toString().trim { it <= ' ' }
        if (userName.isNotEmpty()) {
            userName = etPassword!!.text.toString().trim { it <= ' ' }
            if (userName.isNotEmpty()) {
                loginDataToServer()
            }
        }
    }

    /**
     * The fields are sent as form body parameters with grant_type "password". IsArabic is "1" only
     * when the stored userLanguage equals "ar"; any other stored value sends "0". The progress
     * dialog opened here is closed by this method's callbacks only on error or when no token came
     * back; otherwise it stays open for authorizeDeviceServer.
     */
    fun loginDataToServer() {
        CommonFuns.showProgressDialog(this)
        val request = AndroidNetworking
            .post(WebServiceUrl.LOGIN)
            .addBodyParameter("UserName", etUsername!!.text.toString().trim { it <= ' ' })
            .addBodyParameter("Password", etPassword!!.text.toString().trim { it <= ' ' })
            .addBodyParameter("grant_type", "password")

            // IsArabic 0 for English and 1 for Arabic
            .addBodyParameter(
                "IsArabic",
                if (mGlobalValues!!.getString("userLanguage") == "ar") "1" else "0"
            )
            .setTag("Login")
            .setContentType("application/json")
            .setPriority(Priority.MEDIUM)
            .build()

        request.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                Log.d("TAG", "Server  Response received")
                // When access_token is present, the dialog is kept open because the next request
                // in the chain continues under it.
                if (!response.has("access_token")) CommonFuns.stopProgressDialog(this@SignInActivity)
                prepareResponse(response.toString())
            }

            override fun onError(anError: ANError) {
                CommonFuns.stopProgressDialog(this@SignInActivity)
                // errorBody may be null, and prepareResponse skips null input, so in that case
                // only the dialog closes.
                prepareResponse(anError.errorBody)
            }
        })

    }

    /**
     * The response string is parsed here. If it contains access_token, the token, token_type,
     * userName and a hash of the trimmed password are stored, and the device step starts.
     * Otherwise, any error_description is shown as a toast. A parse failure or a missing
     * token_type or userName throws JSONException, which is caught: the dialog closes and the
     * chain stops.
     */
    fun prepareResponse(response: String?) {
        Log.d("TAG", "Server First Response received")
        if (response != null) {
            var jsonObject: JSONObject? = null
            try {
                jsonObject = JSONObject(response)
                if (jsonObject.has("access_token")) {
                    // The token is stored before authorizeDeviceServer is called, because that
                    // method reads it back from mGlobalValues to build its header.
                    mGlobalValues!!.put("access_token", jsonObject.getString("access_token"))
                    mGlobalValues!!.put("token_type", jsonObject.getString("token_type"))
                    mGlobalValues!!.put("userName", jsonObject.getString("userName"))
                    mGlobalValues!!.put(
                        "userPassword",
                        CommonFuns.passwordHash(etPassword!!.text.toString().trim { it <= ' ' }))
                    authorizeDeviceServer()
                } else if (jsonObject.has("error_description")) {
                    Toast.makeText(this, jsonObject.getString("error_description"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: JSONException) {
                CommonFuns.stopProgressDialog(this)
                e.printStackTrace()
            }
        }
    }

    /**
     * The body is {"DeviceID": id}. The header value is the WebServiceUrl.athuorization prefix
     * joined directly to the stored token.
     */
    fun authorizeDeviceServer() {

        // Device ID
        val jsonObject = JSONObject()
        try {
            // If this put throws, the exception is only printed and the request is still sent with
            // an empty body.
            jsonObject.put("DeviceID", CommonFuns.GetDeviceId(this))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        AndroidNetworking
            .post(WebServiceUrl.AUTHORIZE_DEVICE)
            .addJSONObjectBody(jsonObject)
            .setTag("Login")
            .addHeaders(
                "Authorization",
                WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token")
            )
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.d("TAG", "Server Sec Response:" + response)
                    CommonFuns.stopProgressDialog(this@SignInActivity)
                    try {
                        // Only an ErrorMessage equal to "Success" continues the chain. Any other
                        // value is passed to showToast. If the key is absent, the dialog simply
                        // closes and nothing else happens.
                        if (response.has("ErrorMessage")) {
                            if (response.getString("ErrorMessage") != "Success") {
                                CommonFuns.showToast(this@SignInActivity, response)
                            } else {
                                getPersonalDetails()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }

                override fun onError(anError: ANError) {
                    CommonFuns.stopProgressDialog(this@SignInActivity)
                    Log.d("TAG", "Server Sec 2 Response:" + anError.errorBody)
                    Toast.makeText(this@SignInActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * This opens its own progress dialog and uses the same token header. optString yields "" for a
     * missing Photo or Mobile_1, so those keys are then stored as empty strings before
     * getUserDetails runs.
     */
    fun getPersonalDetails() {
        CommonFuns.showProgressDialog(this)
        AndroidNetworking
            .get(WebServiceUrl.PERSONAL_DETAILS)
            .setTag("Personal Details")
            .addHeaders(
                "Authorization",
                WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token")
            )
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.d("TAGW", "Server Response:" + response)
                    CommonFuns.stopProgressDialog(this@SignInActivity)
                    try {
                        mGlobalValues!!.put("userImage", response.optString("Photo"))
                        mGlobalValues!!.put("userMobile", response.optString("Mobile_1"))
                        getUserDetails()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }

                override fun onError(anError: ANError) {
                }
            })
    }

    /**
     * userVerified is stored as the string "true" or "false", and a missing IsVerified counts as
     * false. If IsVerified is present but not a boolean, getBoolean throws JSONException, which is
     * caught: nothing is stored and no navigation happens.
     */
    fun getUserDetails() {
        CommonFuns.showProgressDialog(this)
        AndroidNetworking
            .get(WebServiceUrl.USER_DETAILS)
            .setTag("User Details")
            .addHeaders(
                "Authorization",
                WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token")
            )
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.d("TAGW", "Server Response:" + response)
                    CommonFuns.stopProgressDialog(this@SignInActivity)
                    try {
                        val isVerify: Boolean
                        if (response.has("IsVerified")) {
                            if (response.getBoolean("IsVerified")) {
                                mGlobalValues!!.put("userVerified", "true")
                                isVerify = true
                            } else {
                                mGlobalValues!!.put("userVerified", "false")
                                isVerify = false
                            }
                        } else {
                            mGlobalValues!!.put("userVerified", "false")
                            isVerify = false
                        }

                        // When the user is verified, an empty intent is returned with RESULT_OK
                        // and this screen finishes, so the screen that started it receives the
                        // result. When the user is not verified, VerifyNumberActivity is started
                        // while this activity stays open underneath.
                        if (isVerify) {
                            val intent = Intent()
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                            Toast.makeText(
                                this@SignInActivity,
                                resources.getString(R.string.msgLoginSuccess),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            val intent = Intent(this@SignInActivity, VerifyNumberActivity::class.java)
                            startActivity(intent)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }

                override fun onError(anError: ANError) {
                }
            })

    }


    /**
     * This creates the GlobalValues store from this activity and binds each view by its id. It
     * must run before anything touches the fields, since they all start null.
     */
    private fun initViews() {
        mGlobalValues = GlobalValues(this)
        mToolbar = findViewById(R.id.toolbar)
        btnCancel = findViewById(R.id.btn_cancel)
        btnLogin = findViewById(R.id.btn_login)
        tvSignUp = findViewById(R.id.text_label_signup)
        tvPassword = findViewById(R.id.text_label_Forgot_pwd)
        etUsername = findViewById(R.id.editText_user_name)
        etPassword = findViewById(R.id.editText_user_pwd)

        mToolbar!!.setNavigationIcon(R.drawable.back_arrow)
        mToolbar!!.title = resources.getString(R.string.SIGNIN1)
        mToolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        // The toolbar's back arrow behaves the same as the system back action.
        mToolbar!!.setNavigationOnClickListener { onBackPressed() }
    }
}
