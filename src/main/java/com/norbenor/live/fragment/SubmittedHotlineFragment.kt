/*
 * Shows hotline entries fetched from a web service, narrowed to the type passed in the fragment
 * arguments, with pull-to-refresh and a title search driven by a broadcast. onCreateView binds the
 * views, reads the arguments, starts a fetch and builds the search receiver, and onActivityCreated
 * fetches again. Each successful response rebuilds mBaseHotLineList and points mHotLineList at
 * that same object, and prepareHotlineDetails then shows the list, an empty message or a
 * pull-to-refresh hint. The receiver is registered in onResume and unregistered in onPause, so
 * searches are only handled while the fragment is resumed.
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

class SubmittedHotlineFragment: Fragment() {
    var rootView: View? = null
    var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    var mRecyclerView: RecyclerView? = null
    var mProgressBar: ProgressBar? = null
    private var mBroadcastReceiver: BroadcastReceiver? = null
    var mHotLineAdapater: HotLineAdapater? = null
    /**
     * The list the adapter shows and item clicks index into; it is either the same object as
     * mBaseHotLineList or a filtered copy made by a search.
     */
    var mHotLineList: ArrayList<HotLine>? = null
    /**
     * Entries that passed the type filter in the latest response; searches filter this list and
     * never change it.
     */
    var mBaseHotLineList: ArrayList<HotLine>? = null
    var tvEmptyData: TextView? = null
    var tvPullToRefresh: TextView? = null
    var TAG = "SubmittedHotLineListDts"
    /**
     * "All" keeps every fetched entry; any other value keeps only entries whose status equals it
     * exactly.
     */
    var type: String? = ""
    var searchQuery: String? = ""
    var mGlobalValues: GlobalValues? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_hotline, container, false)

        initViews()
        mHotLineList = ArrayList()
        mBaseHotLineList = ArrayList()
        val bundle = arguments
        if (bundle != null) {
            if (bundle.containsKey("hotlineType")) {
                type = bundle.getString("hotlineType")
            }
            if (bundle.containsKey("hotlineList")) {
                // getParcelableArrayList can return null, which the check below replaces with an
                // empty list; this list is not displayed until a fetch response calls
                // prepareHotlineDetails.
                mBaseHotLineList = bundle.getParcelableArrayList<HotLine>("hotlineList")
            }
        }
        if (mBaseHotLineList == null) {
            mBaseHotLineList = ArrayList()
        }
        // onActivityCreated calls this again, so the first display sends two requests.
        getSubmittedDetails()
        // The receiver has to exist before onResume registers it, and onResume runs after
        // onCreateView.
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

        // A swipe re-runs the fetch; both the response and error callbacks turn the refreshing
        // indicator off.
        mSwipeRefreshLayout!!.setOnRefreshListener { getSubmittedDetails() }
    }


    fun getSubmittedDetails() {
        mProgressBar!!.visibility = View.VISIBLE
        // The Authorization header is the fixed prefix from WebServiceUrl joined directly to the
        // stored access_token.
        AndroidNetworking.get(WebServiceUrl.GET_HOTLINE_SUBMITTED)
                .setTag("Personal Details")
                .addHeaders("Authorization", WebServiceUrl.athuorization +
                        mGlobalValues!!.getString("access_token"))
                .setPriority(Priority.MEDIUM).build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String) {
                        Log.d("TAGW", "Server Response:$response")
                        mProgressBar!!.visibility = View.GONE
                        mSwipeRefreshLayout!!.isRefreshing = false

                        try {
                            // A new list per response keeps earlier results from piling up; an
                            // active search query is not reapplied, so the full list is shown
                            // again after a refresh.
                            mBaseHotLineList = ArrayList()
                            val jsonArray = JSONArray(response)
                            if (jsonArray.length() > 0) {
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject = jsonArray.getJSONObject(i)
                                    val hotLine = HotLine()

                                    // getString throws JSONException when a key is missing, which
                                    // jumps to the catch block with only the entries added before
                                    // that element.
                                    hotLine.suggestioNo = jsonObject.getString("OnlineID")
                                    hotLine.date = jsonObject.getString("SubmittedDate")
                                    hotLine.status = jsonObject.getString("Status")
                                    hotLine.title = jsonObject.getString("Title")
                                    hotLine.onlineID = jsonObject.getString("OnlineID")
                                    hotLine.complaintNo = jsonObject.getString("ComplaintNo")
                                    hotLine.location = jsonObject.getString("Location")
                                    // Location is sent as "latitude,longitude"
                                    if ((hotLine.location?.isNotEmpty())!!) {
                                        // For example "12.5,77.3" gives latitude 12.5 and
                                        // longitude 77.3, "12.5" gives longitude 0.0 through
                                        // getOrNull, and a part that is not a number becomes 0.0.
                                        val latLong = hotLine.location!!.split(",").toTypedArray()
                                        hotLine.latitude = latLong[0].toDoubleOrNull() ?: 0.0
                                        hotLine.longitude = latLong.getOrNull(1)?.toDoubleOrNull() ?: 0.0
                                    } else {
                                        hotLine.latitude = 0.0
                                        hotLine.longitude = 0.0
                                    }
                                    // A type of "Draft" against a status of "Submitted" drops the
                                    // entry, and the comparison is case-sensitive.
                                    if (type == "All") {
                                        mBaseHotLineList!!.add(hotLine)
                                    } else {
                                        if (type == hotLine.status) {
                                            mBaseHotLineList!!.add(hotLine)
                                        }
                                    }
                                }
                            }
                            // From here both fields refer to the same list object.
                            mHotLineList = mBaseHotLineList

                            prepareHotlineDetails()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            // A parse failure still shows whatever entries were added to the new
                            // base list before the bad element.
                            mHotLineList = mBaseHotLineList
                            prepareHotlineDetails()
                            activity?.let { Toast.makeText(it, it.resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show() }
                        }
                    }

                    // On error the lists are left as they were, so the previous results stay on
                    // screen.
                    override fun onError(anError: ANError) {
                        mProgressBar!!.visibility = View.GONE
                        mSwipeRefreshLayout!!.isRefreshing = false
                        activity?.let { Toast.makeText(it, it.resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show() }
                        Log.d("TAGW", "Error Response:" + anError.errorBody)
                    }
                })
    }



    /**
     * Picks one of three states: a non-empty list shows the RecyclerView, an empty list shows the
     * empty message, and a null list shows the pull-to-refresh hint.
     */
    fun prepareHotlineDetails() {
        if (mHotLineList != null) {
            if (mHotLineList!!.size > 0) {
                mRecyclerView!!.visibility = View.VISIBLE
                tvEmptyData!!.visibility = View.GONE
                tvPullToRefresh!!.visibility = View.GONE
                // The adapter, layout manager and click listener are set up only once; later calls
                // hand the adapter the current list instead.
                if (mHotLineAdapater == null) {
                    mHotLineAdapater = HotLineAdapater(activity, mHotLineList)
                    val mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                    mRecyclerView!!.layoutManager = mLayoutManager
                    mRecyclerView!!.itemAnimator = DefaultItemAnimator()
                    mRecyclerView!!.adapter = mHotLineAdapater
                    mHotLineAdapater!!.notifyDataSetChanged()
                    mHotLineAdapater!!.setAddClickListener(object : HotLineAdapater.AddClickListener {
                        override fun onLayoutClick(position: Int) {
                            val intent = Intent(activity, DetailHotlineActivity::class.java)
                            // mHotLineList is read when the click happens, so the position points
                            // into the list currently shown, including a filtered search result.
                            intent.putExtra("hotlineDetail", mHotLineList!![position])
                            startActivity(intent)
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
     * Matching is a case-sensitive substring test on the title, so "Road" matches "Road block" but
     * not "road block".
     */
    fun getSearchResults() {
        if (searchQuery!!.length != 0) {
            val tempList = ArrayList<HotLine>()
            for (i in mBaseHotLineList!!.indices) {
                val hotLine = mBaseHotLineList!![i]
                if (hotLine.title!!.contains(searchQuery!!)) {
                    tempList.add(hotLine)
                }
            }
            mHotLineList = tempList
            prepareHotlineDetails()
        } else {
            // The current list may be the base list itself; clearing it would drop all data
            if (mHotLineList !== mBaseHotLineList) {
                // This is only reached when the current list is a filtered copy made by an earlier
                // search.
                mHotLineList!!.clear()
            }
            mHotLineList = mBaseHotLineList
            prepareHotlineDetails()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The logged query comes from the value stored in GlobalValues, not from searchQuery.
        Log.d(TAG, "Fragment Refreshed:$type, Q:" + if (mGlobalValues!!.has("searchHotlineQuery")) mGlobalValues!!.getString("searchHotlineQuery") else "None")
        getSubmittedDetails()
    }

    override fun onResume() {
        super.onResume()
        val mIntentFilter = IntentFilter(WebServiceUrl.receiverName)
        // Registration is paired with the unregister call in onPause, so the receiver is only
        // registered while the fragment is resumed.
        requireActivity().registerReceiver(mBroadcastReceiver, mIntentFilter)
    }

    override fun onPause() {
        super.onPause()
        requireActivity().unregisterReceiver(mBroadcastReceiver)
    }


    fun searchReceiver() {
        mBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val query = intent.getStringExtra("searchQuery")
                // The query is stored on every instance, but only the instance whose type is
                // "Submitted" filters its list right away.
                searchQuery = query
                if (type == "Submitted") {
                    getSearchResults()
                    Log.d(TAG, "Fragment Query:$query")
                }
            }
        }
    }
}
