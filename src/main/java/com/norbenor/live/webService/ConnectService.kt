/*
 * Sends one HTTP request through OkHttp and hands the reply text to a DBResponseListen on the main
 * thread. A caller sets the method with setMode, the body type with setMediaType, the listener and
 * an activity, then either fills the parallel names/values lists or sets isJSON and puts raw JSON
 * in values[0], and finally calls execute. execute builds the body text, httpConnect builds and
 * enqueues the request, and the OkHttp callback sends every outcome through passResponse. Each
 * callback also closes the progress dialog that execute opened, unless setShowdialog has turned
 * the dialog off.
 */
package com.norbenor.live.webService

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.norbenor.live.R

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ConnectService {
    companion object {
        var TAG = "ConnectService"
        val MEDIA_TYPE_JSON: MediaType = MediaType.parse("application/json; charset=utf-8")!!
        val MEDIA_TYPE_JSON1: MediaType = MediaType.parse("application/json")!!
        val MEDIA_TYPE_FORM: MediaType = MediaType.parse("application/x-www-form-urlencoded")!!
        /**
         * Codes accepted by setMediaType; any other code leaves mMediaType unchanged.
         */
        var mediaTypeJSON = 1
        var mediaTypeFrom = 2
        var mediaTypeJSON1 = 3

        /**
         * Codes for setMode; for any other value, including the default 0, httpConnect sends
         * nothing.
         */
        var POST_METHOD = 1
        var GET_METHOD = 2
    }

    var mMediaType: MediaType? = null
    var client = OkHttpClient()
    var METHOD_TYPE: Int = 0
    var isJSON = false
    var fileNames = ArrayList<String>()
    var filevalues = ArrayList<String>()
    /**
     * Header names pair by index with headerValues, so headerValues needs at least as many
     * entries; only POST requests get these headers.
     */
    var headerNames: ArrayList<String>? = ArrayList<String>()
    var headerValues = ArrayList<String>()

    var context: Context? = null
    var activity: Activity? = null
    private var listener: DBResponseListen? = null
    private var mediaType = -1
    /**
     * Parallel field names and values read by convertDataToJSON; when isJSON is set, values[0]
     * holds the whole body instead.
     */
    var names = ArrayList<String>()
    var values = ArrayList<String>()

    /**
     * Starts at 1, which makes execute show the progress dialog.
     */
    private var showdialog = 1
    var dialog: ProgressDialog? = null

    fun setMode(type: Int) {
        METHOD_TYPE = type
    }

    fun setIsJSON(type: Boolean) {
        isJSON = type
    }

    fun getShowdialog(): Int {
        return showdialog
    }

    // Always turns the progress dialog off; the argument is ignored
    fun setShowdialog(showdialog: Int) {
        this.showdialog = 0
    }

    fun getMediaType(): Int {
        return mediaType
    }

    fun setMediaType(mediaType: Int) {
        this.mediaType = mediaType
        if (mediaType == mediaTypeJSON) {
            mMediaType = MEDIA_TYPE_JSON
        } else if (mediaType == mediaTypeFrom) {
            mMediaType = MEDIA_TYPE_FORM
        } else if (mediaType == mediaTypeJSON1) {
            mMediaType = MEDIA_TYPE_JSON1
        }
    }

    fun setAppActivity(activity: Activity?) {
        this.activity = activity
        this.context = activity
    }

    fun setListener(listener: DBResponseListen?) {
        this.listener = listener
    }

    private fun CloseDialog() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    fun execute(url: String?) {
        // The dialog uses context!!, so setAppActivity must be called first while the dialog is
        // on.
        if (showdialog == 1) {
            dialog = ProgressDialog.show(
                context,
                context!!.getString(R.string.app_name),
                "Processing... Please wait."
            )
        }
        // Only the integer field changes here; the body's content type still comes from
        // mMediaType, set by setMediaType.
        mediaType = mediaTypeJSON1
        var JSONData: String? = null
        if (isJSON) {
            JSONData = values[0]
        } else {
            JSONData = convertDataToJSON()
        }
        httpConnect(url, JSONData, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A non-empty message is passed alone; a null or empty one falls back to the
                // exception's toString. Every failure is reported as an error.
                if (e.message != null) {
                    if (e.message!!.isNotEmpty()) {
                        passResponse(e.message.toString(), false, true)
                        if (showdialog == 1) {
                            CloseDialog()
                        }
                    } else {
                        Log.d("TAGz", "Err:$e")
                        passResponse(e.toString(), false, true)
                        if (showdialog == 1) {
                            CloseDialog()
                        }
                    }
                } else {
                    Log.d("TAGz", "Err 1:$e")
                    passResponse(e.toString(), false, true)
                    if (showdialog == 1) {
                        CloseDialog()
                    }
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read as a string. isSuccessful is true only for codes 200 to 299, so
                // a 404 body reaches the listener with false.
                passResponse(
                    response.body()!!.string(),
                    response.isSuccessful,
                    false
                )
                if (showdialog == 1) {
                    CloseDialog()
                }
            }
        })
    }

    fun httpConnect(url: String?, json: String?, callback: Callback?): Call? {
        // Each call rebuilds the client with 40-second connect, write and read timeouts.
        client = client.newBuilder()
            .connectTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .build()

        var request: Request
        if (METHOD_TYPE == POST_METHOD) {
            val body: RequestBody = RequestBody.create(mMediaType, json)
            request = Request.Builder()
                .url(url)
                .post(body)
                .build()
            if (headerNames != null) {
                if (headerNames!!.size > 0) {
                    // Each pass rebuilds the request with one more header, so all headers build up
                    // on the final request.
                    for (i in 0..headerNames!!.size - 1) {
                        request = request.newBuilder()
                            .addHeader(headerNames!![i], headerValues[i]).build()
                    }
                }
            }
            val call: Call = client.newCall(request)
            call.enqueue(callback)
            return call
        } else if (METHOD_TYPE == GET_METHOD) {
            request = Request.Builder()
                .url(url)
                .get()
                .build()

            val call: Call = client.newCall(request)
            call.enqueue(callback)
            return call
        } else {
            // Neither POST nor GET: nothing is enqueued and the callback never runs, so the
            // listener gets no reply.
            return null
        }
    }

    fun convertDataToJSON(): String {
        try {
            val inputJSON = JSONObject()
            // Example: names [ids, q] with values ["[1,2]", "x"] give {"ids":[1,2],"q":"x"}. A
            // value that parses as a JSON array is nested as an array; any other value stays a
            // string.
            for (i in 0..names.size - 1) {
                if (isJsonArray(values[i])) {
                    inputJSON.put(names[i], JSONArray(values[i]))
                } else {
                    inputJSON.put(names[i], values[i])
                }
            }
            Log.d(TAG, "Input JSon:$inputJSON")
            return inputJSON.toString()
        } catch (e: JSONException) {
            // Any JSONException leaves an empty string as the body text.
            e.printStackTrace()
        }
        return ""
    }

    fun isJsonArray(json: String?): Boolean {
        return try {
            // The constructor throws JSONException unless the text is a JSON array, so "[1]" gives
            // true and "abc" gives false.
            JSONArray(json)
            true
        } catch (e: JSONException) {
            false
        }
    }

    // Delivers the result to the listener on the main thread
    fun passResponse(
        response: String?,
        isSuccess: Boolean,
        isError: Boolean
    ) {
        // Without a context nothing is posted and the listener is never called. The listener must
        // also be set, or the !! throws on the main thread.
        if (context != null) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    // Errors and replies outside 2xx both report false; only a successful HTTP
                    // response reports true.
                    if (isError) {
                        listener!!.onServerResponse(response, false)
                    } else if (isSuccess) {
                        listener!!.onServerResponse(response, true)
                    } else {
                        listener!!.onServerResponse(response, false)
                    }
                }
            })
        }
    }
}
