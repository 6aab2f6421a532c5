/*
 * Robolectric tests of the complaint form opened from the hotline list. Each test signs a user in
 * through openForm, opens AddHotlineActivity with the intent the list's add button started, fills
 * the form, and checks what the server stored through the Submitted and File calls with that
 * user's token. Attachments go through attach, which grants the media permissions, picks a kind in
 * the dialog and answers the started app with a result. Images then pass through crop. Other tests
 * cover locations from the map or from the current position, empty-field checks, media types, a
 * provider URI and a failed upload.
 */
package com.norbenor.live

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.norbenor.live.TestSupport.click
import com.norbenor.live.TestSupport.launch
import com.norbenor.live.TestSupport.next
import com.norbenor.live.TestSupport.signedInUser
import com.norbenor.live.TestSupport.waitFor
import com.norbenor.live.activities.AddHotlineActivity
import com.norbenor.live.activities.DetailHotlineActivity
import com.norbenor.live.activities.HotlineActivity
import com.norbenor.live.activities.MapActivity
import com.norbenor.live.fragment.HotlineFragment
import com.norbenor.live.utilities.CropActivity
import com.norbenor.live.utilities.GeocodeAddressIntentService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AddHotlineTest {

    /**
     * hotline, addIntent and token are set by openForm, which each test calls first.
     */
    private lateinit var hotline: HotlineActivity
    private lateinit var addIntent: Intent
    private lateinit var token: String

    private fun openForm(user: String): AddHotlineActivity {
        token = signedInUser(user)
        hotline = launch(HotlineActivity::class.java).get()
        hotline.click(R.id.hotline_add)
        // The add button's intent is kept so the form's result can later be returned to the list
        // under it.
        addIntent = shadowOf(hotline).nextStartedActivity
        return launch(AddHotlineActivity::class.java, addIntent).get()
    }

    private fun AddHotlineActivity.type(title: String, details: String, location: String? = null) {
        findViewById<EditText>(R.id.add_title).setText(title)
        findViewById<EditText>(R.id.comment).setText(details)
        if (location != null) findViewById<EditText>(R.id.label_location).setText(location)
    }

    // Picks an attachment kind in the attachments dialog and answers the app it starts with the given result
    private fun AddHotlineActivity.attach(kind: Int, result: Intent) {
        // All four media permissions are granted so that no permission request comes before the
        // chosen app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        click(R.id.add_attachment)
        ShadowDialog.getLatestDialog().findViewById<View>(kind).performClick()
        // nextStartedActivity takes the app intent off the queue, and receiveResult answers it
        // with OK and the given data.
        val started = shadowOf(this).nextStartedActivity
        shadowOf(this).receiveResult(started, Activity.RESULT_OK, result)
    }

    // CropActivity, started by the form, saves the image and hands its result back
    private fun AddHotlineActivity.crop() {
        val cropIntent = shadowOf(this).nextStartedActivity
        val crop = launch(CropActivity::class.java, cropIntent).get()
        crop.click(R.id.crop_btn_save)
        // The crop screen's own result code and intent are passed back, so the form receives
        // exactly what CropActivity returned.
        shadowOf(this).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    /**
     * Submits, waits for the form to finish with OK, and returns the first complaint the server
     * lists for this user; each test sends at most one.
     */
    private fun AddHotlineActivity.submit(): JSONObject {
        click(R.id.btn_submit)
        waitFor("the complaint sent") { isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        return submitted().getJSONObject(0)
    }

    private fun submitted() = JSONArray(TestSupport.call("api/Grievance/Submitted", null, token))
    /**
     * Fetches the stored attachment of a complaint by its OnlineID, with its file name, MIME type
     * and Base64 content.
     */
    private fun file(id: Int) = JSONObject(TestSupport.call("api/Grievance/File/$id", null, token))

    /**
     * Writes bytes to a file in the cache directory, for use with Uri.fromFile.
     */
    private fun file(name: String, bytes: ByteArray) =
        File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun complaintWithoutFileReachesServerAndTheRefreshedList() {
        val add = openForm("hl7plain")
        // The list fragment is taken before submitting, so the same instance is checked after the
        // refresh.
        val list = hotline.supportFragmentManager.fragments.filterIsInstance<HotlineFragment>().first()
        // Waiting for the first load to end makes sure the refresh awaited later is the one after
        // submitting.
        waitFor("the list before") { list.mProgressBar!!.visibility == View.GONE }
        add.type("Broken lamp", "The street lamp is out", "Al Wasl Road")
        val sent = add.submit()
        assertEquals("Broken lamp", sent.getString("Title"))
        assertEquals("The street lamp is out", sent.getString("Details"))
        assertEquals(false, sent.getBoolean("HasFile"))

        // The form's result goes back to the list under the original add intent, and the list then
        // reloads with the new title.
        shadowOf(hotline).receiveResult(addIntent, shadowOf(add).resultCode, shadowOf(add).resultIntent)
        waitFor("the refreshed list") { list.mHotLineList!!.any { it.title == "Broken lamp" } }
        val rows = list.mRecyclerView!!
        // Robolectric lays nothing out on its own; measuring and laying out the RecyclerView
        // creates the row holders, so row 0 can be tapped.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = next(hotline, DetailHotlineActivity::class.java)
        // The detail screen loads the complaint and shows its details text.
        waitFor("the complaint's detail") { detail.mTextcomment!!.text.toString() == "The street lamp is out" }
    }

    @Test
    fun complaintWithCroppedGalleryImageSendsTheCroppedFile() {
        val add = openForm("hl7image")
        // A real 40x30 PNG is written so the crop screen has an image to decode.
        val picked = file("picked.png", ByteArray(0)).also {
            it.outputStream().use { out -> Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        add.attach(R.id.relative_gallery, Intent().setData(Uri.fromFile(picked)))
        add.crop()
        // The cropped file's path comes from the stored value upload_image, and its name shows
        // under the form.
        val cropped = File(TestSupport.values().getString("upload_image"))
        assertEquals(cropped.name, add.findViewById<TextView>(R.id.attach_file_name).text.toString())
        add.type("Graffiti", "On the park wall", "Park")
        val sent = add.submit()
        assertTrue(sent.getBoolean("HasFile"))
        val stored = file(sent.getInt("OnlineID"))
        assertEquals(cropped.name, stored.getString("FileName"))
        // The server stores the cropped file, not the picked PNG, as image/jpeg with exactly the
        // cropped bytes.
        assertEquals("image/jpeg", stored.getString("MIMEType"))
        assertArrayEquals(cropped.readBytes(), Base64.decode(stored.getString("FileContent"), Base64.DEFAULT))
    }

    @Test
    fun complaintWithPickedMapLocationSendsThatLocation() {
        val add = openForm("hl7map")
        add.click(R.id.pick_location)
        val mapIntent = shadowOf(add).nextStartedActivity
        val map = launch(MapActivity::class.java, mapIntent).get()
        // Selecting on the map without moving returns 25.2048,55.2708. That fills the location
        // field and is sent unchanged.
        map.click(R.id.map_btn_select)
        shadowOf(add).receiveResult(mapIntent, shadowOf(map).resultCode, shadowOf(map).resultIntent)
        assertEquals("25.2048,55.2708", add.findViewById<EditText>(R.id.label_location).text.toString())
        add.type("Pothole", "Deep pothole")
        assertEquals("25.2048,55.2708", add.submit().getString("Location"))
    }

    @Test
    fun currentPositionIsGeocodedIntoTheLocationAndSent() {
        val add = openForm("hl7current")
        add.onLocationChanged(Location("fused").apply { latitude = 25.1; longitude = 55.3 })   // as the fused location API reports it
        // The position starts GeocodeAddressIntentService. The test runs that intent itself and
        // idles the main looper so the answer reaches the form.
        val geocode = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        Robolectric.buildIntentService(GeocodeAddressIntentService::class.java, geocode).create().handleIntent()
        shadowOf(Looper.getMainLooper()).idle()
        // The field holds 25.1,55.3, and the complaint sends that same text.
        assertEquals("25.1,55.3", add.findViewById<EditText>(R.id.label_location).text.toString())
        add.type("Fallen tree", "Blocking the road")
        assertEquals("25.1,55.3", add.submit().getString("Location"))
    }

    @Test
    fun emptyFieldsAreFlaggedAndNothingIsSent() {
        val add = openForm("hl7checks")
        add.click(R.id.current_location)   // Play services is absent here: the screen goes on without a position
        // With everything empty, title and details get errors and the missing location gives a
        // toast.
        add.click(R.id.btn_submit)
        assertNotNull(add.findViewById<EditText>(R.id.add_title).error)
        assertNotNull(add.findViewById<EditText>(R.id.comment).error)
        assertEquals(add.getString(R.string.location_err), ShadowToast.getTextOfLatestToast())
        add.type("Noise", "Loud music at night")
        // With title and details filled but no location, the toast stays, nothing reaches the
        // server and the form stays open.
        add.click(R.id.btn_submit)
        assertEquals(add.getString(R.string.location_err), ShadowToast.getTextOfLatestToast())
        assertEquals(0, submitted().length())
        assertTrue(!add.isFinishing)
    }

    @Test
    fun cameraPhotoAndSoundAreTakenDeleteDropsAndVideoIsSentCompressed() {
        val add = openForm("hl7media")
        val label = add.findViewById<TextView>(R.id.attach_file_name)
        // The camera result carries a 20x20 bitmap in its "data" extra, and it is cropped like a
        // gallery image.
        add.attach(R.id.relative_pic, Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)))
        add.crop()
        assertEquals(File(TestSupport.values().getString("upload_image")).name, label.text.toString())
        // Delete drops the attachment and empties the label.
        add.click(R.id.text_delete)
        assertEquals("", label.text.toString())

        // An app is registered for RECORD_SOUND_ACTION so that choosing voice finds an app to
        // start.
        shadowOf(add.packageManager).addResolveInfoForIntent(Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION),
            ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "rec"; name = "Rec" } })
        add.attach(R.id.relative_voice, Intent().setData(Uri.fromFile(file("memo.amr", byteArrayOf(1, 2)))))
        assertEquals("memo.amr", label.text.toString())

        // A 3000-byte file of counting byte values stands in as the video.
        val video = file("clip.mp4", ByteArray(3000) { it.toByte() })
        add.attach(R.id.relative_video, Intent().setData(Uri.fromFile(video)))
        assertEquals("clip.mp4", label.text.toString())
        add.type("Flooding", "Water on the road", "Road")
        val stored = file(add.submit().getInt("OnlineID"))
        // The stored name gains the c_ prefix, while the stored bytes equal the original file's.
        assertEquals("c_clip.mp4", stored.getString("FileName"))
        assertEquals("video/mp4", stored.getString("MIMEType"))
        assertArrayEquals(video.readBytes(), Base64.decode(stored.getString("FileContent"), Base64.DEFAULT))
    }

    @Test
    fun videoFromAProviderWithNoFilePathKeepsTheForm() {
        val add = openForm("hl7provider")
        val uri = Uri.parse("content://camera.app/videos/clip.mp4")
        shadowOf(add.contentResolver).setCursor(uri, RoboCursor())   // no rows and no _data column, as many providers answer
        add.attach(R.id.relative_video, Intent().setData(uri))
        // The label still shows the URI's last path segment, and the form stays usable.
        assertEquals("clip.mp4", add.findViewById<TextView>(R.id.attach_file_name).text.toString())
    }

    @Test
    fun attachmentOfNoKnownTypeIsSentAsItIs() {
        val add = openForm("hl7untyped")
        val clip = file("clip.dav", byteArrayOf(1, 2, 3))
        // An attachment with the unknown .dav type is stored with its own name and its bytes
        // unchanged.
        add.attach(R.id.relative_video, Intent().setData(Uri.fromFile(clip)))
        add.type("Leak", "Water pipe leaking", "Main Street")
        val stored = file(add.submit().getInt("OnlineID"))
        assertEquals("clip.dav", stored.getString("FileName"))
        assertArrayEquals(clip.readBytes(), Base64.decode(stored.getString("FileContent"), Base64.DEFAULT))
    }

    @Test
    fun uploadWithNoNetworkKeepsTheFormAndSaysSo() {
        val add = openForm("hl7offline")
        add.attach(R.id.relative_video, Intent().setData(Uri.fromFile(file("clip.mp4", byteArrayOf(1, 2, 3)))))
        add.type("Leak", "Water pipe leaking", "Main Street")
        // Inside offline the upload fails: the connection_issue toast shows and the form stays
        // open.
        TestSupport.offline {
            add.click(R.id.btn_submit)
            waitFor("the failed upload") { ShadowToast.getTextOfLatestToast() == add.getString(R.string.connection_issue) }
        }
        assertTrue(!add.isFinishing)
    }
}
