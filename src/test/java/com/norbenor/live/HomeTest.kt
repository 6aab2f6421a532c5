/*
 * Robolectric tests of HomeActivity and its HomeFragment. They cover the buildings spinner and its
 * map choice, the connection-failure toasts, the service pictures per language, the menu list,
 * drawer routing and tab colours, the guest account check, and the sign-in after registration.
 * home stores the language before launching and clears the intents started at launch, so started()
 * returns only what the test's own clicks opened. settle stands in for frames so the drawer's open
 * and close finish, and registered brings the home screen to the moment after sign-up, with the
 * progress dialog up.
 */
package com.norbenor.live

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.norbenor.live.TestSupport.click
import com.norbenor.live.TestSupport.launch
import com.norbenor.live.TestSupport.values
import com.norbenor.live.activities.HomeActivity
import com.norbenor.live.activities.SettingActivity
import com.norbenor.live.activities.SignInActivity
import com.norbenor.live.activities.SignUpUserActivity
import com.norbenor.live.fragment.HomeFragment
import com.norbenor.live.utilities.CommonFuns
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private fun home(language: String): HomeActivity {
        values().put("userLanguage", language)
        val home = launch(HomeActivity::class.java).get()
        shadowOf(home).clearNextStartedActivities()
        return home
    }

    // Robolectric draws no frames: lets the drawer's slide run to its end as frames would
    private fun settle(drawer: DrawerLayout) {
        // Advances the clock one second, lets computeScroll apply the slide's final position, then
        // runs whatever that posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        drawer.computeScroll()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the next started intent off the queue, so repeated calls see each start in order.
     */
    private fun HomeActivity.started(): Intent = shadowOf(this).nextStartedActivity

    /**
     * Returns the resource id the ImageView's drawable was created from, which tells the language
     * variants apart.
     */
    private fun picture(view: View): Int = shadowOf((view as ImageView).drawable).createdFromResId

    @Test
    fun buildingsFillTheSpinnerAndChoosingOneGoesToTheMap() {
        val home = home("en")
        val spinner = home.findViewById<MaterialBetterSpinner>(R.id.android_material_design_spinner)
        TestSupport.waitFor("the buildings") { spinner.adapter != null }
        // There are five buildings, and the first is the main building. Choosing index 1 fills the
        // text with no toast, while index 4 has no coordinates and gives a toast instead.
        assertEquals(5, spinner.adapter.count)
        assertEquals("Municipality Main Building", spinner.adapter.getItem(0))
        choose(spinner, 1)
        assertEquals("Customer Happiness Centre - Al Barsha", spinner.text.toString())
        assertNull(ShadowToast.getTextOfLatestToast())
        choose(spinner, 4)
        assertEquals("There's no latitude and longitude for this location", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun buildingsThatCannotLoadSayTheConnectionFailed() {
        // Offline, the buildings request fails and shows the connection_issue toast.
        TestSupport.offline {
            val home = home("en")
            TestSupport.waitFor("the failure") { ShadowToast.getTextOfLatestToast() == home.getString(R.string.connection_issue) }
        }
    }

    @Test
    fun leavingRightAfterSigningInIsQuiet() {
        TestSupport.signedInUser("home_leaver")
        val screen = launch(HomeActivity::class.java)
        val home = screen.get()
        // One TAGW log line is expected per buildings answer, so the count is 1 after launch.
        TestSupport.waitFor("the buildings") { ShadowLog.getLogsForTag("TAGW").size == 1 }
        home.tvLoginLayout.performClick()
        // signed in: the home page is made anew and asks for the buildings again; the user leaves at once
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivity, Activity.RESULT_OK, null)
        // The screen is destroyed right after the second request. The test passes once that answer
        // is logged as the second TAGW line, with the screen already gone.
        screen.pause().stop().destroy()
        TestSupport.waitFor("the buildings' answer") { ShadowLog.getLogsForTag("TAGW").size == 2 }
    }

    /**
     * Opens the dropdown, sets the selection and completes it, idling between steps so that the
     * list work posted by each step has run.
     */
    private fun choose(spinner: MaterialBetterSpinner, position: Int) {
        spinner.showDropDown()
        shadowOf(Looper.getMainLooper()).idle()
        spinner.listSelection = position
        shadowOf(Looper.getMainLooper()).idle()
        spinner.performCompletion()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun servicePicturesShowTheirGroupInTheLanguageAndGoButtonsOpenTheBrowser() {
        val home = home("ar")
        val groups = listOf(R.id.group1, R.id.group2, R.id.group3).map { home.findViewById<View>(it) }
        fun shown() = groups.map { it.visibility == View.VISIBLE }
        // In Arabic each picture uses its _arab drawable, and a picture click shows only its own
        // group.
        assertEquals(R.drawable.ic_hotline_arab, picture(home.findViewById(R.id.hotLineIv1)))
        home.click(R.id.marketingLayoutIv1)
        assertEquals(listOf(false, true, false), shown())
        assertEquals(R.drawable.ic_parking_arab, picture(home.findViewById(R.id.marketingIv2)))
        home.click(R.id.serverLayoutIv2)
        assertEquals(listOf(false, false, true), shown())
        assertEquals(R.drawable.ic_e_service_arab, picture(home.findViewById(R.id.serverLayoutIv3)))
        home.click(R.id.hotLineIv3)
        assertEquals(listOf(true, false, false), shown())

        // The go buttons start ACTION_VIEW intents, and the parking one's URL contains mparking.
        home.click(R.id.eServerGoBtn)
        assertEquals(Intent.ACTION_VIEW, home.started().action)
        home.click(R.id.marketingGoBtn)
        val parking = home.started()
        assertEquals(Intent.ACTION_VIEW, parking.action)
        assertTrue(parking.dataString!!.contains("mparking"))
    }

    @Test
    fun menuListShowsTitlesWithIcons() {
        val list = home("en").findViewById<RecyclerView>(R.id.recycler_view)
        // The menu has three rows; the first is titled About Us and has an icon.
        assertEquals(3, list.childCount)
        val first = list.getChildAt(0)
        assertEquals("About Us", first.findViewById<TextView>(R.id.title).text)
        assertTrue(first.findViewById<ImageView>(R.id.imgLst).drawable != null)
    }

    @Test
    fun drawerItemsRouteAndTabsRecolour() {
        TestSupport.signedInUser("home8drawer")
        val home = home("en")
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer)
        // nav_icon opens the drawer. For a signed-in user, account info opens SignUpUserActivity
        // with profileType "update".
        home.click(R.id.nav_icon)
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        home.tvAccountInfo.performClick()
        val account = home.started()
        assertEquals(SignUpUserActivity::class.java.name, account.component!!.className)
        assertEquals("update", account.getStringExtra("profileType"))
        home.tvSetting.performClick()
        assertEquals(SettingActivity::class.java.name, home.started().component!!.className)
        home.tvLoginLayout.performClick()
        assertEquals(SignInActivity::class.java.name, home.started().component!!.className)
        home.closeIv.performClick()
        settle(drawer)
        assertFalse(drawer.isDrawerVisible(GravityCompat.START))

        // The chosen tab colours its text and its underline #628043, and the other tabs' text
        // turns #808080.
        home.click(R.id.text_news)
        assertEquals(Color.parseColor("#628043"), home.findViewById<TextView>(R.id.text_news).currentTextColor)
        assertEquals(Color.parseColor("#808080"), home.findViewById<TextView>(R.id.text_home).currentTextColor)
        assertEquals(Color.parseColor("#628043"), (home.findViewById<View>(R.id.view_news).background as ColorDrawable).color)
        home.click(R.id.text_announcements)
        assertEquals(Color.parseColor("#628043"), home.findViewById<TextView>(R.id.text_announcements).currentTextColor)

        // Home starts a new HomeActivity and finishes this one.
        home.tvHome.performClick()
        assertEquals(HomeActivity::class.java.name, home.started().component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun guestAccountAsksToLogIn() {
        val home = home("en")
        home.tvAccountInfo.performClick()
        // A guest gets a toast, and no screen is started.
        assertEquals("Please login to view your account", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(home).nextStartedActivity)
    }

    // Registration done: the home screen signs the new user in (the progress dialog up) and authorizes the device
    private fun registered(home: HomeActivity) {
        val fragment = home.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
        TestSupport.waitFor("the buildings") { home.findViewById<MaterialBetterSpinner>(R.id.android_material_design_spinner).adapter != null }
        val location = shadowOf(home).lastRequestedPermission   // the user declines the location dialog
        home.onRequestPermissionsResult(location.requestCode, location.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        fragment.Button_sign_up.performClick()
        // Sign-up's OK comes back with no data; each caller stores userName, and a password if
        // needed, beforehand.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivity, Activity.RESULT_OK, null)
        assertTrue(CommonFuns.isShowDialog())
    }

    @Test
    fun rejectedSignInAfterRegistrationSaysWhy() {
        // This user was never registered, so the server refuses the sign-in with its message and
        // the progress dialog closes.
        values().put("userName", "home_nobody")
        val home = home("en")
        registered(home)
        TestSupport.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "The user name or password is incorrect." }
        assertFalse(CommonFuns.isShowDialog())
    }

    @Test
    fun deviceAuthorizationWithNoNetworkSaysTheConnectionFailed() {
        TestSupport.register("home_dev", "Secret#1")
        values().put("userName", "home_dev")
        values().put("userPassword", "Secret#1")
        // a device has an ANDROID_ID (Robolectric has none); authorizing the device sends it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "device-home")
        val home = home("en")
        // the network goes once the sign-in's token is stored, before the device is authorized
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("com.norbenor.live.values", Context.MODE_PRIVATE)
        val offline = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "access_token") TestSupport.server.setOnline(false)
        }
        stored.registerOnSharedPreferenceChangeListener(offline)
        try {
            registered(home)
            TestSupport.waitFor("the failure") { ShadowToast.getTextOfLatestToast() == home.getString(R.string.connection_issue) }
        } finally {
            // The network is restored even if the wait fails, so later tests run online.
            TestSupport.server.setOnline(true)
        }
        // The token stays stored after the device authorization fails, and the progress dialog is
        // closed.
        assertTrue(values().has("access_token"))
        assertFalse(CommonFuns.isShowDialog())
    }
}
