/*
 * Robolectric tests that drive the hotline (complaint) screens against StandInServer. Each test
 * signs a user in through TestSupport and posts complaints with submit, sometimes changing their
 * status on StandInServer. It then launches HotlineActivity or DetailHotlineActivity and polls
 * with waitFor until the background loads have filled the views. The helpers list, titles,
 * openDetail and pull turn fragment lookup, RecyclerView layout and the swipe gesture into single
 * calls, and started drains what an activity launched. Complaints are created before a screen
 * opens, and changes made after the lists load appear only after a pull-to-refresh.
 */
package com.norbenor.live

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.norbenor.live.TestSupport.click
import com.norbenor.live.TestSupport.launch
import com.norbenor.live.TestSupport.next
import com.norbenor.live.TestSupport.waitFor
import com.norbenor.live.activities.AudioActivity
import com.norbenor.live.activities.DetailHotlineActivity
import com.norbenor.live.activities.HomeActivity
import com.norbenor.live.activities.HotlineActivity
import com.norbenor.live.activities.VideoActivity
import com.norbenor.live.fragment.AcceptedHotlineFragment
import com.norbenor.live.fragment.HomeFragment
import com.norbenor.live.fragment.HotlineFragment
import com.norbenor.live.fragment.SubmittedHotlineFragment
import com.norbenor.live.pojos.HotLine
import com.norbenor.live.utilities.permissions.Permissions
import com.norbenor.live.utilities.permissions.PermissionsHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class HotlineTest {

    /**
     * Posts a complaint to the Submit API as the given user and returns the OnlineID the server
     * assigned, as a string. When a mime type is given, the body also carries a file named "f."
     * plus the subtype, so "audio/mp3" gives "f.mp3", with the bytes Base64-encoded.
     */
    private fun submit(token: String, title: String, mime: String? = null, bytes: ByteArray = byteArrayOf()): String {
        // Every complaint gets the details "About <title>" and the location "25.1,55.2". The
        // detail test checks both exactly as written here.
        val body = JSONObject().put("Title", title).put("Details", "About $title").put("Location", "25.1,55.2")
        if (mime != null) body.put("HasFile", true).put("FileDetails", JSONObject().put("FileName", "f." + mime.substringAfter('/'))
            .put("MIMEType", mime).put("FileContent", Base64.getEncoder().encodeToString(bytes)))
        return JSONObject(TestSupport.call("api/Grievance/Submit", body, token)).get("OnlineID").toString()
    }

    /**
     * Returns the RecyclerView of the first attached fragment of type T. Reified T lets the three
     * tabs, each a different fragment class with the same list id, share one lookup; requireView
     * throws if that fragment has no view yet.
     */
    private inline fun <reified T : Fragment> HotlineActivity.list(): RecyclerView =
        supportFragmentManager.fragments.first { it is T }.requireView().findViewById(R.id.hotline_recyclerview)

    private fun RecyclerView.titles(): List<String> {
        // Robolectric lays nothing out, so the list is measured and laid out in a 480 by 4000 box
        // to make the adapter bind rows. Titles are read from the bound children in order, so only
        // rows that fit in that height are counted.
        measure(0, 0); layout(0, 0, 480, 4000)
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.text_title).text.toString() }
    }

    private fun hotline(): HotlineActivity = launch(HotlineActivity::class.java).get()

    /**
     * Opens the all tab, clicks the row with the given title and returns the detail screen. It
     * returns only once the location text is filled, which the tests take as the sign that the
     * details have loaded.
     */
    private fun openDetail(title: String): DetailHotlineActivity {
        val hotline = hotline()
        val all = hotline.list<HotlineFragment>()
        waitFor("the list") { all.adapter != null }
        val index = all.titles().indexOf(title)
        all.getChildAt(index).findViewById<View>(R.id.suggest_layout).performClick()
        val detail = next(hotline, DetailHotlineActivity::class.java)
        waitFor("the details") { detail.findViewById<TextView>(R.id.text_location_1).text.isNotEmpty() }
        return detail
    }

    // A pull-down gesture; Robolectric draws no frames, so the spinner's animation end is delivered as a draw pass would
    private fun pull(swipe: ViewGroup) {
        // All events share one down time, so the layout reads them as one gesture. x stays at 10
        // while y moves from 10 to 810 in 40-pixel steps, well past the distance a pull must
        // travel.
        val t = SystemClock.uptimeMillis()
        val ev = { action: Int, y: Float -> swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, y, 0)) }
        ev(MotionEvent.ACTION_DOWN, 10f)
        for (i in 1..20) ev(MotionEvent.ACTION_MOVE, 10f + i * 40)
        ev(MotionEvent.ACTION_UP, 810f)
        val spinner = (0 until swipe.childCount).map(swipe::getChildAt).first { it is ImageView }
        // The spinner is the layout's only ImageView child, picked as the first one.
        // View.onAnimationEnd is protected, so it is made accessible and invoked by reflection.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    /**
     * Launches HomeActivity and taps the hotline button on its HomeFragment, then returns the home
     * activity so callers can inspect what it started or toasted.
     */
    private fun goFromHome(): HomeActivity = launch(HomeActivity::class.java).get().also { home ->
        home.supportFragmentManager.fragments.first { it is HomeFragment }.requireView().findViewById<View>(R.id.hotLineGoBtn).performClick()
    }

    /**
     * Collects the class names of every activity the given one started, in order.
     * nextStartedActivity removes each intent as it is read, so a later call sees only newer
     * starts.
     */
    private fun started(from: Activity) = generateSequence { shadowOf(from).nextStartedActivity }.map { it.component?.className }.toList()

    @Test
    fun goOpensTheHotlineWhoseTabsShowTheComplaintsByStatusAndRefreshReloads() {
        val token = TestSupport.signedInUser("hl_list")
        submit(token, "Broken lamp")
        // The first complaint keeps the status it was given on submission, and the second is moved
        // to Accepted, so each status tab gets exactly one row.
        StandInServer.setStatus(submit(token, "Pothole"), "Accepted")
        val hotline = goFromHome().let { next(it, HotlineActivity::class.java) }
        val all = hotline.list<HotlineFragment>()
        val submitted = hotline.list<SubmittedHotlineFragment>()
        val accepted = hotline.list<AcceptedHotlineFragment>()
        waitFor("the lists") { listOf(all, submitted, accepted).all { it.adapter != null } }
        // The all tab lists the later submission first.
        assertEquals(listOf("Pothole", "Broken lamp"), all.titles())
        assertEquals(listOf("Broken lamp"), submitted.titles())
        assertEquals(listOf("Pothole"), accepted.titles())

        // Graffiti is added on the server after the lists have loaded, so only the pull can bring
        // the count to 3.
        submit(token, "Graffiti")
        // The RecyclerView's parent is the SwipeRefreshLayout that receives the gesture.
        pull(all.parent as ViewGroup)
        waitFor("the reload") { all.adapter!!.itemCount == 3 }
    }

    @Test
    fun guestIsAskedToSignInAndAnEmptyListShowsTheEmptyText() {
        // No user is signed in at this point, so the hotline button only shows a toast and starts
        // nothing.
        val home = goFromHome()
        assertEquals(home.getString(R.string.login_to_use_hotline), ShadowToast.getTextOfLatestToast())
        assertFalse(HotlineActivity::class.java.name in started(home))

        // A freshly signed-in user has no complaints, so the list that loads is empty.
        TestSupport.signedInUser("hl_empty")
        val hotline = hotline()
        // The empty text is reached through the list's grandparent, one level above the swipe
        // layout.
        val empty = (hotline.list<HotlineFragment>().parent.parent as View).findViewById<View>(R.id.hotline_empty)
        waitFor("the empty text") { empty.visibility == View.VISIBLE }
    }

    @Test
    fun searchFiltersEachTabByTitleAndClearingRestoresTheLists() {
        val token = TestSupport.signedInUser("hl_search")
        submit(token, "Broken lamp")
        submit(token, "Pothole")
        StandInServer.setStatus(submit(token, "Dim lamp"), "Accepted")
        val hotline = hotline()
        val lists = listOf(hotline.list<HotlineFragment>(), hotline.list<SubmittedHotlineFragment>(), hotline.list<AcceptedHotlineFragment>())
        waitFor("the lists") { lists.all { it.adapter != null } }
        val search = hotline.findViewById<EditText>(R.id.et_search)
        // "lamp" matches two titles. Each tab filters its own rows, so the all tab keeps both
        // lamps while the Submitted and Accepted tabs keep one each.
        search.setText("lamp")
        // Idling the main looper runs the posted filtering before the rows are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf("Dim lamp", "Broken lamp"), listOf("Broken lamp"), listOf("Dim lamp")), lists.map { it.titles() })
        search.setText("")
        shadowOf(Looper.getMainLooper()).idle()
        // Clearing the search restores 3, 2 and 1 rows: every complaint, the two Submitted ones,
        // and the one Accepted one.
        assertEquals(listOf(3, 2, 1), lists.map { it.titles().size })
    }

    @Test
    fun detailShowsTheComplaintAndItsCommentsAndSendsANewComment() {
        val token = TestSupport.signedInUser("hl_detail")
        val id = submit(token, "Broken lamp")
        // A comment is added through the API before the screen opens, so the comment list starts
        // with exactly one item.
        TestSupport.call("api/Grievance/Comment", JSONObject().put("OnlineID", id.toInt()).put("Comment", "Seen"), token)
        val detail = openDetail("Broken lamp")
        val text = { viewId: Int -> detail.findViewById<TextView>(viewId).text.toString() }
        // The complaint-number view shows the OnlineID, and the status view reads "Submitted".
        assertEquals(listOf(id, "Broken lamp", "Submitted", "25.1,55.2", "About Broken lamp"),
            listOf(R.id.text_suggestion, R.id.text_title, R.id.text_pending, R.id.text_location_1, R.id.text_comment).map(text))
        // Only the shape of the date is checked (two-digit day and month, four-digit year),
        // because the value depends on when the complaint was submitted.
        assertTrue(text(R.id.text_date_1).matches(Regex("\\d\\d/\\d\\d/\\d{4}")))
        val comments = detail.findViewById<RecyclerView>(R.id.recycler_all_hotline)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.hotline_comment_layout).visibility)
        assertEquals(1, comments.adapter!!.itemCount)

        // Sending with an empty comment field sets the field's error instead of posting anything.
        detail.click(R.id.btn_send)
        assertEquals(detail.getString(R.string.comment_err), detail.findViewById<EditText>(R.id.hotline_comment).error)
        detail.findViewById<EditText>(R.id.hotline_comment).setText("Still out")
        detail.click(R.id.btn_send)
        waitFor("the comment") { comments.adapter!!.itemCount == 2 }
        // The new comment is confirmed on the server through the Details API, not only in the
        // list.
        assertTrue(TestSupport.call("api/Grievance/Details/$id", null, token).contains("Still out"))
    }

    @Test
    fun complaintWithoutComplaintNumberHidesTheComments() {
        val token = TestSupport.signedInUser("hl_nonumber")
        // The HotLine passed as the "hotlineDetail" extra is built by hand with only onlineID,
        // title and date set. Given this, the screen hides the comment views and the close button.
        val hotLine = HotLine().apply { onlineID = submit(token, "Pothole"); title = "Pothole"; date = "2026-01-05T10:00:00" }
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailHotlineActivity::class.java).putExtra("hotlineDetail", hotLine)
        val detail = launch(DetailHotlineActivity::class.java, intent).get()
        waitFor("the details") { detail.findViewById<TextView>(R.id.text_location_1).text.isNotEmpty() }
        for (id in listOf(R.id.hotline_comment_layout, R.id.recycler_all_hotline, R.id.comment, R.id.hotline_close_grievance))
            assertEquals(View.GONE, detail.findViewById<View>(id).visibility)
    }

    @Test
    fun attachmentsShowTheImageAndOpenTheAudioAndVideoPlayers() {
        val token = TestSupport.signedInUser("hl_files")
        // A real 2x2 PNG is encoded so that the image attachment can be decoded into a drawable.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        submit(token, "Photo", "image/png", png.toByteArray())
        submit(token, "Noise", "audio/mp3", byteArrayOf(4, 5))
        submit(token, "Clip", "video/mp4", byteArrayOf(6, 7, 8))

        val photo = openDetail("Photo")
        // attachmentBaseStr is filled once the attachment has been fetched; the preview is opened
        // only after that.
        waitFor("the image") { photo.attachmentBaseStr!!.isNotEmpty() }
        photo.click(R.id.view_attachment)
        // For an image, view_attachment opens a dialog rather than a new activity.
        val preview = ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.image_preview)
        waitFor("the image") { preview.drawable != null }

        val clip = openDetail("Clip")
        clip.click(R.id.view_attachment)
        // For the video, the screen asks for permissions first. The test grants them on the
        // application and then delivers an all-granted result by calling
        // onRequestPermissionsResult directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*Permissions.appPermissions)
        clip.onRequestPermissionsResult(PermissionsHelper.REQUEST_CODE, Permissions.appPermissions, IntArray(4) { PackageManager.PERMISSION_GRANTED })
        val video = next(clip, VideoActivity::class.java)
        val view = video.findViewById<VideoView>(R.id.video)
        waitFor("the video") { shadowOf(view).videoPath != null }
        // The VideoView plays a file whose bytes are exactly the uploaded ones, so the attachment
        // is written to a file before playback.
        assertEquals(listOf<Byte>(6, 7, 8), File(shadowOf(view).videoPath).readBytes().toList())

        val noise = openDetail("Noise")
        // ShadowMediaPlayer needs media info for a data source before it can prepare; here every
        // source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The permissions granted for the clip are still held, so the audio player opens with no
        // permission step.
        noise.click(R.id.view_attachment)
        val audio = next(noise, AudioActivity::class.java)
        // The file name shown comes from the uploaded FileName, and a pause label on the button
        // means playback has started.
        waitFor("the audio") { audio.findViewById<TextView>(R.id.audio_file_name).text == "f.mp3" }
        assertEquals(audio.getString(R.string.audio_pause), audio.findViewById<Button>(R.id.audio_btn_play).text)
    }

    @Test
    fun deniedPermissionOpensNoPlayer() {
        val token = TestSupport.signedInUser("hl_denied")
        submit(token, "Noise", "audio/mp3", byteArrayOf(4, 5))
        val detail = openDetail("Noise")
        detail.click(R.id.view_attachment)
        // Each permission is marked as needing a rationale before an all-denied result is
        // delivered. The screen then only toasts and starts no player.
        for (p in Permissions.appPermissions) shadowOf(detail.packageManager).setShouldShowRequestPermissionRationale(p, true)
        detail.onRequestPermissionsResult(PermissionsHelper.REQUEST_CODE, Permissions.appPermissions, IntArray(4) { PackageManager.PERMISSION_DENIED })
        assertTrue(started(detail).none { it == AudioActivity::class.java.name })
        assertEquals("Sorry, cannot access files without permission!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun complaintsWhoseLocationIsAPlaceNameAreListedInTheirTabs() {
        val token = TestSupport.signedInUser("hl_place")
        // A local submit that sends no details and uses a place name as the location instead of
        // coordinates; such complaints must still be sorted into the right tabs.
        val submit = { title: String -> JSONObject(TestSupport.call("api/Grievance/Submit",
            JSONObject().put("Title", title).put("Location", "Near the mosque"), token)).get("OnlineID").toString() }
        submit("Broken lamp")
        StandInServer.setStatus(submit("Pothole"), "Accepted")
        val hotline = hotline()
        val lists = listOf(hotline.list<HotlineFragment>(), hotline.list<SubmittedHotlineFragment>(), hotline.list<AcceptedHotlineFragment>())
        waitFor("the lists") { lists.all { it.adapter != null } }
        assertEquals(listOf(listOf("Pothole", "Broken lamp"), listOf("Broken lamp"), listOf("Pothole")), lists.map { it.titles() })
    }

    @Test
    fun refreshWithoutNetworkStopsTheSpinnerSaysSoAndKeepsTheList() {
        val token = TestSupport.signedInUser("hl_offline")
        submit(token, "Broken lamp")
        val hotline = hotline()
        val all = hotline.list<HotlineFragment>()
        waitFor("the list") { all.adapter != null }
        val swipe = all.parent as SwipeRefreshLayout
        // The pull happens while offline: the spinner starts, then stops once the reload fails.
        TestSupport.offline {
            pull(swipe)
            assertTrue(swipe.isRefreshing)
            waitFor("the spinner to stop") { !swipe.isRefreshing }
        }
        // After the failed reload, the connection toast is the latest one and the list still holds
        // the row loaded earlier.
        assertEquals(hotline.getString(R.string.connection_issue), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Broken lamp"), all.titles())
    }
}
