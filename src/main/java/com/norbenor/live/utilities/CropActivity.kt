/*
 * The activity decodes the image named by the "imageUri" extra at a reduced size and crops it
 * once, according to the "imageType" extra. It then shows the result and keeps it in croppedBitmap
 * for saving. Save writes that bitmap as a quality-90 JPEG with a time-stamped name and returns
 * RESULT_OK. Cancel, the toolbar arrow or a failed decode return RESULT_CANCELED. The returned
 * Intent is empty, so the caller gets the file path only from GlobalValues.
 */
package com.norbenor.live.utilities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.norbenor.live.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

// Crops a picked image ("profile": square centre crop, "none": whole image), saves it as a JPEG
// and puts its path in GlobalValues "upload_image"
class CropActivity : AppCompatActivity() {

    private var mToolbar: Toolbar? = null

    var ivImage: ImageView? = null
    var btnSave: Button? = null
    var btnCancel: Button? = null
    var mGlobalValues: GlobalValues? = null
    var imageType: String = "none"
    var croppedBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)

        initViews()

        if (intent.hasExtra("imageType")) {
            // A missing or null extra keeps "none", which means no cropping.
            imageType = intent.getStringExtra("imageType") ?: "none"
        }
        val imageUri = intent.getStringExtra("imageUri")

        val bitmap = decodeImage(imageUri)
        if (bitmap == null) {
            Toast.makeText(this, resources.getString(R.string.crop_load_failed), Toast.LENGTH_SHORT).show()
            // A missing URI, an unreadable stream or any decode failure ends here, before the
            // buttons get listeners.
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        croppedBitmap = crop(bitmap)
        ivImage!!.setImageBitmap(croppedBitmap)

        btnSave!!.setOnClickListener { saveImage() }
        btnCancel!!.setOnClickListener { cancel() }
    }

    // Decodes the picked image, sampled down so its longest side stays near MAX_SIZE
    fun decodeImage(imageUri: String?): Bitmap? {
        if (imageUri == null || imageUri.isEmpty()) {
            return null
        }
        try {
            val uri = Uri.parse(imageUri)
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            // With inJustDecodeBounds only outWidth and outHeight are filled. The stream is opened
            // again below because this read consumes it.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            // The sample doubles while half the current size still reaches MAX_SIZE. For
            // 5000x3000: 2500 >= 2048 gives 2, then 1250 and 750 stop it, so about 2500x1500 is
            // decoded. A 2048x1000 image keeps sample 1.
            while (bounds.outWidth / (sample * 2) >= MAX_SIZE || bounds.outHeight / (sample * 2) >= MAX_SIZE) {
                sample *= 2
            }
            val options = BitmapFactory.Options()
            options.inSampleSize = sample
            return contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Exception) {
            Log.e(TAG, "image not decoded: $imageUri", e)
        }
        return null
    }

    /**
     * Only "profile" is cropped, to the largest centred square. For 400x300, size is 300 and the
     * square starts at x = 50, y = 0. With an odd difference, such as 401 wide, the extra column
     * is cut from the right.
     */
    fun crop(bitmap: Bitmap): Bitmap {
        if (imageType != "profile") {
            return bitmap
        }
        val size = Math.min(bitmap.width, bitmap.height)
        // An already square bitmap is returned as is. The size check keeps createBitmap from
        // getting a zero size.
        if (size <= 0 || (bitmap.width == size && bitmap.height == size)) {
            return bitmap
        }
        return Bitmap.createBitmap(bitmap, (bitmap.width - size) / 2, (bitmap.height - size) / 2, size, size)
    }

    fun saveImage() {
        if (croppedBitmap == null) {
            cancel()
            return
        }
        // getExternalFilesDir gives null when shared storage is not available, so the internal
        // files folder is used instead.
        val folder = getExternalFilesDir(null) ?: filesDir
        folder.mkdirs()
        val file = File(folder, "crop_" + System.currentTimeMillis() + ".jpg")
        try {
            FileOutputStream(file).use { out ->
                if (!croppedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw IOException("JPEG not written")
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "image not saved", e)
            Toast.makeText(this, resources.getString(R.string.crop_save_failed), Toast.LENGTH_SHORT).show()
            // The screen stays open after a failed save, so the user can retry or cancel.
            return
        }
        Log.d(TAG, "Crop Img Path:" + file.absolutePath)
        // Stored before finish, so the caller can read it in its result handler.
        mGlobalValues!!.put("upload_image", file.absolutePath)
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    fun cancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun initViews() {
        mGlobalValues = GlobalValues(this)
        mToolbar = findViewById(R.id.toolbar)
        ivImage = findViewById(R.id.crop_image)
        btnSave = findViewById(R.id.crop_btn_save)
        btnCancel = findViewById(R.id.crop_btn_cancel)

        mToolbar!!.setNavigationIcon(R.drawable.back_arrow)
        mToolbar!!.title = resources.getString(R.string.crop_title)
        mToolbar!!.setTitleTextColor(resources.getColor(R.color.white))
        mToolbar!!.setNavigationOnClickListener { _: View? -> cancel() }
    }

    companion object {
        private const val TAG = "CropScreen"
        private const val MAX_SIZE = 2048
    }
}
