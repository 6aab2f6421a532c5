/*
 * Starting from the hotline passed in the intent, the screen requests that hotline's file details
 * with the stored access token. It copies the returned name and base64 content onto the hotline,
 * decodes the content into a file named by timestamp, and starts playback right away. audioPath
 * connects the steps: playAudio builds a player only when the path is set, and togglePlay reuses
 * the single player in mMediaPlayer or rebuilds it. onPause only pauses, while onDestroy releases
 * the player and then deletes the written file, so the audio is kept only while the screen exists.
 */
package com.norbenor.live.activities

import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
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
import org.json.JSONException
import org.json.JSONObject

// Plays a hotline's audio attachment: fetched from the server as base64, written to a file, played with MediaPlayer
class AudioActivity : AppCompatActivity() {
    var mGlobalValues: GlobalValues? = null
    var mToolbar: Toolbar? = null
    var tvFileName: TextView? = null
    var btnPlay: Button? = null
    var mHotLine: HotLine? = null
    var mMediaPlayer: MediaPlayer? = null
    var TAG = "AudioScreen"
    /**
     * Path of the decoded file. It is empty until saveFileFromBase64Format succeeds, and playAudio
     * and onDestroy treat empty as nothing to play or delete.
     */
    var audioPath: String = ""
    /**
     * Name sent by the server, used only for the extension and the shown title. It stays empty
     * when the response has no FileName.
     */
    var fileName: String = ""
    var mediaType: String? = "audio"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_audio)
        initViews()

        val mIntent: Intent = intent
        // Both extras are optional. Without hotlineInfo the screen only shows the load-failed
        // toast, and the play button stays disabled.
        if (mIntent.hasExtra("mediaType")) {
            mediaType = mIntent.getStringExtra("mediaType")
        }
        if (mIntent.hasExtra("hotlineInfo")) {
            mHotLine = mIntent.getParcelableExtra("hotlineInfo")
        }

        btnPlay!!.setOnClickListener { togglePlay() }
        // Disabled until playAudio finds a saved file and enables it.
        btnPlay!!.isEnabled = false

        if (mHotLine != null) {
            getFileDetails()
        } else {
            Toast.makeText(this, resources.getString(R.string.audio_load_failed), Toast.LENGTH_SHORT).show()
        }
    }

    fun getFileDetails() {
        CommonFuns.showProgressDialog(this)
        // The progress dialog shown above is stopped first in both callbacks, so every outcome
        // closes it.
        AndroidNetworking.get(WebServiceUrl.GET_FILE_Details + mHotLine?.onlineID)
            .setTag("File Details")
            .addHeaders("Authorization", WebServiceUrl.athuorization + mGlobalValues!!.getString("access_token"))
            .setPriority(Priority.HIGH)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String) {
                    Log.d("TAGW", "Server Response received")
                    CommonFuns.stopProgressDialog(this@AudioActivity)
                    try {
                        val jsonObject = JSONObject(response)
                        // FileName is optional. Without it the file gets no extension, and the
                        // title falls back to the generated file name.
                        if (jsonObject.has("FileName")) {
                            fileName = jsonObject.getString("FileName")
                            mHotLine?.fileName = fileName
                        }
                        // A missing FileContent is treated as a failed load, as is malformed JSON
                        // in the catch below.
                        if (jsonObject.has("FileContent")) {
                            mHotLine?.fileContent = jsonObject.getString("FileContent")
                            saveFileFromBase64Format()
                        } else {
                            showMessage(R.string.audio_load_failed)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        showMessage(R.string.audio_load_failed)
                    }
                }

                override fun onError(anError: ANError) {
                    CommonFuns.stopProgressDialog(this@AudioActivity)
                    Log.d("TAGW", "Error Response:" + anError.errorBody)
                    showMessage(R.string.audio_load_failed)
                }
            })
    }

    // Same folder as VideoActivity, but the folder is created when missing
    fun saveFileFromBase64Format() {
        try {
            // Any exception from here on, whether bad base64, an unwritable folder or a failed
            // write, ends in the load-failed toast, and audioPath stays unchanged.
            val decodedBytes = Base64.decode(mHotLine?.fileContent, Base64.DEFAULT)
            var dwldsPath: File = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                File(WebServiceUrl.uploadImagePath)
            } else {
                File(WebServiceUrl.android11Path)
            }
            if (!dwldsPath.exists() && !dwldsPath.mkdirs()) {
                // shared storage not writable: keep the file in the app's own folder
                Log.e("DEBUG", "folder not created: " + dwldsPath.path)
                // getExternalFilesDir returns null when external storage is unavailable, so
                // internal filesDir is the last resort.
                dwldsPath = getExternalFilesDir(null) ?: filesDir
                dwldsPath.mkdirs()
            }
            // Keeps only the extension, including its dot: "talk.mp3" gives ".mp3", and a name
            // without a dot gives "". The file name itself comes from the current milliseconds,
            // for example 1700000000000.mp3.
            val dot = fileName.lastIndexOf(".")
            val ext = if (dot >= 0) fileName.substring(dot) else ""
            val file = File(dwldsPath, System.currentTimeMillis().toString() + ext)
            // A file left with the same timestamp name is removed before the new one is created.
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
            // use closes the stream even when write throws.
            FileOutputStream(file).use { it.write(decodedBytes) }
            file.setReadable(true)
            audioPath = file.path
            Log.d(TAG, "Save File : " + file.path)
            tvFileName!!.text = if (fileName.isNotEmpty()) fileName else file.name
            playAudio()
        } catch (e: Exception) {
            Log.e(TAG, "file not saved", e)
            showMessage(R.string.audio_load_failed)
        }
    }

    /**
     * Creates a fresh player for audioPath and starts it; prepare blocks the calling thread until
     * the file is ready. The previous player is released first, so only one exists at a time.
     */
    fun playAudio() {
        if (audioPath.isEmpty()) {
            return
        }
        // Enabled before the attempt, so if it fails a tap on the button goes through togglePlay
        // and tries again.
        btnPlay!!.isEnabled = true
        try {
            releasePlayer()
            val player = MediaPlayer()
            mMediaPlayer = player
            player.setDataSource(audioPath)
            // When the track ends only the label resets. The player is kept, so the next start in
            // togglePlay plays it again from the beginning.
            player.setOnCompletionListener { btnPlay!!.text = resources.getString(R.string.audio_play) }
            player.prepare()
            player.start()
            btnPlay!!.text = resources.getString(R.string.audio_pause)
        } catch (e: Exception) {
            Log.e(TAG, "MediaPlayer failed: " + e.message, e)
            releasePlayer()
            btnPlay!!.text = resources.getString(R.string.audio_play)
            showMessage(R.string.audio_play_failed)
        }
    }

    /**
     * With no player, because it was never built or was released after an error, it starts over
     * through playAudio. Otherwise it pauses or resumes and sets the label to the action the next
     * tap will perform.
     */
    fun togglePlay() {
        val player = mMediaPlayer
        if (player == null) {
            playAudio()
            return
        }
        try {
            if (player.isPlaying) {
                player.pause()
                btnPlay!!.text = resources.getString(R.string.audio_play)
            } else {
                player.start()
                btnPlay!!.text = resources.getString(R.string.audio_pause)
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "MediaPlayer failed: " + e.message, e)
            releasePlayer()
            showMessage(R.string.audio_play_failed)
        }
    }

    /**
     * Does nothing without a player. Otherwise it clears the field even when release throws, so
     * later calls see null.
     */
    fun releasePlayer() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer!!.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            mMediaPlayer = null
        }
    }

    fun showMessage(resId: Int) {
        Toast.makeText(this, resources.getString(resId), Toast.LENGTH_SHORT).show()
    }

    fun initViews() {
        mGlobalValues = GlobalValues(this)
        mToolbar = findViewById(R.id.toolbar)
        tvFileName = findViewById(R.id.audio_file_name)
        btnPlay = findViewById(R.id.audio_btn_play)
        mToolbar!!.setNavigationIcon(R.drawable.back_arrow)
        mToolbar!!.title = resources.getString(R.string.audio_title)
        mToolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        mToolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
    }

    override fun onPause() {
        // Pauses without releasing, so the button can resume from the same position, and the label
        // is switched to match.
        try {
            if (mMediaPlayer != null && mMediaPlayer!!.isPlaying) {
                mMediaPlayer!!.pause()
                btnPlay!!.text = resources.getString(R.string.audio_play)
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // The player is released before the file it reads from is deleted.
        releasePlayer()
        if (audioPath.isNotEmpty()) {
            val file = File(audioPath)
            if (file.exists()) {
                file.delete()
            }
        }
        super.onDestroy()
    }
}
