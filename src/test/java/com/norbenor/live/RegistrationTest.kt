/*
 * Robolectric tests for sign-up and the account screens. They cover the new-user path from home
 * through RegistrationType, the personal-details form, cropping, the credentials screen, the terms
 * and number verification, plus the address screen and editing an existing account. Activities are
 * chained by hand: open finds and launches the intent a parent started, and back returns a
 * finished child's result to its parent, so steps must run in the order the app starts them.
 * Outcomes are checked through toasts, field errors and the PersonalDetails API on StandInServer,
 * while TestSupport.offline covers failed loads and saves. setUp gives every test a device id,
 * English and the file and camera permissions.
 */
package com.norbenor.live

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.norbenor.live.TestSupport.click
import com.norbenor.live.TestSupport.launch
import com.norbenor.live.TestSupport.values
import com.norbenor.live.TestSupport.waitFor
import com.norbenor.live.activities.HomeActivity
import com.norbenor.live.activities.RegistrationType
import com.norbenor.live.activities.SignUpUserActivity
import com.norbenor.live.activities.SignUpuserContinueActivity
import com.norbenor.live.activities.SignUpuserEndActivity
import com.norbenor.live.activities.TermsandConditionActivity
import com.norbenor.live.activities.VerifyNumberActivity
import com.norbenor.live.fragment.HomeFragment
import com.norbenor.live.pojos.User
import com.norbenor.live.utilities.CropActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    // Spinners select as on a device (on layout, with the selected view), not at once with no view
    @Before
    fun setUp() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // English is stored under userLanguage, so the screens show the English texts that some
        // assertions compare literally.
        values().put("userLanguage", "en")
        // a device has an ANDROID_ID (Robolectric has none); signing the new user in authorizes the device with it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-reg")
        // These permissions are granted up front so screens that need them do not stop for a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        // The system property is process-wide, so it is cleared to keep it from reaching tests
        // outside this class.
        System.clearProperty("robolectric.useRealSpinnerSelection")
    }

    // The activity that `from` started, launched with its intent
    private fun <T : Activity> open(from: Activity, type: Class<T>): Pair<T, Intent> {
        // Skips started intents of other types. Those intents are consumed and cannot be read
        // again; if no match is found, an AssertionError names both activities. The intent is
        // returned so that back can answer it.
        var intent = shadowOf(from).nextStartedActivity
        while (intent != null && intent.component?.className != type.name) intent = shadowOf(from).nextStartedActivity
        return launch(type, intent ?: throw AssertionError("$type not started from $from")).get() to intent
    }

    // Hands the finished child's result back to the activity that started it with `intent`
    private fun back(parent: Activity, intent: Intent, child: Activity) {
        // The child must have called finish. Its resultCode and resultIntent are whatever it set
        // before finishing.
        assertTrue("$child finished", child.isFinishing)
        shadowOf(parent).receiveResult(intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        // receiveResult calls the parent's onActivityResult; idling the main looper runs any work
        // that call posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Writes a real 60x40 JPEG into the cache directory and returns its file Uri, to be handed
     * back as the gallery pick.
     */
    private fun jpeg(): Uri {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "picked.jpg")
        ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", file)
        return Uri.fromFile(file)
    }

    /**
     * Signs in with the user's password through TestSupport.token and reads the profile the server
     * has saved.
     */
    private fun personal(user: String, password: String) =
        JSONObject(TestSupport.call("api/Account/PersonalDetails", null, TestSupport.token(user, password)))

    /**
     * Opens the credentials screen directly, in "new" mode, with an empty User.
     */
    private fun endScreen() = launch(SignUpuserEndActivity::class.java, Intent().putExtra("profileType", "new").putExtra("userInfo", User())).get()

    private fun continueScreen(profileType: String, user: User = User()) =
        launch(SignUpuserContinueActivity::class.java, Intent().putExtra("profileType", profileType).putExtra("userInfo", user)).get()

    /**
     * Compares only the latest toast, so an earlier toast with the same text does not count.
     */
    private fun latestToastIs(activity: Activity, id: Int) = ShadowToast.getTextOfLatestToast() == activity.getString(id)

    // On the end screen: the user id checked as free, passwords, answer and terms as given
    private fun fillEnd(end: SignUpuserEndActivity, user: String, confirm: String = "Secret#1", answer: String = "blue") {
        end.type(R.id.reg_userid, user)
        end.click(R.id.reg_btn_check_availability)
        waitFor("the availability") { latestToastIs(end, R.string.user_available_success) }
        end.type(R.id.reg_password, "Secret#1")
        end.type(R.id.reg_confirm_password, confirm)
        end.type(R.id.reg_sec_answer, answer)
        end.findViewById<CheckBox>(R.id.reg_i_agree).isChecked = true
    }

    @Test
    fun newUserRegistersFromHomeWithPhotoAndTerms() {
        val user = "reg_amal"
        val home = launch(HomeActivity::class.java).get()
        val fragment = home.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
        // Home requests location when it opens; denying it lets the flow go on.
        val location = shadowOf(home).lastRequestedPermission   // the user declines the location dialog
        home.onRequestPermissionsResult(location.requestCode, location.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        fragment.Button_sign_up.performClick()
        val (type, typeIntent) = open(home, RegistrationType::class.java)
        type.click(R.id.text_user_reg)
        val (form, formIntent) = open(type, SignUpUserActivity::class.java)
        val nationality = form.findViewById<Spinner>(R.id.spinner_nationality)
        waitFor("nationalities") { nationality.adapter != null }
        // Position 2 is selected here and is later read back from the server as NationalityID "2".
        assertEquals("Saudi Arabia", nationality.adapter.getItem(2))
        nationality.setSelection(2)
        form.type(R.id.edit_first_name, "Amal")
        form.type(R.id.edit_last_name, "Saeed")
        form.click(R.id.radioButton_female)
        form.type(R.id.edit_mobile_number, "971501234567")
        form.type(R.id.edit_email, "amal@example.org")

        form.click(R.id.button_browse)
        // Chooses the gallery option in the browse dialog; the test then answers the pick with the
        // JPEG Uri.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.relative_gallery).performClick()
        // Reusing the started-for-result intent lets the result carry the request code the form
        // expects.
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(jpeg()))
        // The picked image makes the form start CropActivity; saving there finishes it, and its
        // result is passed back to the form.
        val (crop, cropIntent) = open(form, CropActivity::class.java)
        crop.click(R.id.crop_btn_save)
        back(form, cropIntent, crop)
        // The cropped image's path is kept under upload_image, and the saved Photo must be the
        // Base64 of that file.
        val photo = File(values().getString("upload_image"))
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.image_original).visibility)

        form.click(R.id.btn_next)
        val (end, endIntent) = open(form, SignUpuserEndActivity::class.java)
        val question = end.findViewById<Spinner>(R.id.reg_sec_question)
        waitFor("security questions") { question.adapter != null }
        end.type(R.id.reg_userid, user)
        end.click(R.id.reg_btn_check_availability)
        // Same steps as fillEnd, written inline because a security question must also be chosen.
        waitFor("the availability") { ShadowToast.getTextOfLatestToast() == end.getString(R.string.user_available_success) }
        end.type(R.id.reg_password, "Secret#1")
        end.type(R.id.reg_confirm_password, "Secret#1")
        question.setSelection(1)
        end.type(R.id.reg_sec_answer, "blue")
        // The terms link opens TermsandConditionActivity; buttonSignin closes it, and the agree
        // box is ticked afterwards.
        end.click(R.id.reg_i_agree_link)
        val (terms, _) = open(end, TermsandConditionActivity::class.java)
        waitFor("the terms") { terms.text(R.id.text_loream).startsWith("Terms and Conditions") }
        terms.click(R.id.buttonSignin)
        end.findViewById<CheckBox>(R.id.reg_i_agree).isChecked = true
        end.click(R.id.reg_btn_submit)
        // A successful registration finishes the credentials screen; results are then passed back
        // through form, type and home, in that order.
        waitFor("the registration") { end.isFinishing }
        back(form, endIntent, end)
        back(type, formIntent, form)
        back(home, typeIntent, type)

        val saved = personal(user, "Secret#1")
        assertEquals(listOf("Amal", "F", "2"), listOf("FirstName", "Gender", "NationalityID").map { saved.getString(it) })
        // Newlines are stripped from the server's copy and NO_WRAP is used here, so line wrapping
        // does not affect the comparison.
        assertEquals(Base64.encodeToString(photo.readBytes(), Base64.NO_WRAP), saved.getString("Photo").replace("\n", ""))

        // not verified yet: the home screen asks for the number's code
        waitFor("the sign-in") { values().has("access_token") }
        val (verify, verifyIntent) = open(home, VerifyNumberActivity::class.java)
        // StandInServer.lastCode returns the code sent for the number, and the toast names the
        // mobile number it was sent to.
        waitFor("the code") { StandInServer.lastCode() != null && ShadowToast.getTextOfLatestToast()?.contains("971501234567") == true }
        verify.type(R.id.verify_code, StandInServer.lastCode())
        verify.click(R.id.verify_btn_verify)
        waitFor("the verification") { verify.isFinishing }
        back(home, verifyIntent, verify)
        // The verified flag is stored as the string "true".
        assertEquals("true", values().getString("userVerified"))
        // The header shows the user id, and the sign-in button has turned into logout.
        assertEquals(user, fragment.tvUsername!!.text.toString())   // signed in
        assertEquals(home.getString(R.string.logout), fragment.Button_Sign_in.text.toString())
    }

    @Test
    fun badMobileNumberStopsTheForm() {
        // The form is launched directly in "new" mode.
        val form = launch(SignUpUserActivity::class.java, Intent().putExtra("profileType", "new")).get()
        listOf(R.id.edit_first_name to "Omar", R.id.edit_last_name to "Ali", R.id.edit_email to "omar@example.org",
            R.id.edit_mobile_number to "12345678").forEach { form.type(it.first, it.second) }
        form.click(R.id.btn_next)
        // This eight-digit number is refused with an error on the field, and nothing is started.
        assertEquals(form.getString(R.string.valid_mobile_number), form.findViewById<EditText>(R.id.edit_mobile_number).error)
        assertNull(shadowOf(form).nextStartedActivity)
    }

    @Test
    fun formWithoutNationalitiesTellsTheUserAndStays() {
        lateinit var form: SignUpUserActivity
        // Launched offline, so the nationalities fail to load and the connection toast appears.
        TestSupport.offline {
            form = launch(SignUpUserActivity::class.java, Intent().putExtra("profileType", "new")).get()
            waitFor("the failure") { latestToastIs(form, R.string.connection_issue) }
        }
        listOf(R.id.edit_first_name to "Omar", R.id.edit_last_name to "Ali", R.id.edit_email to "omar@example.org",
            R.id.edit_mobile_number to "971501234567").forEach { form.type(it.first, it.second) }
        // Resetting the toasts makes the next assertion see only a toast raised by the Next click.
        ShadowToast.reset()
        form.click(R.id.btn_next)
        // With no nationalities loaded, Next repeats the connection toast and stays on the form.
        assertTrue(latestToastIs(form, R.string.connection_issue))
        assertNull(shadowOf(form).nextStartedActivity)
    }

    @Test
    fun takenUserIdAndTermsNotAgreedStopRegistration() {
        // The id is registered first so that the availability check fails and submit is refused
        // with user_available.
        TestSupport.register("reg_taken", "Secret#1")
        val end = launch(SignUpuserEndActivity::class.java, Intent().putExtra("profileType", "new").putExtra("userInfo", User())).get()
        end.findViewById<CheckBox>(R.id.reg_i_agree).isChecked = true
        end.type(R.id.reg_userid, "reg_taken")
        end.click(R.id.reg_btn_check_availability)
        waitFor("the availability") { ShadowToast.getTextOfLatestToast() == end.getString(R.string.user_available_fail) }
        end.click(R.id.reg_btn_submit)
        assertEquals(end.getString(R.string.user_available), ShadowToast.getTextOfLatestToast())

        end.type(R.id.reg_userid, "reg_free")
        end.click(R.id.reg_btn_check_availability)
        waitFor("the availability") { ShadowToast.getTextOfLatestToast() == end.getString(R.string.user_available_success) }
        // Once the id is free, unticking the agree box alone is enough to block submit with the
        // agree_option toast.
        end.findViewById<CheckBox>(R.id.reg_i_agree).isChecked = false
        end.click(R.id.reg_btn_submit)
        assertEquals(end.getString(R.string.agree_option), ShadowToast.getTextOfLatestToast())
        assertTrue(!end.isFinishing)
    }

    @Test
    fun mismatchedPasswordAndEmptyAnswerStopRegistration() {
        val end = endScreen()
        waitFor("security questions") { end.findViewById<Spinner>(R.id.reg_sec_question).adapter != null }
        // One submit sets both errors: the confirmation does not match, and the answer is empty.
        fillEnd(end, "reg_mismatch", confirm = "Secret#2", answer = "")
        end.click(R.id.reg_btn_submit)
        assertEquals(end.getString(R.string.pass_mismatch), end.findViewById<EditText>(R.id.reg_confirm_password).error)
        assertEquals(end.getString(R.string.security_ans), end.findViewById<EditText>(R.id.reg_sec_answer).error)
        assertTrue(!end.isFinishing)
    }

    @Test
    fun securityQuestionsThatFailToLoadAreReported() {
        lateinit var end: SignUpuserEndActivity
        TestSupport.offline {
            end = endScreen()
            waitFor("the failure") { latestToastIs(end, R.string.connection_issue) }
        }
        // The questions never loaded, so submit is refused. showedToast checks every toast, not
        // only the latest.
        fillEnd(end, "reg_noquestion")
        end.click(R.id.reg_btn_submit)
        assertTrue(ShadowToast.showedToast(end.getString(R.string.security_ques)) && !end.isFinishing)
    }

    @Test
    fun registrationThatFailsTellsTheUser() {
        val end = endScreen()
        waitFor("security questions") { end.findViewById<Spinner>(R.id.reg_sec_question).adapter != null }
        fillEnd(end, "reg_late")
        // The first submit fails offline with the connection toast, and the filled form stays in
        // place.
        TestSupport.offline {
            end.click(R.id.reg_btn_submit)
            waitFor("the failure") { latestToastIs(end, R.string.connection_issue) }
        }
        // The id is taken before the retry, so the retry gets the server's refusal, which is shown
        // as a toast word for word.
        TestSupport.register("reg_late", "Other#1")   // taken by someone else meanwhile
        end.click(R.id.reg_btn_submit)
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "The user name is already taken." }
        assertTrue(!end.isFinishing)
    }

    @Test
    fun addressScreenWithoutItsListsChecksTheFieldsAndStays() {
        lateinit var more: SignUpuserContinueActivity
        // Opened offline, so the address screen's lists fail to load.
        TestSupport.offline {
            more = continueScreen("new")
            waitFor("the failure") { latestToastIs(more, R.string.connection_issue) }
        }
        // Next checks the empty expiry date, street and building fields, and reports a missing
        // area with a toast.
        more.click(R.id.reg_btn_next)
        assertEquals(listOf(R.string.expiry_date_err, R.string.enter_street, R.string.enter_building).map { more.getString(it) },
            listOf(R.id.reg_expdate, R.id.reg_street, R.id.reg_buliding).map { more.findViewById<EditText>(it).error })
        assertTrue(ShadowToast.showedToast(more.getString(R.string.area_err)))
        assertNull(shadowOf(more).nextStartedActivity)
    }

    @Test
    fun browseOpensTheGallery() {
        val more = continueScreen("new")
        more.click(R.id.reg_btn_browse)
        // Browse on the address screen starts an ACTION_PICK for images from external storage.
        val pick = shadowOf(more).nextStartedActivityForResult.intent
        assertEquals(listOf(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), listOf(pick.action, pick.data, pick.type))
    }

    @Test
    fun areasThatFailToLoadAreReported() {
        val more = continueScreen("new")
        val emirate = more.findViewById<Spinner>(R.id.reg_emirate)
        waitFor("the areas") { more.findViewById<Spinner>(R.id.reg_area).adapter != null }
        TestSupport.offline {
            // Choosing an emirate reloads its areas; offline, this reload fails with the
            // connection toast.
            emirate.setSelection(3)
            waitFor("the failure") { latestToastIs(more, R.string.connection_issue) }
        }
    }

    @Test
    fun savingMyAccountWithNoNetworkIsReported() {
        // A user in "update" mode with the address filled in and no issue date.
        val user = User().apply { ID = "1"; area = "302"; emirate = "3"; nationality = "1"; maritalStatusID = "14"; registrationSource = "21"
            gender = "F"; street = "Old St"; bulding = "B1"; issueDate = ""; expiryDate = "2031-05-20T00:00:00" }
        val more = continueScreen("update", user)
        // Waits until the area spinner shows the user's area and the card types are loaded, so
        // that submit gets past its checks and reaches the network.
        waitFor("the areas") { more.findViewById<Spinner>(R.id.reg_area).selectedItem == "Al Nahda" && more.mCardTypesList != null }
        TestSupport.offline {
            more.click(R.id.reg_btn_submit)
            waitFor("the failure") { latestToastIs(more, R.string.connection_issue) }
        }
        assertTrue(!more.isFinishing)
    }

    @Test
    fun myAccountShowsAndSavesTheServersDetails() {
        val user = "acct_huda"
        val token = TestSupport.signedInUser(user)
        // The server-side profile is given an emirate, area, street and building, so the address
        // screen has values to show.
        TestSupport.call("api/Account/SavePersonalDetails", JSONObject(personal(user, "Secret#1").toString())
            .put("EmirateID", 3).put("AreaID", 302).put("Street", "Old St").put("Building", "B1"), token)
        val home = launch(HomeActivity::class.java).get()
        // The account item in the navigation header opens the personal form filled from the
        // server.
        home.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0).findViewById<View>(R.id.text_account).performClick()
        val (form, _) = open(home, SignUpUserActivity::class.java)
        waitFor("the personal details") { form.text(R.id.edit_email).isNotEmpty() }
        // These values come from the account that signedInUser created.
        assertEquals(listOf("Amal", "971500000001", "$user@example.org"),
            listOf(R.id.edit_first_name, R.id.edit_mobile_number, R.id.edit_email).map { form.text(it) })
        assertEquals("United Arab Emirates", form.findViewById<Spinner>(R.id.spinner_nationality).selectedItem)
        assertTrue(form.findViewById<RadioButton>(R.id.radioButton_female).isChecked)
        form.type(R.id.edit_first_name, "Huda")
        form.type(R.id.edit_mobile_number, "971509998887")
        form.click(R.id.btn_next)

        val (more, moreIntent) = open(form, SignUpuserContinueActivity::class.java)
        val area = more.findViewById<Spinner>(R.id.reg_area)
        waitFor("the areas") { area.adapter != null && more.mCardTypesList != null }
        assertEquals("Sharjah", more.findViewById<Spinner>(R.id.reg_emirate).selectedItem)
        assertEquals("Al Nahda", area.selectedItem)
        assertEquals("Old St", more.text(R.id.reg_street))
        more.click(R.id.reg_btn_submit)
        // Submit is refused while the expiry date is empty: the field gets an error and the screen
        // stays open.
        assertTrue(more.findViewById<EditText>(R.id.reg_expdate).error != null && !more.isFinishing)
        more.click(R.id.reg_expdate)
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at zero, so month 4 appears as 05 in the field.
        date.updateDate(2031, 4, 20)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("20/05/2031", more.text(R.id.reg_expdate))
        more.type(R.id.reg_street, "New St")
        more.click(R.id.reg_btn_submit)
        // Saving finishes the address screen; passing its result back finishes the personal form
        // too.
        waitFor("the save") { more.isFinishing }
        back(form, moreIntent, more)
        assertTrue(form.isFinishing)

        val saved = personal(user, "Secret#1")
        // The server keeps the edited name, number and street, leaves AreaID unchanged, and stores
        // the picked expiry date as an ISO timestamp at midnight.
        assertEquals(listOf("Huda", "971509998887", "New St", "302", "2031-05-20T00:00:00"),
            listOf("FirstName", "Mobile_1", "Street", "AreaID", "EmiratesIDExpiryDate").map { saved.getString(it) })
    }

    @Test
    fun termsThatCannotLoadSayTheConnectionFailed() {
        TestSupport.offline {
            val terms = launch(TermsandConditionActivity::class.java).get()
            waitFor("the failure") { ShadowToast.getTextOfLatestToast() == terms.getString(R.string.connection_issue) }
            // Once the load has failed, the screen's latest dialog is no longer showing.
            assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        }
    }
}
