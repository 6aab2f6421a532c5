/*
 * Hosts a three-page tabbed screen of hotline lists (All, Submitted, Accepted) above a search box,
 * and broadcasts the box's text to receivers under WebServiceUrl.ReceiverName on every change.
 * onCreate calls intiViews first, which creates mGlobalValues and binds the views that later steps
 * dereference with !!. The add button opens AddHotlineActivity for a result. A RESULT_OK with
 * reqForRefresh makes onActivityResult tell the attached list fragments to reload.
 * getSubmittedDetails fetches submitted hotlines using the stored access token and parses the JSON
 * array into HotLine objects held in mBaseHotLineList and mHotLineList.
 */
package com.norbenor.live.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.norbenor.live.R
import com.norbenor.live.adapter.ViewPagerAdapter
import com.norbenor.live.fragment.AcceptedHotlineFragment
import com.norbenor.live.fragment.HotlineFragment
import com.norbenor.live.fragment.SubmittedHotlineFragment
import com.norbenor.live.pojos.HotLine
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.HotLineSearchListener
import com.norbenor.live.utilities.WebServiceUrl
import org.json.JSONArray
import org.json.JSONException

class HotlineActivity : AppCompatActivity() {
    var TAG = "HotlineList"
    var toolbar: Toolbar? = null
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null
    var adapter: ViewPagerAdapter? = null
    var hotlineFragments: ArrayList<Fragment>? = null
    var searchText: EditText? = null
    var mHotLineSearchListener: HotLineSearchListener? = null
    var activity: Activity? = null
    /**
     * Index of the page last scrolled or selected, written by the first page listener below.
     */
    var selectPosition: Int = 0
    var mGlobalValues: GlobalValues? = null
    var mNewHotline: FloatingActionButton? = null

