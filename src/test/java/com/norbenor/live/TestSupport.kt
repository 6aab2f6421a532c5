/*
 * Helpers that the Robolectric tests share. Initializing the object starts StandInServer on port
 * 8088, or takes the instance already listening there, and that server serves the tests that
 * follow. call and token reach it over real HTTP through OkHttp on the test thread. signedInUser
 * chains registration, sign-in and number verification, then writes the credentials into
 * GlobalValues.
 */
package com.norbenor.live

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import com.norbenor.live.utilities.CommonFuns
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.WebServiceUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.StandInServer

// Shared steps of the tests: the server stand-in, waiting for the app's answers, users made on the server
object TestSupport {

    val server: StandInServer = StandInServer.start(8088)
    private val client = OkHttpClient()

    fun values(): GlobalValues = GlobalValues(RuntimeEnvironment.getApplication())

    // Runs the main looper until the condition holds: server answers arrive on it from OkHttp's threads
    fun waitFor(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) {
        // The condition is checked before the deadline, so a condition already true returns at
        // once; between rounds the 20 ms sleep gives background threads time to post their
        // results.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> {
        server.hashCode()
        val controller = if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)
        // setup() runs create, start, postCreate, resume and visible, so the activity comes back
        // resumed and on screen.
        return controller.setup()
    }

    // The activity that the given one started last, launched with its intent
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // Robolectric's nextStartedActivity removes the intent it returns, so each started
        // activity can be followed only once.
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started from $from")
        if (intent.component?.className != type.name) throw AssertionError("started ${intent.component} not $type")
        return launch(type, intent).get()
    }

    // Runs the block as with no network: the server stand-in stops listening, then listens again with its state
    fun offline(block: () -> Unit) {
        // finally brings the server back on its old port even when the block throws, so a failing
        // test does not leave later tests without a server.
        server.setOnline(false)
        try {
            block()
        } finally {
            server.setOnline(true)
        }
    }

    fun call(path: String, body: JSONObject?, token: String? = null): String {
        val request = Request.Builder().url(WebServiceUrl.SERVER + path)
        if (token != null) request.addHeader("Authorization", "Bearer $token")
        if (body != null) request.post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
        // The answer's text is returned whatever its HTTP status, so error replies reach the
        // caller as text, not as exceptions.
        client.newCall(request.build()).execute().use { return it.body()!!.string() }
    }

    fun register(userName: String, password: String, mobile: String = "971500000001"): JSONObject {
        val person = JSONObject().put("FirstName", "Amal").put("LastName", "Saeed").put("Mobile_1", mobile)
            .put("Gender", "F").put("NationalityID", 1).put("EmirateID", 1).put("AreaID", 1)
        return JSONObject(call("api/Account/Register", JSONObject().put("LoginName", userName).put("Password", password)
            .put("Email", "$userName@example.org").put("SecurityQuestionID", 1).put("SecurityAnswer", "blue")
            .put("PersonalInformation", person)))
    }

    fun token(userName: String, password: String): String {
        val form = "UserName=$userName&Password=$password&grant_type=password"
        val request = Request.Builder().url(WebServiceUrl.LOGIN)
            .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form)).build()
        client.newCall(request).execute().use { return JSONObject(it.body()!!.string()).getString("access_token") }
    }

    // A registered user whose number is verified, signed in as the app stores it
    fun signedInUser(userName: String, password: String = "Secret#1"): String {
        register(userName, password)
        val token = token(userName, password)
        call("api/Account/SendVerificationCode", JSONObject().put("Mobile", "971500000001"), token)
        call("api/Account/VerifyNumber", JSONObject().put("Mobile", "971500000001").put("Code", StandInServer.lastCode()), token)
        val values = values()
        values.put("userLanguage", "en")
        values.put("access_token", token)
        values.put("userName", userName)
        values.put("userPassword", CommonFuns.passwordHash(password))
        values.put("userVerified", "true")
        return token
    }

    fun AppCompatActivity.click(id: Int) {
        findViewById<android.view.View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
