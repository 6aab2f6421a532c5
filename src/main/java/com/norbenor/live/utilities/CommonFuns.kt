/*
 * A singleton of Android helpers: connectivity checks that fall back to a dialog or toast,
 * reformatting of date and time strings between fixed SimpleDateFormat patterns, a background
 * reverse-geocoding lookup that posts to a Handler, deletion of an image folder under external
 * storage, a localized toast from a JSON response and PBKDF2 password hashing. One ProgressBar
 * slot and one ProgressDialog slot are shared by every caller. The bar must be stored through
 * setProgress before CustomWebViewClient handles a page, since both of its callbacks dereference
 * it with !!. The dialog slot is filled by showProgressDialog and cleared by stopProgressDialog,
 * and isShowDialog reads it.
 */
package com.norbenor.live.utilities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.norbenor.live.R

import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import org.json.JSONException
import org.json.JSONObject

object CommonFuns {

    //Progress Bar
    private var progress: ProgressBar? = null

    //Progress Dialog
    private var mProgressDialog: ProgressDialog? = null

    /**
     * Built once, when the object is first touched, from the external storage root plus a ".SM"
     * folder name.
     */
    private val  uploadImagePath  : String =  Environment.getExternalStorageDirectory().toString() + File.separator + ".SM"

    /**
     * Only a File handle; nothing here creates the folder, and deleteUploadImageFolder removes it.
     */
    private val newFile = File(uploadImagePath)