    /**
     * Null until getSubmittedDetails gets its first response, then replaced by a new list on each
     * response.
     */
    var mBaseHotLineList: ArrayList<HotLine>? = null
    var mHotLineList: ArrayList<HotLine> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotline)

        // Must run before the steps below, because it assigns mGlobalValues, toolbar, viewPager,
        // tabLayout and searchText, and each of these is dereferenced with !! afterwards.
        intiViews()
        activity = this

        // Resets the stored tab index to 0, the first page, each time the screen is created; only
        // reselecting a tab changes it later.
        mGlobalValues!!.put("hotline_type", 0)
        toolbar!!.setNavigationIcon(R.drawable.back_arrow)
        toolbar!!.setTitle(resources.getString(R.string.hotline))
        toolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        toolbar!!.setNavigationOnClickListener { onBackPressed() }

        hotlineFragments = ArrayList()

        //fragments
        val fragment_1 = HotlineFragment()
        // Each fragment gets a "hotlineType" argument naming its list, and the order of adding
        // sets the page order: 0 is All, 1 Submitted, 2 Accepted.
        val bundle_1 = Bundle()
        bundle_1.putString("hotlineType", "All")
        fragment_1.arguments = bundle_1
        hotlineFragments!!.add(fragment_1)

        val fragment_2 = SubmittedHotlineFragment()
        val bundle_2 = Bundle()
        bundle_2.putString("hotlineType", "Submitted")
        fragment_2.arguments = bundle_2
        hotlineFragments!!.add(fragment_2)

        val fragment_3 = AcceptedHotlineFragment()
        val bundle_3 = Bundle()
        bundle_3.putString("hotlineType", "Accepted")
        fragment_3.arguments = bundle_3
        hotlineFragments!!.add(fragment_3)


        adapter = ViewPagerAdapter(supportFragmentManager, this, hotlineFragments!!)
        viewPager!!.adapter = adapter
        tabLayout!!.setupWithViewPager(viewPager)

        // With three pages and a limit of 2, every page falls inside the retained range from any
        // position, so the fragments stay attached and onActivityResult can find them in
        // supportFragmentManager.fragments.
        viewPager!!.offscreenPageLimit = 2
        adapter!!.notifyDataSetChanged()

        searchText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {


            }

            // Sends the whole current text, not just the changed part, as "searchQuery"; clearing
            // the box sends an empty string, and each intermediate value is broadcast while
            // typing.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // When user changed the Text
                val extraIntent = Intent(WebServiceUrl.ReceiverName)
                    .putExtra("searchQuery", searchText!!.text.toString())
                sendBroadcast(extraIntent)

            }

            override fun afterTextChanged(editable: Editable) {


            }
        })

        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                selectPosition = position
            }

            override fun onPageSelected(position: Int) {
                selectPosition = position
                viewPager!!.adapter!!.notifyDataSetChanged()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // This setter holds a separate slot from the listener added with addOnPageChangeListener,
        // so both this listener and the one above receive every event.
        viewPager!!.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            var scrollPosition = 0

            override fun onPageSelected(position: Int) {


            }

            // scrollPosition is only ever set to 0 or 1; position 2 leaves the previous value. For
            // example, a drag from page 0 to 1 reports position 0 until it settles on 1.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (position == 0)
                    scrollPosition = 0

                if (position == 1)
                    scrollPosition = 1

            }

            override fun onPageScrollStateChanged(state: Int) {

                // When scrolling settles, both branches refresh the adapter, so a refresh happens
                // whenever scrollPosition is 0 or 1.
                if (state == ViewPager.SCROLL_STATE_IDLE) {

                    if (scrollPosition == 0)
                        adapter!!.notifyDataSetChanged()

                    if (scrollPosition == 1)
                        adapter!!.notifyDataSetChanged()


                }
            }
        })

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // Only reselecting the tab that is already selected stores its index as
            // "hotline_type"; a normal tab switch does not update it.
            override fun onTabReselected(tab: TabLayout.Tab) {
                mGlobalValues!!.put("hotline_type", tab.position)
            }
        })

    }

    private fun intiViews() {

        mGlobalValues = GlobalValues(this)
        toolbar = findViewById(R.id.toolbar)
        viewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tabs)
        searchText = findViewById(R.id.et_search)
        mNewHotline = findViewById(R.id.hotline_add)
        // Uses reqForRefresh (251) so that onActivityResult can recognise the result of adding a
        // hotline.
        mNewHotline!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@HotlineActivity, AddHotlineActivity::class.java)
                startActivityForResult(intent, reqForRefresh)
            }

        })

        // Clears any "searchHotlineQuery" still stored from an earlier visit to this screen.
        if (mGlobalValues!!.has("searchHotlineQuery")) {
            mGlobalValues!!.remove("searchHotlineQuery")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled add, or any other request code, falls through without reloading.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == reqForRefresh) {
                adapter!!.notifyDataSetChanged()
                // Only fragments currently held by the fragment manager are found, and each found
                // HotlineFragment and SubmittedHotlineFragment refetches its data.
                supportFragmentManager.fragments.filterIsInstance<HotlineFragment>().forEach { it.getSubmittedDetails() }
                supportFragmentManager.fragments.filterIsInstance<SubmittedHotlineFragment>().forEach { it.getSubmittedDetails() }
                viewPager!!.invalidate()
                Log.d(TAG, "Hotline Refersh")
            }
        }
    }

    /**
     * The GET runs asynchronously, and the Authorization header is WebServiceUrl.athuorization
     * followed by the stored "access_token". The results update only this activity's two list
     * fields; nothing here redraws the pages.
     */
    fun getSubmittedDetails() {
        AndroidNetworking.get(WebServiceUrl.GET_HOTLINE_SUBMITTED)
                .setTag("Personal Details")
                .addHeaders("Authorization", WebServiceUrl.athuorization
                        + mGlobalValues!!.getString("access_token"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String) {
                        Log.d(TAG, "Server Response:$response")

                        try {
                            // A fresh list is created for each response, so repeated calls replace
                            // the data rather than appending to it; an empty array leaves both
                            // lists empty.
                            mBaseHotLineList = ArrayList()
                            val jsonArray = JSONArray(response)
                            val jCount = jsonArray.length()
                            if (jCount > 0) {

                                for (j in 0 until jCount) {
                                    val jsonObject = jsonArray.getJSONObject(j)

                                    val objectSubmitted = HotLine()
                                    // suggestioNo and onlineID both take "OnlineID". If any key is
                                    // missing, getString throws and control jumps to the catch:
                                    // mBaseHotLineList keeps the items parsed so far, and
                                    // mHotLineList keeps its previous list.
                                    objectSubmitted.suggestioNo = jsonObject.getString("OnlineID")
                                    objectSubmitted.date = jsonObject.getString("SubmittedDate")
                                    objectSubmitted.status = jsonObject.getString("Status")
                                    objectSubmitted.title = jsonObject.getString("Title")
                                    objectSubmitted.onlineID = jsonObject.getString("OnlineID")
                                    objectSubmitted.location = jsonObject.getString("Location")
                                    // Location is read as "lat,lng". For example, "25.2,55.3"
                                    // gives 25.2 and 55.3, while "25.2" gives a longitude of 0.0.
                                    // A non-numeric part becomes 0.0, and an empty location gives
                                    // 0.0 for both.
                                    if (objectSubmitted.location.toString().isNotEmpty()) {
                                        val latLng = objectSubmitted.location.toString().split(",").toTypedArray()
                                        objectSubmitted.latitude = latLng[0].toDoubleOrNull() ?: 0.0
                                        objectSubmitted.longitude = latLng.getOrNull(1)?.toDoubleOrNull() ?: 0.0
                                    } else {
                                        objectSubmitted.latitude = 0.0
                                        objectSubmitted.longitude = 0.0
                                    }


                                    mBaseHotLineList!!.add(objectSubmitted)

                                }

                            }

                            // mHotLineList now refers to the same list object as mBaseHotLineList.
                            mHotLineList = mBaseHotLineList!!
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    // Failures are only logged, and both lists keep their previous contents.
                    override fun onError(anError: ANError) {
                        Log.d(TAG, "Error Response:" + anError.errorBody)
                    }
                })
    }


    companion object {
        /**
         * Shared request code that ties startActivityForResult to the check in onActivityResult.
         */
        val reqForRefresh = 251
    }
}
