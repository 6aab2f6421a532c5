/*
 * Lets the user choose Arabic or English, records the choice in GlobalValues as "userLanguage"
 * together with a "changeLanguage" flag of "1", then applies it as the locale and opens
 * HomeActivity.
 */
package com.norbenor.live.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.norbenor.live.R
import com.norbenor.live.utilities.GlobalValues
import java.util.Locale

class LanguageSelectorActivity : AppCompatActivity() {
    private lateinit var lang: String
    private var locale: Locale? = null
    private var config: Configuration? = null
    private var reopen: Intent? = null
    private var globalValues: GlobalValues? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_selector)
        globalValues = GlobalValues(this)

        val buttonArabic = findViewById<Button>(R.id.button_arabic)
        val buttonEnglish = findViewById<Button>(R.id.button_english)

        buttonArabic.setOnClickListener { onLangChosen("ar") }
        buttonEnglish.setOnClickListener { onLangChosen("en") }
    }

    /**
     * Stores and applies the chosen locale, then opens the home screen
     * @param chosenLang - shortcut for the language to be set from the button clicked
     */
    private fun onLangChosen(chosenLang: String) {
        Log.d("TAGx", "is Open")
        lang = chosenLang
        locale = Locale(lang)
        globalValues!!.put("changeLanguage", "1")
        globalValues!!.put("userLanguage", lang)
        // setDefault changes the process-wide default Locale, while updateConfiguration rewrites
        // the configuration of the base context's resources with the new locale.
        Locale.setDefault(locale)
        config = Configuration()
        config!!.locale = locale
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        reopen = Intent(this, HomeActivity::class.java)
        startActivity(reopen)
        // Finishing removes this screen, so pressing back from HomeActivity does not return to the
        // language choice.
        finish()
    }
}
