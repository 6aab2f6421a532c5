/*
 * Runs one multipart HTTP request off the main thread and passes the response text to a
 * DbResponseListener. The caller fills the parallel field lists (names/values,
 * fileNames/filevalues), sets a context or activity, the listener and the mode, then executes the
 * task with the URL as the first parameter. onPreExecute may show a progress dialog.
 * doInBackground sends the request through HttpConnect. onPostExecute delivers the result and
 * dismisses the dialog.
 */
package com.norbenor.live.webService

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.util.Log
import com.norbenor.live.R
import com.norbenor.live.utilities.CommonFuns
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.util.Scanner

class ConnectDb : AsyncTask<String, String, String>() {
    var bitmap: Bitmap? = null
    /**
     * Paired by index with filevalues: entry i is the form field name for the file at path
     * filevalues[i].
     */
    var fileNames = ArrayList<String>()
    /**
     * Paired by index with values; values needs at least as many entries as names, or the loop in
     * doInBackground throws and the task returns an empty string.
     */
    var names = ArrayList<String>()
    var values = ArrayList<String>()
    var filevalues = ArrayList<String>()
    /**
     * MODE_GET selects GET; any other value, including this default, selects POST.
     */
    var mode = -1
    var activity: Activity? = null
    var context: Context? = null
    /**
     * Must be set before the task finishes; otherwise onPostExecute's access throws and the catch
     * swallows it, so no callback happens.
     */
    private lateinit var listener: DbResponseListener
    private var showdialog = 1

    var dialog: ProgressDialog? = null
    /**
     * A ConnectException yields the connection_issue string only once setConnectionisValid has set
     * this to 1; otherwise the result stays empty.
     */
    private var iConnect = 0

    fun getShowdialog(): Int {
        return showdialog
    }

    // Any call turns the progress dialog off, whatever value is passed
    fun setShowdialog(showdialog: Int) {
        this.showdialog = 0
    }

    fun SendImage(filenames: String, filevalues: String) {
        fileNames.add(filenames)
        this.filevalues.add(filevalues)
    }

    /**
     * Reads filevalues at each index of filenames, so it must have at least as many entries.
     */
    fun SendImage(filenames: ArrayList<String>, filevalues: ArrayList<String>) {
        var i = 0
        while (i < filenames.size) {
            fileNames.add(filenames[i])
            this.filevalues.add(filevalues[i])
            i++
        }
    }

    fun SendImageUpdate(filenames: String, filevalues: String, bitmap: Bitmap?) {
        fileNames.add(filenames)
        this.filevalues.add(filevalues)
        this.bitmap = bitmap
    }

    fun setAppActivity(activity: Activity?) {
        this.activity = activity
        context = activity
    }

    fun setAppContext(context: Context?) {
        this.context = context
    }

    fun setListener(listener: DbResponseListener) {
        this.listener = listener
    }


    override fun onPreExecute() {
        super.onPreExecute()
        if (activity != null) CommonFuns.isNetworkConnected(activity!!)
        // A dialog needs context to be set, through setAppActivity or setAppContext, unless
        // setShowdialog was called first.
        if (showdialog == 1) {
            dialog = ProgressDialog.show(
                context!!, context!!.resources.getString(R.string.app_name),
                context!!.resources.getString(R.string.alert_dialog)
            )
        }
    }

    private fun CloseDialog() {
        if (dialog != null) dialog!!.dismiss()
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        try {
            listener.onServerResponse(result)
        } catch (ignored: Exception) {
        } finally {
            try {
                if (showdialog == 1) {
                    CloseDialog()
                }
            } catch (ignored: Exception) {
            }
        }
    }

    override fun doInBackground(vararg params: String?): String? {
        var s: String? = ""
        // The URL is read before the try, so a missing or null first parameter throws straight out
        // of the task.
        val real_URL = params[0]!!
        try {
            val connect = HttpConnect(real_URL)
            connect.connectForMultipart()
            if (mode == MODE_GET) {
                connect.SetMethod("GET")
            } else {
                connect.SetMethod("POST")
            }
            var i = 0
            while (i < names.size) {
                connect.addFormPart(names[i], values[i])
                i++
            }
            if (filevalues.size > 0) {
                var i = 0
                while (i < filevalues.size) {
                    // convertFileToByteArray returns null when the file can't be read, and that
                    // null is passed on as the part's bytes.
                    val fileInputBytes = convertFileToByteArray(File(filevalues[i]))
                    val selectedFilePath = filevalues[i]
                    // The part's file name is the last path segment, so "/sdcard/pics/a.jpg"
                    // becomes "a.jpg".
                    val imgName = selectedFilePath.split("/").toTypedArray()
                    val ImageName = imgName[imgName.size - 1]
                    connect.addFilePart(fileNames[i], ImageName, fileInputBytes)
                    i++
                }
            }
            connect.finishMultipart()
            s = connect.response
            Log.d("test", s!!)
        } catch (e: ConnectException) {
            Log.d("testz", e.message.toString())
            if (iConnect == 1) {
                s = context!!.resources.getString(R.string.connection_issue);
            }

        } catch (e: Throwable) {
            e.printStackTrace()
            Log.d("testz", s!!)
        }
        Log.d(
            "url response",
            "url response " + real_URL + " " + s + " " + names + values + fileNames + filevalues
        )
        return s
    }

    fun setConnectionisValid() {
        iConnect = 1
    }

    companion object {
        var MODE_GET = 1
        var MODE_POST = 2
        fun convertFileToByteArray(f: File?): ByteArray? {
            var byteArray: ByteArray? = null
            try {
                val inputStream: InputStream = FileInputStream(f)
                val byteBuffer = ByteArrayOutputStream()
                val bufferSize = 8192
                val buffer = ByteArray(bufferSize)
                var len: Int
                // use closes the stream even on error; each read copies up to 8192 bytes until
                // read returns -1 at end of file.
                inputStream.use { stream ->
                    while (stream.read(buffer).also { len = it } != -1) {
                        byteBuffer.write(buffer, 0, len)
                    }
                }
                byteArray = byteBuffer.toByteArray()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return byteArray
        }

        fun convertStreamToString(inputStream: InputStream?): String {
            // "\\A" matches only at the start of input, so one next() returns the whole stream; an
            // empty stream gives "".
            val s = Scanner(inputStream).useDelimiter("\\A")
            return if (s.hasNext()) s.next() else ""
        }
    }
}
