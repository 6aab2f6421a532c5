/*
 * Shows hotline submissions fetched from a web service, keeping only those whose status matches
 * the type passed in the arguments, and narrows them by title when a search broadcast arrives. A
 * request is sent when the view is created, again in onActivityCreated and on each
 * pull-to-refresh. Each response rebuilds mBaseHotLineList, which mHotLineList then aliases, and
 * prepareHotlineDetails switches between the list, the empty text and the refresh hint. Searches
 * always filter mBaseHotLineList into a new list, so mHotLineList is either that base list or a
 * filtered copy. The search receiver is built in onCreateView, registered in onResume and
 * unregistered in onPause.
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

class AcceptedHotlineFragment : Fragment() {
    var rootView: View? = null
    var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    var mRecyclerView: RecyclerView? = null

    var mHotLineAdapater: HotLineAdapater? = null
    var mHotLineList: ArrayList<HotLine>? = null
    var mBaseHotLineList: ArrayList<HotLine>? = null

    var tvEmptyData: TextView? = null
    var tvPullToRefresh: TextView? = null
    var mProgressBar: ProgressBar? = null

    var mGlobalValues: GlobalValues? = null


    var TAG = "AcceptedHotLineListDts"
    /**
     * Picks which items are kept from each response: "All" keeps every item, and any other value
     * keeps only items whose status equals it exactly. Only the "Accepted" instance reacts to
     * search broadcasts.
     */
    var type: String? = ""
    /**
     * Replaced by each search broadcast. An empty value restores the full base list.
     */
    var searchQuery: String? = ""

    /**
     * Built by searchReceiver during onCreateView, so it already exists when onResume registers
     * it.
     */
    private var mBroadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_hotline, container, false)
        initViews()
        mHotLineList = ArrayList()
        mBaseHotLineList = ArrayList()
        if (arguments != null) {
            if (arguments?.containsKey("hotlineType")!!) {
                type = arguments?.getString("hotlineType")
            }
            if (arguments?.containsKey("hotlineList")!!) {
                // The passed list is shown only until the first response succeeds, because
                // onResponse replaces mBaseHotLineList.
                mBaseHotLineList = arguments?.getParcelableArrayList("hotlineList")
            }
        }
        // getParcelableArrayList can return null, and later code dereferences mBaseHotLineList
        // with !!, so an empty list is put in its place.
        if (mBaseHotLineList == null) {
            mBaseHotLineList = ArrayList()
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
        // A pull-to-refresh runs the same request; both callbacks clear the refreshing spinner.
        mSwipeRefreshLayout!!.setOnRefreshListener {
            getSubmittedDetails()
        }
    }

    fun getSubmittedDetails() {
        mProgressBar!!.visibility = View.VISIBLE
        // The Authorization header is the prefix from WebServiceUrl joined with the stored
        // access_token.
        AndroidNetworking.get(WebServiceUrl.GET_HOTLINE_SUBMITTED)
                .setTag("Personal Details")
                .addHeaders(
                        "Authorization",
                        WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token")
                )
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String) {
                        Log.d("TAGW", "Server Response:$response")
                        mProgressBar!!.visibility = View.GONE
                        mSwipeRefreshLayout!!.isRefreshing = false

                        try {
                            // A fresh list is started, so items from earlier responses are dropped
                            // instead of appended to.
                            mBaseHotLineList = ArrayList()
                            val jsonObject = JSONArray(response)
                            var length = jsonObject.length()
                            if (length > 0) {
                                for (i in 0 until length) {
                                    val subJSONObject = jsonObject.getJSONObject(i)
                                    val hotlineObject = HotLine()
                                    // suggestioNo and onlineID are both filled from the same
                                    // "OnlineID" field.
                                    hotlineObject.suggestioNo =subJSONObject.getString("OnlineID")
                                    hotlineObject.date = subJSONObject.getString("SubmittedDate")
                                    hotlineObject.status = subJSONObject.getString("Status")
                                    hotlineObject.title = subJSONObject.getString("Title")
                                    hotlineObject.onlineID = subJSONObject.getString("OnlineID")
                                    hotlineObject.complaintNo = subJSONObject.getString("ComplaintNo")
                                    hotlineObject.location = subJSONObject.getString("Location")
                                    // Location comes as "latitude,longitude"
                                    if (hotlineObject.location?.length!! > 0) {
                                        // For "12.5,77.6" this gives latitude 12.5 and longitude
                                        // 77.6. For "12.5" the missing second part makes the
                                        // longitude 0.0, and a part that is not a number also
                                        // becomes 0.0.
                                        val locations: List<String> = hotlineObject.location?.split(",")!!
                                        hotlineObject.latitude = locations[0].toDoubleOrNull() ?: 0.0
                                        hotlineObject.longitude = locations.getOrNull(1)?.toDoubleOrNull() ?: 0.0
                                    } else {
                                        hotlineObject.latitude = 0.0
                                        hotlineObject.longitude = 0.0
                                    }

                                    // For type "Accepted", an item with status "Accepted" is kept
                                    // and one with status "Rejected" is skipped.
                                    if (type == "All") {
                                        mBaseHotLineList!!.add(hotlineObject)
                                    } else if (type == hotlineObject.status) {
                                        mBaseHotLineList!!.add(hotlineObject)
                                    }
                                }
                            }

                            // The current searchQuery is not applied again here, so after a
                            // refresh the full matching list is shown.
                            mHotLineList = mBaseHotLineList
                            prepareHotlineDetails()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            mHotLineList = mBaseHotLineList
                            prepareHotlineDetails()
                            activity?.let { Toast.makeText(it, it.resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show() }
                        }
                    }

                    // The lists and the views stay as they were, apart from the progress bar and
                    // the spinner being hidden.
                    override fun onError(anError: ANError) {
                        mProgressBar!!.visibility = View.GONE
                        mSwipeRefreshLayout!!.isRefreshing = false
                        activity?.let { Toast.makeText(it, it.resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show() }
                        Log.d("TAGW", "Error Response:" + anError.errorBody)
                    }
                })

    }

    /**
     * Three view states: null list shows the pull-to-refresh hint, an empty list shows the empty
     * text, and any items show the RecyclerView.
     */
    fun prepareHotlineDetails() {
        if (mHotLineList != null) {
            if (mHotLineList!!.size > 0) {
                mRecyclerView!!.visibility = View.VISIBLE
                tvEmptyData!!.visibility = View.GONE
                tvPullToRefresh!!.visibility = View.GONE
                // The adapter, its layout manager and its click listener are set up only once.
                // Later calls only swap the list.
                if (mHotLineAdapater == null) {
                    mHotLineAdapater = HotLineAdapater(activity, mHotLineList)
                    val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                    mRecyclerView!!.layoutManager = layoutManager
                    mRecyclerView!!.itemAnimator = DefaultItemAnimator()
                    mRecyclerView!!.adapter = mHotLineAdapater
                    mHotLineAdapater!!.notifyDataSetChanged()
                    mHotLineAdapater!!.setAddClickListener(object : HotLineAdapater.AddClickListener {
                        override fun onLayoutClick(position: Int) {
                            val intent = Intent(activity, DetailHotlineActivity::class.java)
                            // mHotLineList is read when the click happens, so the position indexes
                            // the list currently shown, whether it is filtered or the full one.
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

    fun getSearchResults() {
        if (searchQuery?.isEmpty()!!) {
            // Only drop a filtered copy, never the base list itself
            if (mHotLineList!! !== mBaseHotLineList) {
                mHotLineList!!.clear()
            }
            // After this, mHotLineList aliases the base list again, so a later empty query must
            // not clear it. The identity check above guards against that.
            mHotLineList = mBaseHotLineList
            prepareHotlineDetails()
        } else {
            val filteredHotLineList = ArrayList<HotLine>()
            // Filtering always starts from the full base list, so changing the query from "Road b"
            // to "Road" widens the results again.
            for (i in mBaseHotLineList!!.indices) {
                val hotlineObject = mBaseHotLineList!![i]
                // contains is case-sensitive: the query "Road" matches "Road block" but not "road
                // block".
                if (hotlineObject.title!!.contains(searchQuery!!)) {
                    filteredHotLineList.add(hotlineObject)
                }
            }
            mHotLineList = filteredHotLineList
            prepareHotlineDetails()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The logged query comes from the stored "searchHotlineQuery" value, not from searchQuery.
        Log.d(TAG, "Fragment Refreshed:" + type + ", Q:" + if(mGlobalValues!!.has("searchHotlineQuery")) mGlobalValues!!.getString("searchHotlineQuery") else "None")
        getSubmittedDetails();
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(WebServiceUrl.receiverName)
        // This pairs with the unregister in onPause. Android throws IllegalArgumentException when
        // a receiver that is not registered is unregistered, so the two calls must stay balanced.
        requireActivity().registerReceiver(mBroadcastReceiver, filter)
    }

    override fun onPause() {
        super.onPause()
        requireActivity().unregisterReceiver(mBroadcastReceiver)
    }

    fun searchReceiver() {
        mBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Every instance stores the query, but only the "Accepted" one filters its list
                // and logs it.
                searchQuery = intent.getStringExtra("searchQuery")
                if (type == "Accepted") {
                    getSearchResults()
                    Log.d(TAG, "Fragment Query:$searchQuery")
                }
            }
        }
    }

}
