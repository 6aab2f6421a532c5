/*
 * Shows the splash layout, then after a delay sends the user onward and closes itself. onCreate
 * starts a Timer whose task posts to a main-thread Handler, and that callback runs stopTimerTask.
 * stopTimerTask cancels the timer and opens HomeActivity when a userLanguage is stored, applying
 * it as the locale first, or LanguageSelectorActivity when none is. The timer field also acts as a
 * once-only flag: it is nulled on the first run, so later ticks do nothing.
 */
package com.norbenor.live.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.norbenor.live.R
import com.norbenor.live.utilities.GlobalValues
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class SplashActivity : AppCompatActivity() {
    private var timer : Timer? = null
    private var timerTask : TimerTask? = null
    private var handler : Handler? = null
    private var mGlobalValues: GlobalValues? = null
    private var isAvailableLanguage : Boolean = false
    private var lang : String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity) // layout for splash activity
        handler = Handler()
        mGlobalValues = GlobalValues(this)
        startTimer()
    }

    fun startTimer(){
        timer = Timer()
        initializeTimerTask()
        // The first run comes 3000 ms after scheduling, and the 1000 ms repeat only reaches code
        // guarded by the timer null checks.
        timer!!.schedule(timerTask,3000, 1000)
    }

    fun initializeTimerTask() {
        timerTask = object : TimerTask() {
            override fun run() {
                // Timer runs the task on its own thread, so the work is posted to the Handler that
                // onCreate created on the main thread.
                handler!!.post {
                    if (timer != null) {
                        stopTimerTask()
                    }
                }
            }
        }
    }


    fun stopTimerTask(){
        if (timer != null) {
            timer!!.cancel()
            timer = null
            // navigate to home page, or to language selection if no language is stored yet
            if (mGlobalValues!!.has("userLanguage")) {
                isAvailableLanguage = true
                lang = mGlobalValues!!.getString("userLanguage")
            }
            if (isAvailableLanguage) {
                mGlobalValues!!.put("userLanguage", lang)
                changeAppLang()
                startActivity(Intent(this, HomeActivity::class.java))
            } else {
                startActivity(Intent(this, LanguageSelectorActivity::class.java))
            }

            finish()
        }
    }

    fun changeAppLang() {
        val locale = Locale(lang!!)
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        baseContext.resources.updateConfiguration(
            config,
            baseContext.resources.displayMetrics
        )
    }
}
