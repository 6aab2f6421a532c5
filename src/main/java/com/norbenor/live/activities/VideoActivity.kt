/*
 * Plays a hotline's media file that the server returns as Base64 text. onCreate reads the
 * mediaType, mediaStr and hotlineInfo extras, and for a non-empty mediaType it shows a cancelable
 * buffering dialog and calls getFileDetails. Its response stores FileContent on the hotline,
 * saveFileFromBase64Format decodes it into a timestamp-named file and calls playVideo, and the
 * VideoView starts once prepared. Two dialogs are in play: the CommonFuns one ends when the
 * request does, while pDialog is dismissed after saving, on failures, and again on prepare.
 * videoPath links the save step to playback and to onDestroy, which deletes the file.
 */
package com.norbenor.live.activities

import android.app.ProgressDialog
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.norbenor.live.R
import com.norbenor.live.pojos.HotLine
import com.norbenor.live.utilities.CommonFuns
import com.norbenor.live.utilities.GlobalValues
import com.norbenor.live.utilities.WebServiceUrl
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class VideoActivity : AppCompatActivity() {
    var mGlobalValues: GlobalValues? = null
    var mVideoView: VideoView? = null
    var mToolbar : Toolbar? = null
    var mHotLine: HotLine? = null
    var pDialog: ProgressDialog? = null
    var TAG = "VideoScreen"
    /**
     * Stays empty until a file is written, and playVideo and onDestroy do nothing with it while it
     * is empty.
     */
    var videoPath: String = ""
    /**
     * Defaults to "video", so the download still starts without a mediaType extra.
     */
    var mediaType: String? = "video"
    var mediaStr: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video)
        initViews()

        var mIntent: Intent = intent

        if (mIntent.hasExtra("mediaType")) {
            mediaType = mIntent.getStringExtra("mediaType")
        }
        if (mIntent.hasExtra("mediaStr")) {
            mediaStr = mIntent.getStringExtra("mediaStr")
        }
        if (mIntent.hasExtra("hotlineInfo")) {
            mHotLine = mIntent.getParcelableExtra("hotlineInfo")
        }

        if (mediaType?.isNotEmpty()!!) {

            pDialog = ProgressDialog(this)
            // Set progressbar title
            pDialog!!.setTitle("Prepare Video")
            // Set progressbar message
            pDialog!!.setMessage("Buffering...")
            pDialog!!.setIndeterminate(true)
            // Show progressbar
            pDialog!!.setCancelable(true)
            pDialog!!.show()
            getFileDetails()
        }

    }

    fun getFileDetails() {
        CommonFuns.showProgressDialog(this)
        // The hotline's onlineID is appended directly to the endpoint path.
        AndroidNetworking.get(WebServiceUrl.GET_FILE_Details+mHotLine?.onlineID)
            .setTag("File Details")
            .addHeaders("Authorization", WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token"))
            .setPriority(Priority.HIGH)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String) {
                    Log.d("TAGW", "Server Response:$response")
                    CommonFuns.stopProgressDialog(this@VideoActivity)
                    try {
                        val jsonObject = JSONObject(response)
                        // Without FileContent nothing is saved or played.
                        if (jsonObject.has("FileContent")) {
                            mHotLine?.fileContent = jsonObject.getString("FileContent")
                            saveFileFromBase64Format()
                        }
                    } catch (e: JSONException) {
                        // A malformed body dismisses the buffering dialog without showing a toast.
                        e.printStackTrace()
                        pDialog!!.dismiss()
                    }
                }

                override fun onError(anError: ANError) {
                    // handle error
                    CommonFuns.stopProgressDialog(this@VideoActivity)
                    pDialog!!.dismiss()
                    Toast.makeText(this@VideoActivity, resources.getString(R.string.connection_issue), Toast.LENGTH_SHORT).show()
                    Log.d("TAGW", "Error Response:" + anError.errorBody)
                }
            })
    }

    fun initViews() {
        mGlobalValues = GlobalValues(this)
        mToolbar = findViewById(R.id.toolbar)
        mToolbar!!.setNavigationIcon(R.drawable.back_arrow)
        mToolbar!!.title = resources.getString(R.string.video_tool)
        mToolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        mToolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        setSupportActionBar(mToolbar)
        mVideoView = findViewById(R.id.video)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item calls onBackPressed, and the event still goes on to the superclass.
        when (item.getItemId()) {
            android.R.id.home -> {
                onBackPressed()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun saveFileFromBase64Format() {
        val decodedBytes = Base64.decode(mHotLine?.fileContent, Base64.DEFAULT)
        try {
            // Android 11 (VERSION_CODES.R) and newer use android11Path, while older releases use
            // uploadImagePath; the file below follows the same choice.
            val dwldsPath: File = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                File(WebServiceUrl.uploadImagePath )
            }else{
                Log.d("DEBUG","android 11 file access")
                File(WebServiceUrl.android11Path )
            }

            val file: File = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                File(WebServiceUrl.uploadImagePath + File.separator + System.currentTimeMillis())
            }else{
                File(WebServiceUrl.android11Path + File.separator + System.currentTimeMillis())
            }
            // An existing folder is deleted and re-created. File.delete removes only an empty
            // directory, so a folder that still holds files is kept, and mkdirs then returns
            // false.
            if (!dwldsPath.exists()) {
                Log.e("DEBUG", "folder not exist hence created")
                dwldsPath.mkdirs()
            }else if(dwldsPath.exists()){
                Log.e("DEBUG", "folder exist hence re-created")
                dwldsPath.delete()
                dwldsPath.mkdirs()
            }
            // Both branches write the bytes, mark the file readable, record videoPath and dismiss
            // pDialog before playVideo. Only this branch catches IOException itself; the other
            // relies on the outer catch.
            if (!file.exists()) {
                Log.e("DEBUG", "file not exist")
                try{
                    file.createNewFile()
                    FileOutputStream(file).use { it.write(decodedBytes) }
                    file.setReadable(true)
                    videoPath = file.getPath()
                    pDialog!!.dismiss()
                    playVideo()
                    Log.d(TAG, "Save File : " + file.getPath())
                }catch (e: IOException) {
                    Log.e("DEBUG", "exception in file creation")
                    e.printStackTrace()
                    pDialog!!.dismiss()
                    Toast.makeText(this, resources.getString(R.string.video_load_failed), Toast.LENGTH_SHORT).show()
                }
            }else if(file.exists()) {
                Log.e("DEBUG", "file exist so deleting and creating again")
                file.delete()
                file.createNewFile()
                FileOutputStream(file).use { it.write(decodedBytes) }
                file.setReadable(true)
                videoPath = file.getPath()
                pDialog!!.dismiss()
                playVideo()
                Log.d(TAG, "Save File 2 : " + file.getPath())
            }
        }catch(e : Exception){
            e.printStackTrace()
            pDialog!!.dismiss()
            Toast.makeText(this, resources.getString(R.string.video_load_failed), Toast.LENGTH_SHORT).show()
        }

    }

    fun playVideo() {
        if (videoPath.isNotEmpty()) {

            try {
                //set the media controller buttons
                val mediaController = MediaController(this)
                // The controller's buttons are drawn anchored to the video view.
                mediaController.setAnchorView(mVideoView)
                mVideoView!!.setMediaController(mediaController)
                //set the uri of the video to be played
                mVideoView!!.setVideoPath(videoPath)

            } catch (e: Exception) {
                Log.e("Error", e.message!!)
                e.printStackTrace()
            }
            // These run even if setting the path threw, since they are outside the try.
            mVideoView!!.requestFocus()
            //we also set an setOnPreparedListener in order to know when the video file is ready for playback
            mVideoView!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                // pDialog was already dismissed in the save step, so this dismiss repeats it;
                // playback starts only once the player reports the file is prepared.
                override fun onPrepared(mediaPlayer: MediaPlayer) {
                    // close the progress bar and play the video
                    pDialog!!.dismiss()
                    mVideoView!!.start()
                }
            })
        }
    }

    override fun onDestroy() {
        if (videoPath.isNotEmpty()) {
            // Removing the decoded copy here means a visit leaves no file behind, provided
            // onDestroy runs.
            val file = File(videoPath)
            if (file.exists()) {
                file.delete()
            }
        }
        super.onDestroy()
    }

}
