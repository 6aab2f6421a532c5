/*
 * Shows a registration screen whose toolbar back arrow returns to the previous screen and whose
 * user option opens SignUpUserActivity for a result. When that sign-up reports success, this
 * screen passes success on to its own caller and closes.
 */
package com.norbenor.live.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.norbenor.live.R

class RegistrationType : AppCompatActivity() {
    var toolbar: Toolbar? = null
    var Text_user_reg: TextView? = null
    var Text_company_reg: TextView? = null
    /**
     * Request code sent with the sign-up launch and checked again in onActivityResult, so both
     * places must use this same value.
     */
    var reqForRegister: Int = 151
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_type)

        // Must run before the toolbar setup below, because the !! calls throw if the views are
        // still null.
        initializeView()

        toolbar!!.setNavigationIcon(R.drawable.back_arrow)
        toolbar!!.title = resources.getString(R.string.Registration)
        toolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        toolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        Text_user_reg!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@RegistrationType, SignUpUserActivity::class.java)
                // Sets profileType to "new" for SignUpUserActivity.
                intent.putExtra("profileType", "new")
                startActivityForResult(intent, reqForRegister)
            }
        })

    }

    private fun initializeView() {
        toolbar = findViewById(R.id.toolbar)
        Text_user_reg = findViewById(R.id.text_user_reg)
        Text_company_reg = findViewById(R.id.text_company_reg)
    }

    /**
     * Only RESULT_OK for request 151 closes this screen, returning RESULT_OK with an empty Intent;
     * cancelled or other results keep it open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == reqForRegister) {
                setResult(RESULT_OK, Intent())
                finish()
            }
        }
    }
}
