/*
 * Lets the user change a password: onCreate reads the "preScreen" extra, builds the form, and the
 * submit button runs validate(). If every field passes, UpdatePasswordToServer() posts the three
 * fields as JSON. On success it stores the hash of the new password locally and opens HomeActivity
 * as a fresh task. isFromForgot is shared state that must be set before Intializeview() runs,
 * because that method uses it to hide or show the old-password row, and validate() reads it to
 * decide whether to check the old password.
 */
package com.norbenor.live.activities

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.norbenor.live.R
import com.norbenor.live.utilities.CommonFuns
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.WebServiceUrl

import org.json.JSONException
import org.json.JSONObject

class ResetPasswordActivity : AppCompatActivity() {
    var mGlobalValues: GlobalValues? = null
    var locationDialog: ProgressDialog? = null
    var toolbar: Toolbar? = null
    var Button_submit: Button? = null
    var oldPwdLayout: RelativeLayout? = null
    var etOldPwd: EditText? = null
    var etNewPwd: EditText? = null
    var etConfirmPwd: EditText? = null
    var isFromForgot = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        // This check runs before Intializeview() on purpose, so that isFromForgot already holds
        // its final value when the old-password row's visibility is chosen.
        if (intent != null && intent.hasExtra("preScreen")) {
            if (intent.getStringExtra("preScreen") == "forgotPassword") {
                isFromForgot = true
            }
        }

        Intializeview()
        toolbar!!.setNavigationIcon(R.drawable.back_arrow)
        toolbar!!.title = resources.getString(R.string.text_Reset_pwd)
        toolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        toolbar!!.setNavigationOnClickListener { _: View? -> onBackPressed() }