    /**
     * Returns true as soon as an active network info object exists; otherwise it shows the OK-only
     * alert. Any exception is swallowed and leaves the result false.
     */
    fun isNetworkConnected(context: Activity): Boolean {
        var isConnected = false
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo

            if (activeNetworkInfo != null) {
                isConnected = true
            } else {
                ShowAlertMessage(context)
            }
        } catch (ex: Exception) {

        }
        return isConnected
    }

    /**
     * Same check for a plain Context, reporting a missing network with a toast instead of a
     * dialog.
     */
    fun isNetworkConnectedcontext(context: Context): Boolean {
        var isConnected = false
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo

            if (activeNetworkInfo != null) {
                isConnected = true
            } else {
                Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show()
            }
        } catch (ex: Exception) {

        }
        return isConnected
    }

    /**
     * Variant whose alert closes the calling activity once OK is tapped.
     */
    fun isNetworkConnectedTofinish(context: Activity): Boolean {
        var isConnected = false
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo

            if (activeNetworkInfo != null) {
                isConnected = true
            } else {
                ShowAlertMessageFinish(context)
            }
        } catch (ex: Exception) {

        }
        return isConnected
    }

    fun ShowAlertMessage(activity: Activity?) {
        // A null activity throws here, despite the nullable parameter.
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage("Please check your internet connection")
        builder.setPositiveButton("OK") { dialog, id ->
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Overload with the app name as title and the caller's message; its OK button only dismisses.
     */
    fun ShowAlertMessage(activity: Activity,smg : String?) {

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(smg)
        builder.setTitle(activity.getString(R.string.app_name))
        builder.setPositiveButton("OK") { dialog, id ->
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    fun ShowAlertMessageFinish(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Please check your internet connection")
        builder.setTitle(activity.getString(R.string.app_name))
        // finish runs only from the OK button; dismissing the dialog any other way leaves the
        // activity open.
        builder.setPositiveButton("OK") { dialog, id -> activity.finish() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    fun GetDeviceId(activity: Activity): String {
        val deviceUuid = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        return deviceUuid
    }

    fun ShowToast(activity: Activity?, sMsg: String?) {
        Toast.makeText(activity, sMsg, Toast.LENGTH_SHORT).show()
    }


    /**
     * Turns "MM/dd/yyyy" into "yyyy-MM-dd"; on a ParseException the empty outDate is returned.
     * SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of failing.
     */
    fun DateConversionToYYMMDD(datemmddyy: String?): String {
        val inFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        val outDate = ""
        try {

            val date = inFormat.parse(datemmddyy)
            val outFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

            return outFormat.format(date)

        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return outDate
    }

    /**
     * Inverse of DateConversionToYYMMDD, with the same empty-string result on a ParseException.
     */
    fun DateConversionToMMDDYY(dateyymmdd: String?): String {
        val inFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val outDate = ""
        try {

            val date = inFormat.parse(dateyymmdd)
            val outFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)

            return outFormat.format(date)

        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return outDate
    }

    /**
     * With no Locale given, the AM/PM marker follows the device's default locale; under English,
     * "14:05:00" becomes "02:05 PM".
     */
    fun TimeConversion24ToAMPM(input_date: String?): String {
        val inputFormat: DateFormat = SimpleDateFormat("HH:mm:ss")
        val reqFormat: DateFormat = SimpleDateFormat("hh:mm a")
        var input_Date = ""
        try {
            input_Date = reqFormat.format(inputFormat.parse(input_date))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return input_Date
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" and writes day first with a 12-hour clock, e.g. time 18:30:00
     * comes out as 06:30 PM after the date.
     */
    fun DateConversionToDateTimeAMrPM(dateyymmdd: String?): String {
        val inFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val reqFormat: DateFormat = SimpleDateFormat("dd-MM-yyyy hh:mm a")
        var outDate = ""

        try {

            val date = inFormat.parse(dateyymmdd)

            outDate = reqFormat.format(date)

        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return outDate
    }

    /**
     * Reverse of TimeConversion24ToAMPM: "02:05 PM" becomes "14:05:00". Parsing the marker also
     * depends on the default locale.
     */
    fun TimeConversionAMPMTo24(input_date: String?): String {
        val reqFormat: DateFormat = SimpleDateFormat("hh:mm a")
        val inputFormat: DateFormat = SimpleDateFormat("HH:mm:ss")
        var input_Date = ""
        try {
            input_Date = inputFormat.format(reqFormat.parse(input_date))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return input_Date
    }

    /**
     * Here reqFormat is the parser and inputFormat the formatter; the time part is dropped and
     * only "yyyy-MM-dd" is kept.
     */
    fun DateConversionDateOnly(input : String?): String {
        val reqFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val inputFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd")
        var input_Date = ""
        try {
            input_Date = inputFormat.format(reqFormat.parse(input))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return input_Date
    }


    // get current date and time
    fun currentDateTime() : String {
        // Local time in the default zone; MMM gives the month abbreviation in the default locale.
        val c = Calendar.getInstance()
        val df = SimpleDateFormat("dd-MMM-yyyy HH:mm:ss")
        val formattedDate = df.format(c.time)
        return formattedDate
    }

    fun showSettingsAlert(activity : Activity) {
        // Uses the framework AlertDialog builder, not the appcompat one used above.
        val alertDialog = android.app.AlertDialog.Builder(activity)

        // Setting Dialog Title
        alertDialog.setTitle(activity.resources.getString(R.string.user_setting))

        // Setting Dialog Message
        alertDialog.setMessage(activity.resources.getString(R.string.location_settings))

        // On pressing Settings button
        alertDialog.setPositiveButton(activity.resources.getString(R.string.user_setting)) { dialog, which ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // Starts the location settings screen without waiting for a result; callers must check
            // again when they resume.
            activity.startActivity(intent)
        }

        // on pressing cancel button
        alertDialog.setNegativeButton(activity.resources.getString(R.string.alert_cancel)) { dialog, which -> dialog.cancel() }

        // Showing Alert Message
        alertDialog.show()
    }

    /**
     * getFromLocation blocks, so the lookup runs on a new thread, and the result comes back as a
     * Message sent to handler. If context is null, no message is sent at all.
     */
    fun getAddressFromLocation(latitude: Double, longitude: Double, context: Context?, handler: Handler?) {

        try {
            val thread = object : Thread() {
                override fun run() {
                    if(context != null){
                        val geocoder = Geocoder(context, Locale.getDefault())
                        var result: String? = null
                        var no = ""
                        var city = ""
                        var province = ""
                        var street = ""
                        try {
                            // At most one candidate address is requested.
                            val list = geocoder.getFromLocation(
                                latitude, longitude, 1
                            )
                            if (list != null && list.size > 0) {
                                val address = list[0]
                                // sending back all address lines followed by locality, postal code and country
                                val sb = StringBuilder()
                                val maxAddressLineIndex = address.maxAddressLineIndex
                                if (maxAddressLineIndex >= 0) {
                                    var i = 0
                                    do {
                                        sb.append(address.getAddressLine(i++)).append("\n")
                                    } while (i <= maxAddressLineIndex)
                                }

                                no = address.subThoroughfare ?: ""

                                if (address.thoroughfare != null) {
                                    // A non-empty thoroughfare is joined to subLocality with a
                                    // comma; an empty one leaves only subLocality.
                                    street = if (address.thoroughfare.isNotEmpty()) {
                                        address.thoroughfare+","+address.subLocality
                                    }else{
                                        address.subLocality ?: ""
                                    }
                                }

                                city = address.locality ?: ""
                                province = address.adminArea ?: ""
                                // Locality, postal code and country are appended after the address
                                // lines, one per line.
                                result = sb
                                    .append(address.locality)
                                    .append("\n")
                                    .append(address.postalCode)
                                    .append("\n")
                                    .append(address.countryName).toString()
                            }
                        } catch (e: IOException) {
                            Log.e("tag", "Unable connect to Geocoder", e)
                        } finally {
                            // The finally block runs whether the lookup found an address, found
                            // none or failed with IOException, so the handler still gets a message
                            // in those cases.
                            val message = Message.obtain()
                            // The target must be set by hand because the message comes from
                            // Message.obtain, not from the handler.
                            message.target = handler
                            if (result != null) {
                                message.what = 1
                                val b = Bundle()
                                result = ("Latitude: " + latitude + " Longitude: " + longitude
                                        + "\n\nAddress:\n" + result)
                                // The no, city, province and street keys are filled only on
                                // success; the failure branch sets just "address".
                                b.putString("no", no)
                                b.putString("city", city)
                                b.putString("province",province)
                                b.putString("street",street)
                                b.putString("address", result)
                                message.data = b
                            } else {
                                // what is 1 in both branches, so receivers tell success from
                                // failure only by the bundle contents.
                                message.what = 1
                                val b = Bundle()
                                result = ("Latitude: " + latitude + " Longitude: " + longitude
                                        + "\n Unable to get address for this lat-long.")
                                b.putString("address", result)
                                message.data = b
                            }
                            message.sendToTarget()
                        }
                    }
                }
            }
            // The surrounding try covers only creating and starting the thread; exceptions inside
            // run are not caught there.
            thread.start()
        } catch (e: Exception) {
            println("Error:" + e.message)
        }

    }

    fun getUploadImagePath(): String {
        return uploadImagePath
    }

    fun getNewFile(): File {
        return newFile
    }

     fun deleteUploadImageFolder() {
        // The boolean result of deleteDirectory is dropped.
        CommonFuns.deleteDirectory(newFile)
    }

    /**
     * Deletes children depth-first, then the path itself. The result is only that last delete, and
     * nested failures are ignored. A missing path gives false.
     */
    fun deleteDirectory(path: File): Boolean {

        if (path.exists()) {
            // listFiles gives null when path is not a listable directory; then true is returned at
            // once and path itself is left in place.
            val files = path.listFiles() ?: return true
            for (i in files.indices) {
                if (files[i].isDirectory) {
                    deleteDirectory(files[i])
                } else {
                    files[i].delete()
                }
            }
        }
        return path.delete()
    }

    fun getProgress(): ProgressBar? {
        return progress
    }

    fun setProgress(progress: ProgressBar?) {
        this.progress = progress
    }

    /**
     * Shows the shared progress bar when a link is followed and hides it when a page finishes.
     * Both callbacks throw if setProgress has not stored a bar.
     */
    class CustomWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            progress!!.visibility = View.VISIBLE
            view.loadUrl(url)
            return false
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            progress!!.visibility = View.GONE
        }
    }
    //End Progress Bar

    //Start Progress Dialog
    fun getMProgressDialog(): ProgressDialog? {
        return mProgressDialog
    }

    fun setMProgressDialog(mProgressDialog: ProgressDialog?) {
        this.mProgressDialog = mProgressDialog
    }

    fun showProgressDialog(context: Activity?) {
        // A null context throws. The slot is overwritten, so any dialog already in it must be
        // stopped first or it can no longer be dismissed here.
        mProgressDialog = ProgressDialog.show(context,context!!.resources.getString(R.string.app_name),context.resources.getString(R.string.alert_dialog))
    }

    fun stopProgressDialog(context: Activity?) {
        // Dismisses only a showing dialog, but the slot is cleared either way.
        if(mProgressDialog != null && mProgressDialog!!.isShowing) {
            mProgressDialog!!.dismiss()
        }
        mProgressDialog = null
    }

     fun isShowDialog(): Boolean {
        return mProgressDialog != null && mProgressDialog!!.isShowing
    }

    /**
     * Parses and re-emits the same "dd/MM/yyyy" pattern, so it pads single-digit fields to two
     * digits and, by leniency, rolls out-of-range values over; "" on a ParseException.
     */
    fun convertDateFormat(date: String?): String{
        try {
            val inFormat = SimpleDateFormat("dd/MM/yyyy")
           return inFormat.format(inFormat.parse(date))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return ""
    }

    fun convertNewDate(input_date: String?): String {
        // A null input throws. Replacing "T" lets ISO-style "yyyy-MM-ddTHH:mm:ss" text match the
        // pattern. Any fraction or zone suffix after the seconds is ignored, because parse need
        // not consume the whole string.
        val s = input_date!!.replace("T"," ")
        val inputFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val reqFormat: DateFormat = SimpleDateFormat("dd/MM/yyyy")
        var input_Date = ""
        try {
            input_Date = reqFormat.format(inputFormat.parse(s))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return input_Date
    }

    /**
     * Acts only when the response has an "ErrorMessage" key. It shows UserMsgAr when the stored
     * "userLanguage" is "ar", otherwise UserMsgEn. A missing message key raises JSONException,
     * which is caught, so no toast appears.
     */
    fun showToast(activity: Activity,response:JSONObject){
        val data = GlobalValues(activity)
        try{
            if(response.has("ErrorMessage")){
                if(data.getString("userLanguage") == "ar"){
                    Toast.makeText(activity,response.getString("UserMsgAr"),Toast.LENGTH_SHORT).show()
                }else{
                    Toast.makeText(activity,response.getString("UserMsgEn"),Toast.LENGTH_SHORT).show()
                }
            }
        }catch (e: JSONException){
            e.printStackTrace()
        }
    }

    fun currentDateTimeZone(): String {
        val c = Calendar.getInstance()
        // The quoted T is a literal; the output is local time with no zone offset.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val formattedDate = df.format(c.time)
        return formattedDate
    }

    // A password's salted hash, "salt:hash", kept in place of the password; given a kept one as salt, the same password gives it again
    fun passwordHash(password: String?, salt: String = UUID.randomUUID().toString()): String {
        // Only the text before the first ':' is used as salt, which is why a stored "salt:hash"
        // can be passed back. A random UUID has no ':', so it is kept whole, and a null password
        // hashes as an empty one. To verify, compare passwordHash(input, stored) with stored.
        val s = salt.substringBefore(':')
        // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit output, so key.encoded holds 32
        // bytes.
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(PBEKeySpec((password ?: "").toCharArray(), s.toByteArray(), 10000, 256))
        // "%02x" on a Byte formats it as unsigned, so -1 gives "ff". Each byte becomes two hex
        // digits, making 64 characters after the colon.
        return s + ":" + key.encoded.joinToString("") { "%02x".format(it) }
    }

}
