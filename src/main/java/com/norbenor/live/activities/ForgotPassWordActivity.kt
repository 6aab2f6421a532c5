/*
 * On start the screen loads the security questions and shows them in the spinner in the user's
 * language. Submit checks the user id, the answer and the chosen question, builds the request body
 * from the spinner position, and posts it. Success and error bodies both go to prepareResponse. A
 * body with access_token stores the token, its type and the user name in GlobalValues and replaces
 * this screen with ResetPasswordActivity. An error_description is shown as it is, and anything
 * else gives the generic server-error toast.
 */
package com.norbenor.live.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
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
import com.norbenor.live.utilities.CommonFuns
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.WebServiceUrl

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Signed-out user proves who they are (user id + security question + answer), then sets a new password
class ForgotPassWordActivity : AppCompatActivity() {

    private var mToolbar: Toolbar? = null

    var etUserId: EditText? = null
    var spnSecurityQues: Spinner? = null
    var etAnswer: EditText? = null
    var btnSubmit: Button? = null
    var mGlobalValues: GlobalValues? = null
    /**
     * These run in parallel with mQuesList: entry i there is the shown text of entry i here, so
     * one spinner position indexes both lists.
     */
    var mSecurityQuesList: ArrayList<SecurityQues>? = null
    var mQuesList: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        initViews()

