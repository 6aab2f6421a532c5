/*
 * Loads hotline entries from a web service and lists them in a RecyclerView, keeping only the
 * entries that match a type taken from the fragment arguments. onCreate, onCreateView and
 * onActivityCreated each map the "type" argument ("all", "submit", "accept") to 0, 1 or 2.
 * onCreateView sets up the views, checks connectivity and starts Gethotlinedata only when a
 * connection is present. The Volley response is parsed into HotLine objects and filtered by type
 * and status, then an adapter is built whose row clicks open a detail screen. The request queue is
 * created on first use and stopped in onDestroy.
 */
package com.norbenor.live.fragment

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.norbenor.live.R
import com.norbenor.live.activities.AddHotlineActivity
import com.norbenor.live.activities.DetailHotlineActivity
import com.norbenor.live.activities.HotlineActivity
import com.norbenor.live.adapter.HotLineAdapater
import com.norbenor.live.pojos.HotLine
import com.norbenor.live.utilities.ConnectionDetector
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.HotLineSearchListener
import com.norbenor.live.utilities.WebServiceUrl
import org.json.JSONArray
import org.json.JSONObject

class AllHotlineFragment : Fragment() {

    var hotlineActivity= HotlineActivity()

    var mHotLineList: MutableList<HotLine>? = null
    var mHotLineAdapater: HotLineAdapater? = null
    private var mRecyclerView: RecyclerView? = null
    var ImageHotlineAdd: FloatingActionButton? = null
    var mGlobalValues: GlobalValues? = null
    private var cd: ConnectionDetector? = null
    var isInternetEnable = true
    /**
     * Filter code: 0 keeps every entry, 1 keeps only Status "Submitted", 2 keeps only "Accepted".
     * It stays 0 when there are no arguments or "type" matches none of the three strings.
     */
    var type: Int = 0
    var getSearchListener: OnGetSearchListener? = null
    /**
     * Created by the first Gethotlinedata call, reused by later calls, and stopped in onDestroy.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mGlobalValues = GlobalValues(activity)
        val args = arguments
        if (args != null) {
            // args.get returns Any?, and == uses equals, so only a String equal to "all" matches.
            // Any other value leaves type unchanged.
            if (args.get("type") == "all") {
                type = 0
            }
            if (args.get("type") == "submit") {
                type = 1
            }
            if (args.get("type") == "accept") {
                type = 2
            }
        }
        mGlobalValues!!.getInt("hotline_type")

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_all_hotline,
                container, false)
        mGlobalValues = GlobalValues(activity)
        mRecyclerView = view.findViewById(R.id.recycler_all_hotline)
        ImageHotlineAdd = view.findViewById(R.id.image_add_hotline)

        cd = ConnectionDetector(activity)

        ImageHotlineAdd!!.setOnClickListener {
            val intent = Intent(activity, AddHotlineActivity::class.java)
            startActivity(intent)
        }

        // type is set again here before the fetch, so the filter follows the current arguments.
        val args = arguments
        if (args != null) {
            if (args.get("type") == "all") {
                type = 0
            }
            if (args.get("type") == "submit") {
                type = 1
            }
            if (args.get("type") == "accept") {
                type = 2
            }
        }

        mGlobalValues!!.getInt("hotline_type")

        mRecyclerView!!.layoutManager = LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false)


        // A new empty list is created for each view, so entries from an earlier view are dropped.
        // The response listener appends to this list.
        mHotLineList = ArrayList()



        // When offline, checkINTERNET shows a dialog and no request is sent, so the RecyclerView
        // gets no adapter.
        if (checkINTERNET()) {
            Gethotlinedata()
        }

        return view
    }

    /**
     * Returns the connection state and shows the no-internet dialog as a side effect when it is
     * false.
     */
    private fun checkINTERNET(): Boolean {
        if (!cd!!.isConnectingToInternet) {
            alert(resources
                    .getString(R.string.no_internet))

            return false
        } else {

            return true
        }
    }
    fun alert(message: String) {
        val dialog = AlertDialog.Builder(activity)
        dialog.setMessage(message)
        // The null listener means the button only dismisses the dialog.
        dialog.setNeutralButton(resources.getString(R.string.ok), null)
        dialog.create().show()
    }
    /**
     * Sends an authorized GET request and shows a progress dialog. Both the success and error
     * listeners dismiss that dialog before doing anything else.
     */
    fun Gethotlinedata() {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setMessage("Loading...")
        val stringRequest = object : StringRequest(Request.Method.GET, WebServiceUrl.GET_HOTLINE_SUBMITTED,
                Response.Listener<String> { results ->
                    Log.d("Result", results)
                    progressDialog.dismiss()
                    try {
                        var jsonobject: JSONObject

                        // The body must be a top-level JSON array. A JSON object or plain text
                        // throws here and ends up in the catch block.
                        val jsonArray = JSONArray(results)
                        var i = 0
                        val len = jsonArray.length()
                        // The len > 0 guard keeps the do-while loop from reading index 0 of an
                        // empty array. An empty result still gets an empty adapter below.
                        if (len > 0) {
                            do {
                                jsonobject = jsonArray.getJSONObject(i)
                                // getString and getBoolean throw when a key is missing, which
                                // aborts the whole parse. optString for Comments and Profile
                                // returns a default instead of throwing.
                                val OnlineID = jsonobject.getString("OnlineID")
                                val SubmittedDate = jsonobject.getString("SubmittedDate")
                                val Title = jsonobject.getString("Title")
                                val Status = jsonobject.getString("Status")
                                val Comments = jsonobject.optString("Comments")
                                val Details = jsonobject.getString("Details")
                                val FileDetails = jsonobject.getString("FileDetails")
                                val HasFile = jsonobject.getBoolean("HasFile")
                                val Location = jsonobject.getString("Location")
                                val Profile = jsonobject.optString("Profile")


                                val mhotLine = HotLine()
                                mhotLine.suggestioNo = OnlineID
                                mhotLine.date = SubmittedDate
                                mhotLine.status = Status
                                mhotLine.title = Title
                                mhotLine.comments = Comments
                                mhotLine.details = Details
                                mhotLine.fileDetails = FileDetails
                                mhotLine.isHasFile = HasFile
                                mhotLine.location = Location
                                // OnlineID fills both suggestioNo and onlineID.
                                mhotLine.onlineID = OnlineID
                                mhotLine.profile = Profile
                                // Example: with type 1, an entry with Status "Accepted" is
                                // skipped. With type 0, every parsed entry is added whatever its
                                // status.
                                if (type == 0 || (type == 1 && Status == "Submitted") || (type == 2 && Status == "Accepted")) {
                                    mHotLineList!!.add(mhotLine)
                                }
                                i++
                            } while (i < len)
                        }
                        Log.d("My App", results)

                             // The adapter wraps the same mHotLineList, so the positions passed to
                             // onLayoutClick index straight into it.
                             mHotLineAdapater = HotLineAdapater(activity, mHotLineList)
                             mRecyclerView!!.adapter = mHotLineAdapater

                                if (mHotLineAdapater != null) {
                                    mHotLineAdapater!!.setAddClickListener(object : HotLineAdapater.AddClickListener{

                                        override fun onLayoutClick(position: Int) {
                                            val intent = Intent(activity, DetailHotlineActivity::class.java)
                                            // putExtra accepts this only because HotLine is
                                            // Serializable or Parcelable. The detail screen reads
                                            // the entry under the key "hotlineDetail".
                                            intent.putExtra("hotlineDetail", mHotLineList!!.get(position))
                                            startActivity(intent)

                                        }
                                    })

                                }

                    } catch (e: Throwable) {
                        // Throwable also catches failures from the adapter setup above, not only
                        // JSON errors, and all of them show the same connection-issue toast.
                        Log.e("My App", "Could not parse malformed JSON: \"" + results + "\"")
                        activity?.let { Toast.makeText(it, it.resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show() }
                    }
                }, Response.ErrorListener { error ->
            progressDialog.dismiss()
            Log.d("Result Error", error.toString())
            activity?.let { Toast.makeText(it, it.resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show() }
        }) {
            // The header value is WebServiceUrl.athuorization followed by the stored
            // "access_token". It is evaluated when Volley asks for the headers.
            override fun getHeaders(): MutableMap<String, String> =
                    hashMapOf("Authorization" to WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token"))
        }
        // 20-second timeout, zero retries and a backoff multiplier of 1.0, so each call makes
        // exactly one attempt.
        stringRequest.retryPolicy = DefaultRetryPolicy(20000,
                0, 1.0f)
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(activity)
        requestQueue!!.add(stringRequest)
        // The dialog is shown after the request is queued. Volley delivers its listeners on the
        // main thread, so dismiss always runs after this show.
        progressDialog.show()
    }
    override fun onDestroy() {
        super.onDestroy()
        // Stopping the queue halts its dispatchers, so queued requests are not processed after the
        // fragment is destroyed.
        requestQueue?.stop()
    }
    /**
     * Callback contract for handing over a HotLineSearchListener.
     */
    interface OnGetSearchListener {
        fun onGetSearchListen(listener: HotLineSearchListener)
    }
    /**
     * The response listener reads type only when the response arrives, so a value set here before
     * then is the one the filter uses.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val args = arguments
        if (args != null) {
            if (args.get("type") == "all") {
                type = 0
            }
            if (args.get("type") == "submit") {
                type = 1
            }
            if (args.get("type") == "accept") {
                type = 2
            }
        }
    }

}
