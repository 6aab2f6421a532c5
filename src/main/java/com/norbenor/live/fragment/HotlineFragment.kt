/*
 * Shows the user's submitted hotline entries from the server, kept to the type given in the
 * fragment arguments and, for the "All" type, narrowed by search text that arrives as a broadcast.
 * onCreateView binds the views, reads the arguments, starts the request and builds the search
 * receiver. The receiver is registered in onResume and unregistered in onPause. Each response is
 * parsed into HotLine objects and stored in mBaseHotLineList, while mHotLineList holds what is on
 * screen: either that same list or a search subset. prepareHotlineDetails turns the current list
 * into one of three screen states.
 */
package com.norbenor.live.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.norbenor.live.R
import com.norbenor.live.activities.DetailHotlineActivity
import com.norbenor.live.adapter.HotLineAdapater
import com.norbenor.live.pojos.HotLine
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.WebServiceUrl
import org.json.JSONArray
import org.json.JSONException

class HotlineFragment : Fragment() {
    var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    var mRecyclerView: RecyclerView? = null
    var tvEmptyData: TextView? = null
    var tvPullToRefresh: TextView? = null
    var mProgressBar: ProgressBar? = null
    var mGlobalValues: GlobalValues? = null
    var mHotLineAdapater: HotLineAdapater? = null
    /**
     * List currently bound to the adapter; it is either the same instance as mBaseHotLineList or a
     * new subset built by getSearchResults.
     */
    var mHotLineList: ArrayList<HotLine>? = null
    /**
     * Every entry that passed the type filter in the latest response, or the argument list until a
     * response arrives; search always filters from this list.
     */
    var mBaseHotLineList: ArrayList<HotLine>? = null
    var rootView: View? = null
    var TAG: String = "AllHotLineListDts"
    /**
     * Either "All", which keeps every entry and enables search, or a status text that an entry's
     * status must equal exactly.
     */
    var type: String? = ""
    var searchQuery: String? = ""
    private var mBroadcastReceiver: BroadcastReceiver? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_hotline, container, false)
        initViews()
        mHotLineList = ArrayList()
        mBaseHotLineList = ArrayList()

        // A "hotlineList" argument gives search something to filter before the first response, and
        // getSubmittedDetails replaces it once the server answers.
        if (arguments != null) {
            if (arguments!!.containsKey("hotlineType")) {
                type = arguments?.getString("hotlineType")
            }

            if (arguments!!.containsKey("hotlineList")) {
                mBaseHotLineList = arguments?.getParcelableArrayList("hotlineList") ?: ArrayList()
            }
        }
        getSubmittedDetails()
        searchReceiver()
        return rootView
    }

    fun initViews() {
        mGlobalValues = GlobalValues(activity)

        mSwipeRefreshLayout = rootView!!.findViewById(R.id.hotline_swipe_to_refresh)

        mRecyclerView = rootView!!.findViewById(R.id.hotline_recyclerview)
        tvEmptyData = rootView!!.findViewById(R.id.hotline_empty)
        tvPullToRefresh = rootView!!.findViewById(R.id.hotline_refresh)
        mProgressBar = rootView!!.findViewById(R.id.hotline_progress)

        // Pull-to-refresh repeats the whole request; the refresh spinner is stopped in both the
        // response and error callbacks.
        mSwipeRefreshLayout!!.setOnRefreshListener {
            getSubmittedDetails()
        }
    }

    /**
     * Sends the stored access token after the authorization prefix, rebuilds mBaseHotLineList from
     * the JSON array and displays it through prepareHotlineDetails. Any active search query is not
     * reapplied, so a refresh shows the whole type-filtered list.
     */
    fun getSubmittedDetails() {
        Log.d(TAG, "Fragment API Service Called:$type")
        mProgressBar!!.visibility = View.VISIBLE

        AndroidNetworking.get(WebServiceUrl.GET_HOTLINE_SUBMITTED)
            .setTag("Personal Details")
            .addHeaders("Authorization", WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token"))
            .setPriority(Priority.HIGH)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String) {
                    Log.d("TAGW", "Server Response:" + response)
                    Log.d(TAG, "Fragment API Service Response:$type")
                    mProgressBar!!.visibility = View.GONE
                    mSwipeRefreshLayout!!.isRefreshing = false

                    try {
                        // A new list discards the argument list and earlier results; if parsing
                        // fails partway, the catch block shows the entries added before the
                        // failure.
                        mBaseHotLineList = ArrayList()
                        val responseObject = JSONArray(response)
                        val responseLength = responseObject.length()

                        if (responseLength > 0) {
                            for (i in 0 until responseLength) {
                                val responseData = responseObject.getJSONObject(i)
                                val hotLineData = HotLine()
                                hotLineData.suggestioNo = responseData.getString("OnlineID")
                                hotLineData.date = responseData.getString("SubmittedDate")
                                hotLineData.title = responseData.getString("Title")
                                hotLineData.onlineID = responseData.getString("OnlineID")
                                hotLineData.complaintNo = responseData.getString("ComplaintNo")
                                hotLineData.location = responseData.getString("Location")

                                // Status comes in the user's language, so when the language is
                                // "ar" the type filter below compares against the Arabic text.
                                if (mGlobalValues!!.getString("userLanguage") == "ar") {
                                    hotLineData.status = responseData.getString("StatusAr")
                                } else {
                                    hotLineData.status = responseData.getString("Status")
                                }
                                // Location arrives as "latitude,longitude"
                                val latLongLocation = hotLineData.location
                                // Example: "25.2,55.3" gives 25.2 and 55.3; "25.2" gives longitude
                                // 0.0 because there is no second part; a part that is not a number
                                // becomes 0.0 instead of throwing.
                                if (latLongLocation!!.isNotEmpty()) {
                                    val selectedLatLong = latLongLocation.split(",")
                                    hotLineData.latitude = selectedLatLong[0].toDoubleOrNull() ?: 0.0
                                    hotLineData.longitude = selectedLatLong.getOrNull(1)?.toDoubleOrNull() ?: 0.0
                                } else {
                                    hotLineData.latitude = 0.0
                                    hotLineData.longitude = 0.0
                                }

                                // For any type other than "All" the match is exact and
                                // case-sensitive, so a status that differs only in letter case is
                                // dropped.
                                if (type == "All") {
                                    mBaseHotLineList!!.add(hotLineData)
                                } else if (type == hotLineData.status) {
                                    mBaseHotLineList!!.add(hotLineData)
                                }
                            }
                        }

                        // Both fields now point at the same list, so clearing the search later
                        // shows exactly this data.
                        mHotLineList = mBaseHotLineList
                        prepareHotlineDetails()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        mHotLineList = mBaseHotLineList
                        prepareHotlineDetails()
                        activity?.let { Toast.makeText(it, it.resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show() }
                    }
                }

                // On failure the previous list stays on screen; only the loading indicators are
                // cleared and a toast is shown.
                override fun onError(anError: ANError) {
                    mProgressBar!!.visibility = View.GONE
                    mSwipeRefreshLayout!!.isRefreshing = false
                    activity?.let { Toast.makeText(it, it.resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show() }
                    Log.d(TAG, "Error Response:" + anError.errorBody)
                    Log.d(TAG, "Error Response:" + anError.message)
                }
            })
    }

    /**
     * Chooses the visible state: a null list shows the pull-to-refresh hint, an empty list shows
     * the empty message, and anything else shows the RecyclerView.
     */
    fun prepareHotlineDetails() {
        if (mHotLineList != null) {
            if (mHotLineList!!.size > 0) {
                mRecyclerView!!.visibility = View.VISIBLE
                tvEmptyData!!.visibility = View.GONE
                tvPullToRefresh!!.visibility = View.GONE
                // The adapter, layout manager and click listener are created only once; later
                // calls just swap in the list and notify.
                if (mHotLineAdapater == null) {
                    mHotLineAdapater =
                        HotLineAdapater(activity, mHotLineList)
                    val mLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                    mRecyclerView!!.layoutManager = mLayoutManager
                    mRecyclerView!!.itemAnimator = DefaultItemAnimator()
                    mRecyclerView!!.adapter = mHotLineAdapater
                    mHotLineAdapater!!.notifyDataSetChanged()

                    mHotLineAdapater!!.setAddClickListener(object :
                        HotLineAdapater.AddClickListener {
                        // The listener reads the mHotLineList field at click time, so the position
                        // indexes the list most recently given to the adapter, including a search
                        // subset.
                        override fun onLayoutClick(position: Int) {
                            val i = Intent(activity, DetailHotlineActivity::class.java)
                            i.putExtra("hotlineDetail", mHotLineList!![position])
                            startActivity(i)
                        }
                    })
                } else {
                    mHotLineAdapater!!.setHotlineList(mHotLineList)
                    mHotLineAdapater!!.notifyDataSetChanged()
                }
            } else {
                mRecyclerView!!.visibility = View.GONE
                tvEmptyData!!.visibility = View.VISIBLE
                tvPullToRefresh!!.visibility = View.GONE
            }
        } else {
            mRecyclerView!!.visibility = View.GONE
            tvEmptyData!!.visibility = View.GONE
            tvPullToRefresh!!.visibility = View.VISIBLE
        }
    }

    /**
     * Matching is a case-sensitive substring test on the title: the query "Road" matches "Main
     * Road" but not "road works". An empty query restores the full type-filtered list.
     */
    fun getSearchResults() {
        if (searchQuery!!.isNotEmpty()) {
            val combinedHotlineList = ArrayList<HotLine>()
            for (i in mBaseHotLineList!!.indices) {
                val hotLineData = mBaseHotLineList!![i]
                if (hotLineData.title!!.contains(searchQuery!!)) {
                    combinedHotlineList.add(hotLineData)
                }
            }
            mHotLineList = combinedHotlineList
            prepareHotlineDetails()
        } else {
            mHotLineList = mBaseHotLineList
            prepareHotlineDetails()
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The search query stored in GlobalValues is only logged here and is not applied to the
        // list.
        Log.d(TAG, "Fragment Refreshed:" + type + ", Q:" + if (mGlobalValues!!.has("searchHotlineQuery")) {
            mGlobalValues!!.getString("searchHotlineQuery")
        } else {
            "None"
        })
        getSubmittedDetails()
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(WebServiceUrl.receiverName)
        // Paired with unregistration in onPause, so search broadcasts arrive only while the
        // fragment is resumed; the receiver was already built in onCreateView.
        requireActivity().registerReceiver(mBroadcastReceiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        requireActivity().unregisterReceiver(mBroadcastReceiver)
    }

    fun searchReceiver() {
        mBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val searchInt = intent.getStringExtra("searchQuery")
                searchQuery = searchInt
                // The query is stored for every type, but only the "All" fragment filters its
                // list; other types keep their full list.
                if (type == "All") {
                    getSearchResults()
                    Log.d(TAG, "Fragment Query:$searchInt")
                }
            }
        }
    }
}
