/*
 * Shows the terms text fetched from the server. onCreate finds the views and makes both the
 * toolbar arrow and the buttonSignin button go back. It then sends a GET to the agreement endpoint
 * behind a progress dialog. The response fills the text view with Text_Arabic when the stored
 * userLanguage is "ar" and with Text_English otherwise; on a network error a toast appears and the
 * layout's text stays.
 */
package com.norbenor.live.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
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

class TermsandConditionActivity : AppCompatActivity() {
    var tvContent : TextView? = null
    var toolbar : Toolbar? = null
    var strTerms : String = ""
    var mGlobalValues : GlobalValues? = null
    private var Buttonsignup: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_termsandcondition)
        // Must run before the toolbar and button calls below, since those fields stay null until
        // the views are found.
        Intializeview()
        toolbar!!.setNavigationIcon(R.drawable.back_arrow)
        toolbar!!.title = resources.getString(R.string.terms_conditions)
        toolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        toolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        Buttonsignup!!.setOnClickListener { onBackPressed() }
        getTermsandConditionsFromServer()
    }
    private fun Intializeview(){
        mGlobalValues=GlobalValues(this)
        toolbar = findViewById(R.id.toolbar)
        Buttonsignup = findViewById(R.id.buttonSignin)
        tvContent = findViewById(R.id.text_loream)
    }

    fun getTermsandConditionsFromServer() {
        CommonFuns.showProgressDialog(this)
        AndroidNetworking.get(WebServiceUrl.GET_AGREEMENT)
            .setTag("TermsandConditions")
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.d("TAGW", "Server Response:$response")
                    // The dialog is stopped before parsing so it closes even when a JSONException
                    // is thrown.
                    CommonFuns.stopProgressDialog(this@TermsandConditionActivity)
                    try {
                        // Any stored value other than "ar" selects the English text.
                        if (mGlobalValues!!.getString("userLanguage") == "ar") {
                            if (response.has("Text_Arabic")) {
                                strTerms = response.getString("Text_Arabic")
                            }
                        } else {
                            if (response.has("Text_English")) {
                                strTerms =  response.getString("Text_English")
                            }
                        }
                        // This is set even when the chosen key is missing; strTerms then keeps its
                        // prior value, which is empty on the first load.
                        tvContent!!.text = strTerms
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(error: ANError) {
                    // The error path also stops the dialog, so it closes on both outcomes of the
                    // request.
                    CommonFuns.stopProgressDialog(this@TermsandConditionActivity)
                    Toast.makeText(this@TermsandConditionActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                }
            })
    }
}
