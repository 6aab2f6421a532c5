/*
 * Robolectric tests of the account screens, run against the test server. They cover signing in
 * from the home screen and the drawer, the sign-in field checks and server refusals, number
 * verification, signing out, the language choice and password reset in settings, and the
 * forgotten-password path. Each test seeds the stored values through TestSupport, opens screens
 * with launch or next, and polls with waitFor until the background request shows its effect, such
 * as a finishing activity, a toast or a stored key. english runs before every test, and a test
 * that clears the values calls it again.
 */
package com.norbenor.live

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norbenor.live.TestSupport.click
import com.norbenor.live.TestSupport.launch
import com.norbenor.live.TestSupport.next
import com.norbenor.live.TestSupport.values
import com.norbenor.live.TestSupport.waitFor
import com.norbenor.live.activities.ForgotPassWordActivity
import com.norbenor.live.activities.HomeActivity
import com.norbenor.live.activities.ResetPasswordActivity
import com.norbenor.live.activities.SettingActivity
import com.norbenor.live.activities.SignInActivity
import com.norbenor.live.activities.VerifyNumberActivity
import com.norbenor.live.fragment.HomeFragment
import com.norbenor.live.utilities.CommonFuns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun english() {
        values().put("userLanguage", "en")
        // a device has an ANDROID_ID (Robolectric has none); sign-in authorizes the device with it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-acc")
    }

    /**
     * Answers the home screen's sign-in intent with OK, as SignInActivity would, then idles the
     * main looper so the home screen's result handling has run before the asserts.
     */
    private fun signedIn(home: Activity, opened: Intent) {
        shadowOf(home).receiveResult(opened, Activity.RESULT_OK, Intent())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun home(): Pair<HomeActivity, HomeFragment> {
        val home = launch(HomeActivity::class.java).get()
        // Takes the last HomeFragment the activity holds; the tests read its sign-in button and
        // user name.
        return home to home.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().last()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Opens SignInActivity from the given screen, fills both fields and taps login. The request
     * runs in the background, so callers wait for its effect.
     */
    private fun signIn(from: Activity, user: String, password: String): SignInActivity {
        val signIn = next(from, SignInActivity::class.java)
        signIn.type(R.id.editText_user_name, user)
        signIn.type(R.id.editText_user_pwd, password)
        signIn.click(R.id.btn_login)
        return signIn
    }

    /**
     * Asks the server directly for the account behind token, to check what sign-in or verification
     * changed on the server side.
     */
    private fun userDetails(token: String) = JSONObject(TestSupport.call("api/Account/UserDetails", null, token))

    /**
     * Confirms the latest dialog, which in these tests is the sign-out question.
     */
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun signInFromHomeShowsUserAndLogout() {
        TestSupport.signedInUser("acc_in")
        // Clearing the stored values leaves the home screen with no stored sign-in, while the
        // account acc_in with password Secret#1 stays on the server.
        values().clear()
        english()
        // location allowed, so the home screen asks nothing (an unanswered request would take this result)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (home, fragment) = home()
        fragment.Button_Sign_in.performClick()
        // peek leaves the intent queued so next() in signIn can take it; opened is kept so the
        // result can be returned to the home screen later.
        val opened = shadowOf(home).peekNextStartedActivity()
        val signIn = signIn(home, "acc_in", "Secret#1")
        waitFor("sign-in") { signIn.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).resultCode)
        val token = values().getString("access_token")
        // The access token must appear in no log message, and the device id that sign-in sent must
        // be listed in the account's Devices.
        assertFalse(ShadowLog.getLogs().any { it.msg.contains(token) })
        assertTrue(userDetails(token).getJSONArray("Devices").toString().contains(CommonFuns.GetDeviceId(home)))
        assertEquals("971500000001", values().getString("userMobile"))
        // only a hash of the password is kept
        assertEquals(values().getString("userPassword"), CommonFuns.passwordHash("Secret#1", values().getString("userPassword")))

        // The result is delivered only now, so the name and the logout label show only after the
        // home screen has handled it.
        signedIn(home, opened)
        assertEquals("acc_in", fragment.tvUsername!!.text.toString())
        assertEquals(home.getString(R.string.logout), fragment.Button_Sign_in.text.toString())
    }

    @Test
    fun signInFlagsEmptyFieldsAndShowsServerError() {
        TestSupport.register("acc_bad", "Secret#1")
        val signIn = launch(SignInActivity::class.java).get()
        // Empty fields are flagged in place, and no progress dialog is shown.
        signIn.click(R.id.btn_login)
        assertEquals(signIn.getString(R.string.erUsername), signIn.etUsername!!.error)
        assertEquals(signIn.getString(R.string.erPassword), signIn.etPassword!!.error)
        assertFalse(CommonFuns.isShowDialog())
        signIn.type(R.id.editText_user_name, "acc_bad")
        signIn.type(R.id.editText_user_pwd, "wrong")
        signIn.click(R.id.btn_login)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        // The server's own refusal text is shown as the toast, and no token is stored.
        assertEquals("The user name or password is incorrect.", ShadowToast.getTextOfLatestToast())
        assertFalse(values().has("access_token"))
    }

    @Test
    fun unverifiedUserVerifiesNumberAfterSignIn() {
        TestSupport.register("acc_ver", "Secret#1", mobile = "971500000077")
        val (home, _) = home()
        home.tvLoginLayout.performClick()
        val signIn = signIn(home, "acc_ver", "Secret#1")
        // Sign-in stores userVerified from the user details; for this account it is "false", and
        // the next screen is VerifyNumberActivity.
        waitFor("user details") { values().has("userVerified") }
        assertEquals("false", values().getString("userVerified"))
        val verify = next(signIn, VerifyNumberActivity::class.java)
        // The toast follows the code request, and the screen shows the account's mobile number.
        waitFor("the code") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("971500000077", verify.text(R.id.verify_mobile))

        // A wrong code gets a refusal toast and the screen stays open.
        verify.type(R.id.verify_code, "0000")
        verify.click(R.id.verify_btn_verify)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "The code is not correct" }
        assertFalse(verify.isFinishing)

        // StandInServer.lastCode gives the code the server last issued. Entering it finishes the
        // screen with OK and marks the user verified both in the stored values and on the server.
        verify.type(R.id.verify_code, StandInServer.lastCode())
        verify.click(R.id.verify_btn_verify)
        waitFor("verification") { verify.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
        assertEquals("true", values().getString("userVerified"))
        assertTrue(userDetails(values().getString("access_token")).getBoolean("IsVerified"))
    }

    @Test
    fun signOutFromHomeAndFromDrawerKeepsLanguage() {
        TestSupport.signedInUser("acc_out")
        val (home, fragment) = home()
        // When signed in, the home button acts as logout and asks for confirmation first.
        fragment.Button_Sign_in.performClick()
        confirmDialog()
        // Sign-out removes the token but keeps the language; the button and the greeting return to
        // their guest texts.
        waitFor("sign-out") { !values().has("access_token") }
        assertEquals("en", values().getString("userLanguage"))
        assertEquals(home.getString(R.string.SIGNIN), fragment.Button_Sign_in.text.toString())
        assertEquals(home.getString(R.string.hello), fragment.tvUsername!!.text.toString())

        // A second user comes in through the drawer's login entry, and signedIn returns the result
        // to the home activity.
        val token = TestSupport.signedInUser("acc_out2")
        home.tvLoginLayout.performClick()
        signedIn(home, shadowOf(home).nextStartedActivity)
        assertEquals("acc_out2", home.tvProfile.text.toString())
        assertEquals(home.getString(R.string.logout), home.tvLogin.text.toString())
        home.tvLoginLayout.performClick()
        confirmDialog()
        waitFor("drawer sign-out") { !values().has("access_token") }
        assertEquals("en", values().getString("userLanguage"))
        assertEquals(home.getString(R.string.guest_name), home.tvProfile.text.toString())
        assertEquals(home.getString(R.string.login), home.tvLogin.text.toString())
        // After sign-out the old token is refused, and the server's reply contains "denied".
        assertTrue(TestSupport.call("api/Account/UserDetails", null, token).contains("denied"))
    }

    @Test
    fun settingsSwitchLanguageAndShowResetOnlyWhenSignedIn() {
        val (home, _) = home()
        home.tvSetting.performClick()
        var settings = next(home, SettingActivity::class.java)
        // As a guest, the reset-password button is hidden.
        assertEquals(View.GONE, settings.findViewById<Button>(R.id.btn_submit).visibility)
        settings.finish()

        TestSupport.signedInUser("acc_set")
        settings = launch(SettingActivity::class.java).get()
        assertEquals(View.VISIBLE, settings.findViewById<Button>(R.id.btn_submit).visibility)
        // Choosing Arabic stores "ar" and finishes the screen. The restarted screen has Arabic
        // checked and runs in an Arabic locale.
        settings.click(R.id.radioButton_arabic)
        assertEquals("ar", values().getString("userLanguage"))
        assertTrue(settings.isFinishing)
        settings = next(settings, SettingActivity::class.java)
        assertTrue(settings.radioButton_arabic!!.isChecked)
        assertEquals("ar", settings.resources.configuration.locales[0].language)
        settings.click(R.id.radioButton_english)
        settings = next(settings, SettingActivity::class.java)
        assertEquals("en", values().getString("userLanguage"))
        // Back from settings starts HomeActivity.
        settings.onBackPressed()
        assertEquals(HomeActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun resetPasswordFromSettingsChangesSignInPassword() {
        TestSupport.signedInUser("acc_reset")
        val settings = launch(SettingActivity::class.java).get()
        settings.click(R.id.btn_submit)
        val reset = next(settings, ResetPasswordActivity::class.java)
        // A wrong old password and a differing confirmation are both flagged in one tap, with no
        // progress dialog.
        reset.type(R.id.old_pwd, "nope")
        reset.type(R.id.new_pwd, "New#2")
        reset.type(R.id.confirm_pwd, "New#3")
        reset.click(R.id.btn_submit)
        assertEquals(reset.getString(R.string.pass_incorrect), reset.etOldPwd!!.error)
        assertEquals(reset.getString(R.string.pass_mismatch), reset.etConfirmPwd!!.error)
        assertFalse(CommonFuns.isShowDialog())

        // With the right old password and a matching confirmation, the change goes through and
        // HomeActivity opens. The stored hash then matches New#2, and the server issues a token
        // for it.
        reset.type(R.id.old_pwd, "Secret#1")
        reset.type(R.id.confirm_pwd, "New#2")
        reset.click(R.id.btn_submit)
        waitFor("the change") { shadowOf(reset).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(reset).nextStartedActivity.component!!.className)
        assertEquals(values().getString("userPassword"), CommonFuns.passwordHash("New#2", values().getString("userPassword")))
        assertTrue(TestSupport.token("acc_reset", "New#2").isNotEmpty())
    }

    @Test
    fun forgottenPasswordProvesIdentityThenSetsNewPassword() {
        TestSupport.register("acc_forgot", "Secret#1")
        val signIn = launch(SignInActivity::class.java).get()
        signIn.click(R.id.text_label_Forgot_pwd)
        val forgot = next(signIn, ForgotPassWordActivity::class.java)
        // The security questions load from the server into the spinner before the form is filled.
        waitFor("the questions") { forgot.findViewById<Spinner>(R.id.forgot_sec_question).adapter != null }
        forgot.type(R.id.forgot_user_id, "acc_forgot")
        // "red" is the wrong answer for this account, so the server's refusal is shown; "blue",
        // sent next, is accepted.
        forgot.type(R.id.forgot_answer, "red")
        forgot.click(R.id.forgot_btn_submit)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The user name, security question or answer is incorrect.", ShadowToast.getTextOfLatestToast())

        forgot.type(R.id.forgot_answer, "blue")
        forgot.click(R.id.forgot_btn_submit)
        waitFor("the proof") { forgot.isFinishing }
        // Proving identity stores a token, which must not be logged.
        assertFalse(ShadowLog.getLogs().any { it.msg.contains(values().getString("access_token")) })
        val reset = next(forgot, ResetPasswordActivity::class.java)
        // When reset is reached this way, the old-password row is hidden, so only the new password
        // and its confirmation are filled.
        assertEquals(View.GONE, reset.findViewById<View>(R.id.relative_old_pwd).visibility)
        reset.type(R.id.new_pwd, "Fresh#9")
        reset.type(R.id.confirm_pwd, "Fresh#9")
        reset.click(R.id.btn_submit)
        waitFor("the change") { shadowOf(reset).peekNextStartedActivity() != null }
        assertTrue(TestSupport.token("acc_forgot", "Fresh#9").isNotEmpty())
    }
}