        btnSubmit!!.setOnClickListener { validate() }
        getSecurityQuesFromServer()
    }

    fun getSecurityQuesFromServer() {
        CommonFuns.showProgressDialog(this)
        // Sent without an Authorization header, unlike requests that need a stored token.
        AndroidNetworking.get(WebServiceUrl.GET_SECURITY_QUES)
            .setTag("Security Ques")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String) {
                    Log.d("TAGW", "Server Response:$response")
                    CommonFuns.stopProgressDialog(this@ForgotPassWordActivity)
                    try {
                        // The language is read once per response. The chosen text becomes the
                        // spinner label, while the ID stays only in SecurityQues.
                        val isArabic = mGlobalValues!!.getString("userLanguage") == "ar"
                        val sec = JSONArray(response)
                        // Both lists are rebuilt from nothing, so a repeated load replaces the old
                        // entries instead of adding to them.
                        mSecurityQuesList = ArrayList()
                        mQuesList = ArrayList()
                        var i = 0
                        val l = sec.length()
                        while (i < l) {
                            val res = sec.getJSONObject(i++)
                            val sq = SecurityQues()
                            // A missing ID or name key throws JSONException. The adapter is then
                            // never set for this response, and the server-error toast is shown.
                            sq.id = res.getString("ID")
                            sq.quesArabic = res.getString("Name_Arabic")
                            sq.quesEnglish = res.getString("Name_English")
                            mQuesList!!.add((if (isArabic) sq.quesArabic else sq.quesEnglish)!!)
                            mSecurityQuesList!!.add(sq)
                        }
                        val dataAdapter = ArrayAdapter(
                            this@ForgotPassWordActivity,
                            android.R.layout.simple_spinner_item,
                            mQuesList!!
                        )
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        spnSecurityQues!!.adapter = dataAdapter
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(this@ForgotPassWordActivity, resources.getString(R.string.screens_server_error), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(anError: ANError) {
                    CommonFuns.stopProgressDialog(this@ForgotPassWordActivity)
                    Log.d("TAGW", "Error Response:" + anError.errorBody)
                    Toast.makeText(
                        this@ForgotPassWordActivity,
                        resources.getString(R.string.screens_server_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    /**
     * Checks every field before deciding, so all errors show at once. The question check also
     * covers a failed or empty question load, where the list is null or the spinner reports
     * position -1.
     */
    private fun validate() {
        var hasError = false
        // trim { it <= ' ' } strips spaces and control characters, so input of only blanks counts
        // as empty.
        if (etUserId!!.text.toString().trim { it <= ' ' }.isEmpty()) {
            etUserId!!.error = resources.getString(R.string.forgot_user_id_empty)
            hasError = true
        }
        if (etAnswer!!.text.toString().trim { it <= ' ' }.isEmpty()) {
            etAnswer!!.error = resources.getString(R.string.forgot_answer_empty)
            hasError = true
        }
        val position = spnSecurityQues!!.selectedItemPosition
        if (mSecurityQuesList == null || position < 0 || position >= mSecurityQuesList!!.size) {
            Toast.makeText(this, resources.getString(R.string.forgot_question_empty), Toast.LENGTH_SHORT).show()
            hasError = true
        }
        if (!hasError) {
            forgotPasswordToServer()
        }
    }

    /**
     * Rebuilt from the current inputs each time it is read. It depends on validate having
     * confirmed that the spinner position is within mSecurityQuesList.
     */
    val forgotDetails: JSONObject
        get() {
            val jsonObject = JSONObject()
            try {
                val quesId = mSecurityQuesList!![spnSecurityQues!!.selectedItemPosition].id
                jsonObject.put("UserName", etUserId!!.text.toString().trim { it <= ' ' })
                // The question ID is sent as a number when it parses, so "3" becomes 3; otherwise
                // the original string is sent.
                jsonObject.put("SecurityQuestion", quesId?.toIntOrNull() ?: quesId)
                jsonObject.put("Answer", etAnswer!!.text.toString().trim { it <= ' ' })
                // IsArabic 0 for English and 1 for Arabic
                jsonObject.put("IsArabic", if (mGlobalValues!!.getString("userLanguage") == "ar") "1" else "0")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return jsonObject
        }

    /**
     * onError also goes through prepareResponse, so an error body that carries access_token or
     * error_description is handled like a success body.
     */
    fun forgotPasswordToServer() {
        CommonFuns.showProgressDialog(this)
        AndroidNetworking
            .post(WebServiceUrl.FORGOT_PASSWORD)
            .addJSONObjectBody(forgotDetails)
            .setTag("Forgot Password")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    CommonFuns.stopProgressDialog(this@ForgotPassWordActivity)
                    prepareResponse(response.toString())
                }

                override fun onError(anError: ANError) {
                    CommonFuns.stopProgressDialog(this@ForgotPassWordActivity)
                    prepareResponse(anError.errorBody)
                }
            })
    }

    fun prepareResponse(response: String?) {
        Log.d("TAG", "Forgot Password Response received")
        try {
            // A null body becomes an empty string. Parsing it fails and falls through to the
            // generic toast below.
            val jsonObject = JSONObject(response ?: "")
            if (jsonObject.has("access_token")) {
                mGlobalValues!!.put("access_token", jsonObject.getString("access_token"))
                mGlobalValues!!.put("token_type", jsonObject.getString("token_type"))
                mGlobalValues!!.put("userName", jsonObject.getString("userName"))
                // preScreen tells ResetPasswordActivity which screen opened it. finish removes
                // this screen, so Back does not return to it.
                val intent = Intent(this, ResetPasswordActivity::class.java)
                intent.putExtra("preScreen", "forgotPassword")
                startActivity(intent)
                finish()
                return
            } else if (jsonObject.has("error_description")) {
                Toast.makeText(this, jsonObject.getString("error_description"), Toast.LENGTH_SHORT).show()
                return
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Toast.makeText(this, resources.getString(R.string.screens_server_error), Toast.LENGTH_SHORT).show()
    }

    /**
     * Must run before getSecurityQuesFromServer, because its response reads mGlobalValues.
     */
    private fun initViews() {
        mGlobalValues = GlobalValues(this)
        mToolbar = findViewById(R.id.toolbar)
        etUserId = findViewById(R.id.forgot_user_id)
        spnSecurityQues = findViewById(R.id.forgot_sec_question)
        etAnswer = findViewById(R.id.forgot_answer)
        btnSubmit = findViewById(R.id.forgot_btn_submit)

        mToolbar!!.setNavigationIcon(R.drawable.back_arrow)
        mToolbar!!.title = resources.getString(R.string.forgot_title)
        mToolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        mToolbar!!.setNavigationOnClickListener { _: View? -> onBackPressed() }
    }
}
