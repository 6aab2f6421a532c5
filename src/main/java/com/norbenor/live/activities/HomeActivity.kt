/*
 * Hosts the main screen, with a navigation drawer, a tab strip over a ViewPager, and a
 * RecyclerView menu of three fixed entries. onCreate applies any saved language before inflating
 * the layout, binds the toolbar, drawer-header and tab views, then builds the pager and menu.
 * Login state lives in GlobalValues under keys such as "access_token", "userName" and "userImage",
 * and the drawer's login label doubles as the toggle between signing in and logging out. Sign-in
 * returns through onActivityResult, and logout goes through a confirmation dialog and a network
 * call. Both paths refresh the header and rebuild the pager adapter.
 */
package com.norbenor.live.activities

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.bumptech.glide.Glide
import com.google.android.material.navigation.NavigationView
import com.norbenor.live.R
import com.norbenor.live.adapter.RecyclerViewAdapter
import com.norbenor.live.fragment.HomeFragment
import com.norbenor.live.utilities.CommonFuns
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.WebServiceUrl

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

class HomeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    lateinit var navView: NavigationView
    lateinit var alphaRelative: RelativeLayout
    lateinit var tvHome:LinearLayout
    lateinit var tvProfile:TextView
    lateinit var closeIv: AppCompatImageView
    lateinit var ivProfile: CircleImageView
    lateinit var tvSetting: LinearLayout
    lateinit var tvLoginLayout: LinearLayout
    lateinit var tvLogin:TextView
    lateinit var tvAccountInfo: LinearLayout
    lateinit var mGlobalValues: GlobalValues

    internal lateinit var mHorizontalScrollView: HorizontalScrollView

    // mTextView Objects
    private lateinit var mText_Home:TextView
    private lateinit var mText_News:TextView
    private lateinit var mText_Announcement:TextView

    // Horizontal View
    private lateinit var mView_Home:View
    private lateinit var mView_News:View
    private lateinit var mView_Announcements:View
    private lateinit var viewPager:ViewPager
    lateinit var name_navigation: LinearLayout
    lateinit var navIcon: ImageButton
    private lateinit var config: Configuration
    private lateinit var locale: Locale
    private lateinit var lang: String
    private lateinit var Selectedlanguage: String
    /**
     * Request codes passed to startActivityForResult. onActivityResult only acts on reqForLogin;
     * reqForRegister is used when opening the account screen.
     */
    var reqForLogin = 146
    var reqForRegister = 147

    companion object {

        /**
         * Held at class level, so after each onCreate these refer to the most recently created
         * instance's drawer and toolbar.
         */
        lateinit var drawer: DrawerLayout
        var toolbar: Toolbar? = null
        /**
         * Index-aligned with STR. Entry i of STR pairs a label string with the resource entry name
         * of ITEM_DRAWABLES[i].
         */
        private val ITEM_DRAWABLES = intArrayOf(R.drawable.about, R.drawable.hotline1, R.drawable.settings)
        /**
         * Filled by setFABMenuDetail. requireNoNulls there throws if any of the three slots is
         * still null, so all three must be assigned first.
         */
        private val STR = arrayOfNulls<String>(3)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mGlobalValues = GlobalValues(this)
        // The locale has to be changed before setContentView so the inflated layout already uses
        // the chosen language's strings.
        if(mGlobalValues.has("userLanguage"))
        {
            Selectedlanguage=mGlobalValues.getString("userLanguage")
            Setlanguage(Selectedlanguage)
        }
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.toolbar)
        navIcon = toolbar!!.findViewById(R.id.nav_icon)
        drawer = findViewById(R.id.drawer)
        navView = findViewById(R.id.navigation_view)
        // The drawer's header view is the parent of the home, profile, login, setting and account
        // views looked up below.
        name_navigation = navView.getHeaderView(0) as LinearLayout
        viewPager = findViewById(R.id.viewpager)
        alphaRelative = findViewById(R.id.dim_background)
        mText_Home = findViewById(R.id.text_home)
        mText_News = findViewById(R.id.text_news)
        mText_Announcement= findViewById(R.id.text_announcements)
        mView_Home = findViewById(R.id.view_home)
        mView_News = findViewById(R.id.view_news)
        mView_Announcements = findViewById(R.id.view_announcements)
        tvHome = name_navigation.findViewById(R.id.text_home)
        tvProfile = name_navigation.findViewById(R.id.text_Profile)
        closeIv = name_navigation.findViewById(R.id.close_iv)
        ivProfile = name_navigation.findViewById(R.id.image_profile)
        tvSetting = name_navigation.findViewById(R.id.text_setting)
        tvLoginLayout = name_navigation.findViewById(R.id.layout_login)
        tvLogin = name_navigation.findViewById(R.id.text_login)
        tvAccountInfo = name_navigation.findViewById(R.id.text_account)
        mHorizontalScrollView = findViewById(R.id.mHorizontalScrollView)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        val toggle = HomeDrawerToggle(this, drawer, toolbar)
        // The toggle's own indicator is turned off. The navIcon listener below opens the drawer,
        // and toolbar navigation clicks go to ToolbarNavigationListener.
        toggle.setDrawerIndicatorEnabled(false)
        drawer.addDrawerListener(toggle)

        toggle.syncState()
        toggle.setToolbarNavigationClickListener(ToolbarNavigationListener())

        // Toggles the drawer: closes it if any part is showing, otherwise opens it.
        closeIv.setOnClickListener {
            if (drawer.isDrawerVisible(GravityCompat.START))
                drawer.closeDrawer(GravityCompat.START)
            else
                drawer.openDrawer(GravityCompat.START)
        }

        // tablayout installs the first pager adapter before the tab listeners are attached.
        // setFABMenuDetail fills STR and attaches the menu adapter.
        tablayout()
        setFABMenuDetail()
        mGlobalValues.put("changeLanguage", "0")

        navView.setNavigationItemSelectedListener(this)
        navIcon.setOnClickListener {
            drawer.openDrawer(GravityCompat.START)
        }

        tvLoginLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // The label's current text is the login state. It reads the login string while
                // signed out and the logout string after sign-in, as set in onActivityResult and
                // logoutUserDetails. trim with this predicate also strips control characters.
                val sequence = tvLogin.text.toString().trim { it <= ' ' }

                if (sequence == this@HomeActivity.resources.getString(R.string.login)) {
                    val intent = Intent(this@HomeActivity, SignInActivity::class.java)
                    startActivityForResult(intent, reqForLogin)

                } else {

                    val builder = AlertDialog.Builder(this@HomeActivity)
                    builder.setTitle(R.string.app_name)
                    builder.setIcon(R.drawable.appicon)
                    builder.setMessage(R.string.logout_alert)
                    // A confirmed dialog hands off to LogoutClickListener; cancelling goes to
                    // CancelClickListener.
                    builder.setPositiveButton(this@HomeActivity.resources.getString(R.string.logout_alert_yes), LogoutClickListener(this@HomeActivity))
                    builder.setNegativeButton(this@HomeActivity.resources.getString(R.string.alert_cancel), CancelClickListener())
                    builder.show()
                }
            }
        })

        tvHome.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Launches a fresh HomeActivity and finishes this one, so the screen is rebuilt
                // from scratch, including the language and login lookups in onCreate.
                val intent = Intent(this@HomeActivity, HomeActivity::class.java)
                startActivity(intent)
                finish()
            }
        })

        tvSetting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                val intent = Intent(this@HomeActivity, SettingActivity::class.java)
                startActivity(intent)
            }
        })

        tvAccountInfo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Editing the account needs a stored access token. Without one the user only sees
                // a toast.
                if (mGlobalValues.has("access_token")) {
                    val intent = Intent(this@HomeActivity, SignUpUserActivity::class.java)
                    intent.putExtra("profileType","update")
                    startActivityForResult(intent, reqForRegister)
                } else {

                    Toast.makeText(this@HomeActivity, this@HomeActivity.resources.getString(R.string.msgLoginAccount), Toast.LENGTH_SHORT).show()
                }
            }
        })


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful return from the sign-in screen is handled. A token present means
        // sign-in stored credentials; otherwise the screen falls back to the signed-out state.
        if (resultCode == Activity.RESULT_OK && requestCode == reqForLogin) {

            if (mGlobalValues.has("access_token")) {
                // Falls back to an empty name when "userName" was not stored.
                val username:String = if(mGlobalValues.has("userName")) mGlobalValues.getString("userName") else ""
                tvProfile.setText(username)
                tvLogin.setText(this.resources.getString(R.string.logout))

                // A new adapter with a new HomeFragment replaces the old one so the page reflects
                // the new login state.
                setupViewPager(viewPager)
                //set userImage
                if(mGlobalValues.has("userImage"))
                {
                    // "userImage" holds the profile picture as Base64 text. It is decoded to raw
                    // bytes, which Glide loads directly.
                    val decodedString = Base64.decode(mGlobalValues.getString("userImage"), Base64.DEFAULT)
                    Glide.with(this).load(decodedString).into(ivProfile)
                }else{

                    Glide.with(this).load(R.drawable.user_home).into(ivProfile)
                }


            } else {

                tvLogin.setText(this.resources.getString(R.string.login))
                // clear wipes every stored value, including "userLanguage", unlike
                // logoutUserDetails, which keeps the language.
                mGlobalValues.clear()
                setupViewPager(viewPager)
                Glide.with(this).load(R.drawable.user_home).into(ivProfile)

            }

        }
    }


    // Tab layout set up with click listeners

    private fun tablayout() {

        // Re-reads the same views already found in onCreate, so this method also works if called
        // on its own.
        mHorizontalScrollView = findViewById(R.id.mHorizontalScrollView)

        //getting ViewPager object from layout file
        viewPager = findViewById(R.id.viewpager)

        //Creating a viewpager object Adapter function calling
        setupViewPager(viewPager)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val displayWidth = metrics.widthPixels
        // Each tab label gets a third of the screen width, for example 1080 px wide gives 360 px
        // per label.
        val width = displayWidth/ 3

        mText_Home.width = width
        mText_News.width = width

        // Marks Home as the selected tab at startup, matching pager page 0.
        mText_Home.setTextColor(Color.parseColor("#628043"))

        // Each tab listener colours its own label and underline with the highlight colour and the
        // other two with the inactive colours, scrolls the strip, and selects the matching pager
        // page (Home 0, News 1, Announcements 2).
        mText_Home.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mText_Home.setTextColor(Color.parseColor("#628043"))
                mText_News.setTextColor(Color.parseColor("#808080"))
                mText_Announcement.setTextColor(Color.parseColor("#808080"))

                mView_Home.setBackgroundColor(Color.parseColor("#628043"))
                mView_News.setBackgroundColor(Color.parseColor("#E8E8E8"))
                mView_Announcements.setBackgroundColor(Color.parseColor("#E8E8E8"))
                // Posted rather than run directly, so the scroll happens on the view's message
                // queue after the current layout pass.
                mHorizontalScrollView.post(ScrollToHomeRunnable(this@HomeActivity))
                viewPager.currentItem = 0

            }
        })
        mText_News.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mText_Home.setTextColor(Color.parseColor("#808080"))
                mText_News.setTextColor(Color.parseColor("#628043"))
                mText_Announcement.setTextColor(Color.parseColor("#808080"))

                mView_Home.setBackgroundColor(Color.parseColor("#E8E8E8"))
                mView_News.setBackgroundColor(Color.parseColor("#628043"))
                mView_Announcements.setBackgroundColor(Color.parseColor("#E8E8E8"))
                mHorizontalScrollView.post(ScrollToNewsRunnable(this@HomeActivity))
                viewPager.currentItem = 1
            }
        })

        mText_Announcement.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mText_Home.setTextColor(Color.parseColor("#808080"))
                mText_News.setTextColor(Color.parseColor("#808080"))
                mText_Announcement.setTextColor(Color.parseColor("#628043"))

                mView_Home.setBackgroundColor(Color.parseColor("#E8E8E8"))
                mView_News.setBackgroundColor(Color.parseColor("#E8E8E8"))
                mView_Announcements.setBackgroundColor(Color.parseColor("#628043"))
                mHorizontalScrollView.post(ScrollToAnnouncementsRunnable(this@HomeActivity))
                viewPager.setCurrentItem(2)

            }
        })



        // Keeps the tab strip in step when pages change by swiping rather than by tapping a tab.
        viewPager.addOnPageChangeListener(PageChangeListener())


    }

    private fun setupViewPager(viewPager: ViewPager) {
        // Every call builds a fresh adapter holding only a new HomeFragment titled with the home
        // string. Assigning it replaces whatever adapter the pager had.
        val adapter = ViewPagerAdapter(this.supportFragmentManager)
        adapter.addFragment(HomeFragment(), this.resources.getString(R.string.home))
        viewPager.adapter = adapter
    }

    /**
     * Keeps fragments and titles in two parallel lists that share indices. getItem and
     * getPageTitle throw for a position outside the list size.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Appends to both lists together so index i always pairs fragment i with title i.
         */
        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }

    // change language
    private fun Setlanguage(selectedlanguage: String) {
        // Only "ar" and "en" change the locale. Any other value leaves the default locale and
        // resources as they were.
        if (selectedlanguage == "ar") {

            lang = "ar"
            locale = Locale(lang)
            Locale.setDefault(locale)
            config = Configuration()
            config.locale = locale
            // Rewrites the base context's resource configuration with the chosen locale, keeping
            // the current display metrics.
            baseContext.resources.updateConfiguration(
                config,
                baseContext.resources.displayMetrics
            )

        } else if (selectedlanguage == "en") {


            lang = "en"
            locale = Locale(lang)
            Locale.setDefault(locale)
            config = Configuration()
            config.locale = locale
            baseContext.resources.updateConfiguration(
                config,
                baseContext.resources.displayMetrics
            )

        }

    }

    override fun onBackPressed() {

        // Back first closes an open drawer. Only when the drawer is closed does it finish the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            finish()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        return true
    }

    fun setFABMenuDetail() {
        // Each entry is "label,entryName", for example the about-us string, a comma, then "about"
        // from R.drawable.about. RecyclerViewAdapter receives these combined strings.
        STR[0] = this.resources.getString(R.string.aboutus) + "," + resources.getResourceEntryName(ITEM_DRAWABLES[0])
        STR[1] = this.resources.getString(R.string.Hotline) + "," + resources.getResourceEntryName(ITEM_DRAWABLES[1])
        STR[2] = this.resources.getString(R.string.user_setting) + "," + resources.getResourceEntryName(ITEM_DRAWABLES[2])

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = RecyclerViewAdapter(this, STR.requireNoNulls())
        recyclerView.setAdapter(adapter)

    }

    private fun convertDpToPx(dp: Int): Int {
        // Scales by the horizontal dpi over the default density of 160. For example, 10 dp at an
        // xdpi of 320 gives 10 × 2 = 20 px.
        return Math.round(dp * (this.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

    fun logoutService() {

        // The progress dialog is opened here and closed in both onResponse and onError, so it
        // never stays up after the request completes.
        CommonFuns.showProgressDialog(this)

        AndroidNetworking.post(WebServiceUrl.LOGOUT)
            .setTag("Login")
            .addHeaders("Authorization", WebServiceUrl.athuorization + mGlobalValues.getString("access_token"))
            .setPriority(Priority.HIGH)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String) {

                    Log.d("TAG", "Server Sec Response:" + response)
                    CommonFuns.stopProgressDialog(this@HomeActivity)
                    // Local logout runs only when the server returns an empty body. A non-empty
                    // body just dismisses the dialog and leaves the user signed in.
                    if (response.length == 0)
                    {
                        logoutUserDetails()
                    }


                }

                override fun onError(error: ANError) {

                    CommonFuns.stopProgressDialog(this@HomeActivity)

                    // On failure the user stays signed in and sees the error's text in a toast.
                    Toast.makeText(this@HomeActivity,error.toString(), Toast.LENGTH_SHORT).show()
                    Log.d("TAG", "Server Sec 2 Response:" + error.errorBody)
                }
            })
    }

    fun logoutUserDetails(){
        mGlobalValues.remove("customerId")
        mGlobalValues.remove("loginStatus")
        // The language choice is read before clear and written back afterwards, so logging out
        // keeps the chosen locale while dropping all login data.
        var languageSelected=mGlobalValues.getString("userLanguage")
        mGlobalValues.clear()
        mGlobalValues.put("userLanguage", languageSelected)
        // Rebuilds the pager so its content reflects the signed-out state, then resets the header
        // to the guest name, the default avatar and the login label.
        setupViewPager(viewPager)

        tvProfile.setText(this.resources.getString(R.string.guest_name))
        Glide.with(this)
            .load(R.drawable.user_home)
            .into(ivProfile)
        tvLogin.setText(this.resources.getString(R.string.login))
        // Closes the drawer only if it is open, since the logout can be triggered from inside it.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        }
        Toast.makeText(this,this.resources.getString(R.string.msgLogoutSuccess),Toast.LENGTH_SHORT).show()

    }



}
