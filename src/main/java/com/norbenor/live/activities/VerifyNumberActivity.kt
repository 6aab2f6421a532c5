/*
 * Shows the stored mobile number and requests an SMS code as soon as the screen is created. The
 * resend button repeats that request, and the verify button posts the typed code with the number.
 * Both requests send an Authorization header of "Bearer " followed by the stored access_token, and
 * each shows a progress dialog that both of its callbacks close. Only a reply whose ErrorMessage
 * is "Success" marks the user verified and leaves the screen, and every error body goes through
 * showErrorBody. initViews creates mGlobalValues, which the other methods read, so it has to run
 * first.
 */
package com.norbenor.live.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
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

// Verifies the signed-in user's mobile number ("userMobile") with a code sent by SMS
class VerifyNumberActivity : AppCompatActivity() {

    private var mToolbar: Toolbar? = null

    var tvMobile: TextView? = null
    var etCode: EditText? = null
    var btnVerify: Button? = null
    var btnResend: Button? = null
    var mGlobalValues: GlobalValues? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_number)

        // Must run before the lines below, which dereference the views and mGlobalValues with !!;
        // those fields stay null until initViews assigns them.
        initViews()

        tvMobile!!.text = mGlobalValues!!.getString("userMobile")
        btnVerify!!.setOnClickListener { validate() }
        btnResend!!.setOnClickListener { sendVerificationCode() }

        // Runs on every onCreate, so a recreated activity, for example after a rotation, asks the
        // server for another code.
        sendVerificationCode()
    }

    private fun validate() {
        // trim with it <= ' ' drops spaces and control characters at both ends, so " 1234 " is
        // sent as "1234" and a blank entry counts as empty.
        val code = etCode!!.text.toString().trim { it <= ' ' }
        if (code.isEmpty()) {
            etCode!!.error = resources.getString(R.string.verify_code_empty)
        } else {
            verifyNumberToServer(code)
        }
    }

    // Asks the server to send a verification code to the user's mobile number
    fun sendVerificationCode() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("Mobile", mGlobalValues!!.getString("userMobile"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        CommonFuns.showProgressDialog(this)
        AndroidNetworking
            .post(WebServiceUrl.SEND_VERIFICATION_CODE)
            .addJSONObjectBody(jsonObject)
            .setTag("Send Code")
            .addHeaders(
                "Authorization",
                WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token")
            )
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.d("TAG", "Send Code Response:$response")
                    CommonFuns.stopProgressDialog(this@VerifyNumberActivity)
                    // The reply is only shown here; unlike in verifyNumberToServer, nothing checks
                    // it for success.
                    CommonFuns.showToast(this@VerifyNumberActivity, response)
                }

                override fun onError(anError: ANError) {
                    CommonFuns.stopProgressDialog(this@VerifyNumberActivity)
                    Log.d("TAG", "Send Code Error:" + anError.errorBody)
                    showErrorBody(anError.errorBody)
                }
            })
    }

    fun verifyNumberToServer(code: String) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("Mobile", mGlobalValues!!.getString("userMobile"))
            jsonObject.put("Code", code)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        CommonFuns.showProgressDialog(this)
        AndroidNetworking
            .post(WebServiceUrl.VERIFY_NUMBER)
            .addJSONObjectBody(jsonObject)
            .setTag("Verify Number")
            .addHeaders(
                "Authorization",
                WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token")
            )
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.d("TAG", "Verify Response:$response")
                    CommonFuns.stopProgressDialog(this@VerifyNumberActivity)
                    try {
                        // Success needs the ErrorMessage key with the text "Success" in any letter
                        // case, such as "SUCCESS". A missing key or any other text shows the reply
                        // and keeps the screen open.
                        if (response.has("ErrorMessage") && response.getString("ErrorMessage").equals("Success", ignoreCase = true)) {
                            // Stored as the text "true" through the string put of GlobalValues, so
                            // readers must compare strings, not booleans.
                            mGlobalValues!!.put("userVerified", "true")
                            Toast.makeText(
                                this@VerifyNumberActivity,
                                resources.getString(R.string.verify_success),
                                Toast.LENGTH_SHORT
                            ).show()
                            finishVerified()
                        } else {
                            CommonFuns.showToast(this@VerifyNumberActivity, response)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(anError: ANError) {
                    CommonFuns.stopProgressDialog(this@VerifyNumberActivity)
                    Log.d("TAG", "Verify Error:" + anError.errorBody)
                    showErrorBody(anError.errorBody)
                }
            })
    }

    // Opened for a result (HomeFragment): hand RESULT_OK back.
    // Opened with startActivity (SignInActivity, which waits for nothing): bring the home screen back, signed in.
    fun finishVerified() {
        // Set before finish, which is when the result reaches a caller that asked for one.
        setResult(Activity.RESULT_OK, Intent())
        if (callingActivity == null) {
            val intent = Intent(this, HomeActivity::class.java)
            // CLEAR_TASK with NEW_TASK empties the current task before HomeActivity starts, so
            // Back cannot return to the screens under it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        finish()
    }

    /**
     * A body is shown through CommonFuns.showToast only when, after trimming, it starts with "{",
     * parses as JSON and has ErrorMessage. A null body, an HTML page, malformed JSON or JSON
     * without that key all end in the generic server-error toast. For example, "<html>..." skips
     * the parse and shows screens_server_error.
     */
    fun showErrorBody(errorBody: String?) {
        try {
            if (errorBody != null && errorBody.trim { it <= ' ' }.startsWith("{")) {
                val jsonObject = JSONObject(errorBody)
                if (jsonObject.has("ErrorMessage")) {
                    CommonFuns.showToast(this, jsonObject)
                    return
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Toast.makeText(this, resources.getString(R.string.screens_server_error), Toast.LENGTH_SHORT).show()
    }

    private fun initViews() {
        mGlobalValues = GlobalValues(this)
        mToolbar = findViewById(R.id.toolbar)
        tvMobile = findViewById(R.id.verify_mobile)
        etCode = findViewById(R.id.verify_code)
        btnVerify = findViewById(R.id.verify_btn_verify)
        btnResend = findViewById(R.id.verify_btn_resend)

        mToolbar!!.setNavigationIcon(R.drawable.back_arrow)
        mToolbar!!.title = resources.getString(R.string.verify_title)
        mToolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        // onBackPressed finishes without setResult, so a caller waiting for a result gets
        // RESULT_CANCELED.
        mToolbar!!.setNavigationOnClickListener { _: View? -> onBackPressed() }
    }
}
