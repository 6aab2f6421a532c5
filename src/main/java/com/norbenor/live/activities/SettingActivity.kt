/*
 * Settings screen that lets the user switch the app language between Arabic and English and, for
 * verified users with a non-empty access token, reach password reset. onCreate binds the views,
 * checks the radio button that matches the stored "userLanguage" and wires the listeners. Choosing
 * a language stores it, sets a "changeLanguage" flag to "1", applies the locale to the base
 * context's resources and relaunches this screen in a cleared task. Back navigation reads that
 * flag to decide between opening HomeActivity and the default back behaviour. globalValues is the
 * key-value store that is read and written at every step.
 */
package com.norbenor.live.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import com.norbenor.live.R
import com.norbenor.live.utilities.GlobalValues
import java.util.Locale

class SettingActivity : AppCompatActivity() {

        /**
         * Holds "ar" or "en" once a language has been picked, and null before that.
         */
        var lang:  String? = null
        /**
         * Created in onCreate, so every later !! use assumes onCreate has already run.
         */
        var globalValues: GlobalValues? = null
        var mRadioGroup_notification: RadioGroup? = null
        private var buttonResetPassword: Button? = null
        var mRadioGroup_language: RadioGroup? = null
        var radioButton_arabic: RadioButton? = null
        var radioButton_english: RadioButton? = null
        var locale : Locale? = null
        private var config : Configuration? = null
        var toolbar : Toolbar? = null
        var reopen : Intent? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.setting_activity)
            toolbar = findViewById<Toolbar>(R.id.toolbar)
            globalValues = GlobalValues(this)
            buttonResetPassword = findViewById(R.id.btn_submit)
            mRadioGroup_language = findViewById(R.id.radio_Group_language)
            radioButton_arabic =  findViewById(R.id.radioButton_arabic)
            radioButton_english =  findViewById(R.id.radioButton_english)
            this.toolbar!!.setNavigationIcon(R.drawable.back_arrow)
            this.toolbar!!.title = resources.getString(R.string.setting)
            this.toolbar!!.setTitleTextColor(resources.getColor(R.color.white))

            // Any stored value other than "ar", including a missing one, selects English. This
            // runs before the listener is attached below, so the initial check does not trigger a
            // language switch and restart.
            if (globalValues!!.getString("userLanguage") == "ar") {
                radioButton_arabic!!.isChecked = true
            } else {
                radioButton_english!!.isChecked = true
            }

            buttonResetPassword!!.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(this@SettingActivity, ResetPasswordActivity::class.java)
                    startActivity(intent)
                }

            })

            toolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onBackPressed()
                }

            })

            // Each branch saves the language and sets "changeLanguage" to "1", which is what makes
            // onBackPressed route to HomeActivity. It then sets the default locale, updates the
            // configuration, swaps the on/off drawables and relaunches the screen.
            mRadioGroup_language!!.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                    when (checkedId) {
                        R.id.radioButton_arabic -> {
                            lang = "ar"
                            globalValues!!.put("userLanguage", lang)
                            globalValues!!.put("changeLanguage", "1")
                            locale = Locale(lang)
                            Locale.setDefault(locale)
                            config = Configuration()
                            config!!.locale = locale
                            radioButton_arabic!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_on, 0)
                            radioButton_english!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_off, 0)
                            // Only resources loaded after this call pick up the new locale, which
                            // is why the screen is finished and started again instead of being
                            // left as it is.
                            baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
                            // Restart this screen in a fresh task so the new locale is applied
                            finish()
                            reopen =Intent(this@SettingActivity, SettingActivity::class.java)
                            // CLEAR_TASK together with NEW_TASK removes every activity in the
                            // task, including the one beneath this screen. The relaunched settings
                            // screen ends up alone, so back navigation later has to start
                            // HomeActivity explicitly.
                            reopen!!.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(reopen)
                        }
                        R.id.radioButton_english ->{

                            // This mirrors the Arabic branch with "en". Both preference writes
                            // happen before the restart, so their order here makes no difference.
                            lang = "en"
                            locale = Locale(lang)
                            globalValues!!.put("changeLanguage", "1")
                            globalValues!!.put("userLanguage", lang)
                            Locale.setDefault(locale)
                            config = Configuration()
                            config!!.locale = locale
                            radioButton_arabic!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_off, 0);
                            radioButton_english!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.radio_on, 0);
                            baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
                            finish()
                            reopen =Intent(this@SettingActivity, SettingActivity::class.java)
                            reopen!!.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(reopen)
                    }
                    }
                }
            })


            // Password reset is only offered to verified users with an access token
            if(globalValues!!.has("userVerified")) {
                // The flag is stored as a string, and only the exact value "true" counts as
                // verified.
                val userVerified: Boolean = globalValues!!.getString("userVerified") == "true"
                if (userVerified) {
                    if(globalValues!!.has("access_token")) {
                        val accessToken = globalValues!!.getString("access_token")
                        // For example, userVerified "true" with access_token "" gives isEmpty
                        // true, so the button is hidden.
                        val isEmpty = accessToken!!.isEmpty()
                        if (!isEmpty) {
                            buttonResetPassword!!.visibility = View.VISIBLE
                        } else {
                            buttonResetPassword!!.visibility = View.GONE
                        }
                    }else{
                        buttonResetPassword!!.visibility = View.GONE
                    }
                } else {
                    buttonResetPassword!!.visibility = View.GONE
                }
            } else {
                buttonResetPassword!!.visibility = View.GONE
            }

        }
        override fun onBackPressed() {

            // The flag is "1" after any language switch. Because that switch cleared the task,
            // starting HomeActivity rebuilds the home screen in the new locale.
            if(globalValues!!.getString("changeLanguage")=="1"){
                val intent = Intent(this, HomeActivity::class.java)
                startActivity(intent)
                finish()
            }else {
                super.onBackPressed()
                // super.onBackPressed() has already begun finishing this screen. This check then
                // closes HomeActivity's start drawer if it is open, and otherwise calls finish()
                // directly.
                if (HomeActivity.drawer.isDrawerOpen(GravityCompat.START)) {
                    HomeActivity.drawer.closeDrawer(GravityCompat.START)
                } else {
                    this.finish()
                }
            }
        }
}