        Button_submit!!.setOnClickListener { validate() }
    }

    // Validate The Password
    private fun validate() {
        // Checks don't stop at the first failure: every field that fails gets its own inline
        // error, and the request is sent only when none failed.
        var error = false
        // Coming from the forgot-password flow, the old password is neither required nor checked,
        // which matches its hidden row.
        if (!isFromForgot) {
            if (etOldPwd!!.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                // The typed old password is trimmed and hashed by CommonFuns.passwordHash, with
                // the stored "userPassword" value passed as the second argument. The check passes
                // only if the result equals that stored value.
                if (!(mGlobalValues!!.getString("userPassword") == CommonFuns.passwordHash(etOldPwd!!.text.toString().trim { it <= ' ' }, mGlobalValues!!.getString("userPassword")))) {
                    etOldPwd!!.error = resources.getString(R.string.pass_incorrect)
                    error = true
                }
            } else {
                etOldPwd!!.error = resources.getString(R.string.pass_current)
                error = true
            }
        }
        if (etNewPwd!!.text.toString().trim { it <= ' ' }.isEmpty()) {
            etNewPwd!!.error = resources.getString(R.string.pass_new)
            error = true
        }
        if (etConfirmPwd!!.text.toString().trim { it <= ' ' }.isNotEmpty()) {
            // Both values are trimmed before comparing, so "abc " and "abc" count as a match, and
            // the trimmed text is also what gets sent.
            if (!(etNewPwd!!.text.toString().trim { it <= ' ' } == etConfirmPwd!!.text.toString().trim { it <= ' ' })) {
                etConfirmPwd!!.error = resources.getString(R.string.pass_mismatch)
                error = true
            }
        } else {
            etConfirmPwd!!.error = resources.getString(R.string.pass_conform)
            error = true
        }
        if (!error) {
            UpdatePasswordToServer()
        }
    }

    private fun Intializeview() {
        mGlobalValues = GlobalValues(this)
        toolbar = findViewById(R.id.toolbar)
        Button_submit = findViewById(R.id.btn_submit)
        oldPwdLayout = findViewById(R.id.relative_old_pwd)
        etOldPwd = findViewById(R.id.old_pwd)
        etNewPwd = findViewById(R.id.new_pwd)
        etConfirmPwd = findViewById(R.id.confirm_pwd)
        // Each field gets its own mask instance, so every character typed shows as an asterisk.
        etOldPwd!!.transformationMethod = AsteriskPasswordTransformationMethod()
        etNewPwd!!.transformationMethod = AsteriskPasswordTransformationMethod()
        etConfirmPwd!!.transformationMethod = AsteriskPasswordTransformationMethod()

        if (isFromForgot) {
            oldPwdLayout!!.visibility = View.GONE
        } else {
            oldPwdLayout!!.visibility = View.VISIBLE
        }
    }

    fun UpdatePasswordToServer() {
        CommonFuns.showProgressDialog(this)
        // The header is WebServiceUrl.athuorization followed by the stored access_token. The body
        // comes from pwdDetails, read at this moment, so it holds the field values as they were
        // when validation passed.
        AndroidNetworking.post(WebServiceUrl.CHANGE_PASSWORD)
            .setTag("Personal Details")
            .addHeaders("Authorization", WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token"))
            .setPriority(Priority.HIGH)
            .addJSONObjectBody(pwdDetails)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String?) {
                    Log.d("TAGW", "Server Response:$response")
                    CommonFuns.stopProgressDialog(this@ResetPasswordActivity)
                    // Success is decided by the text "SUCCESS" appearing anywhere in the body. The
                    // one-argument hash of the new password then replaces "userPassword", so later
                    // old-password checks compare against it.
                    if (response!!.contains("SUCCESS")) {
                        mGlobalValues!!.put("userPassword", CommonFuns.passwordHash(etNewPwd!!.text.toString().trim { it <= ' ' }))
                        Toast.makeText(this@ResetPasswordActivity, "SUCCESS", Toast.LENGTH_SHORT).show()
                        val i = Intent(this@ResetPasswordActivity, HomeActivity::class.java)
                        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from
                        // HomeActivity can't return to this screen.
                        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(i)
                    } else {
                        Toast.makeText(
                            this@ResetPasswordActivity,
                            resources.getString(R.string.invalid_cre), Toast.LENGTH_SHORT
                        ).show()
                        // A response without "SUCCESS" shows the invalid-credentials message and
                        // leaves this screen.
                        onBackPressed()
                    }
                }

                // On a network or HTTP error the screen stays open with the typed values intact,
                // so the user can submit again.
                override fun onError(anError: ANError) {
                    CommonFuns.stopProgressDialog(this@ResetPasswordActivity)
                    Log.d("TAGW", "Error Response:" + anError.errorBody)
                    Toast.makeText(this@ResetPasswordActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Builds a new object on every read from the trimmed field texts. OldPassword comes from its
     * field even when that row is hidden.
     */
    val pwdDetails: JSONObject?
        get() {
            val pwdDetails = JSONObject()
            try {
                pwdDetails.put("OldPassword", etOldPwd!!.text.toString().trim { it <= ' ' })
                pwdDetails.put("NewPassword", etNewPwd!!.text.toString().trim { it <= ' ' })
                pwdDetails.put("ConfirmPassword", etConfirmPwd!!.text.toString().trim { it <= ' ' })
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return pwdDetails
        }

    // Shows every password character as an asterisk.
    inner class AsteriskPasswordTransformationMethod : PasswordTransformationMethod() {
        /**
         * Wrapping the source lets the view draw masked characters, while the typed text itself
         * stays unchanged.
         */
        override fun getTransformation(source: CharSequence, view: View): CharSequence {
            return PasswordCharSequence(source)
        }

        inner class PasswordCharSequence(private val mSource: CharSequence) : CharSequence {
            override val length: Int
                get() = mSource.length

            /**
             * The index is ignored, and length mirrors the source, so six typed characters always
             * render as "******".
             */
            override fun get(index: Int): Char {
                return '*'
            }

            override fun subSequence(start: Int, end: Int): CharSequence {
                return mSource.subSequence(start, end)
            }

            fun maskedCharAt(index: Int): Char {
                return '*'
            }
        }
    }

    fun startLocationDialog() {
        // Made non-cancelable, so the dialog goes away only through stopLocationDialog().
        locationDialog = ProgressDialog.show(
            this, resources.getString(R.string.app_name), "Location... Please wait." )
        if (locationDialog != null) {
            locationDialog!!.setCancelable(false)
        }
        if (locationDialog != null) {
            locationDialog!!.show()
        }
    }

    /**
     * The null check makes this a no-op when startLocationDialog() has never been called.
     */
    fun stopLocationDialog() {
        if (locationDialog != null) {
            locationDialog!!.dismiss()
        }
    }
}
