/*
 * Each test gets a fresh JDK HttpServer on a free loopback port. Its handler records every request
 * as method, Content-Type and body, and answers "answer N", where N is the number of requests so
 * far, with the status the test last set. The listener classes hold the last callback so that
 * TestSupport.waitFor can poll them while pumping the main looper, and a just-closed port plays an
 * unreachable server. The map test swaps Geocoder for OneLineGeocoder and checks the address text
 * MapActivity builds from a bare address line.
 */
package com.norbenor.live

import android.location.Address
import android.location.Geocoder
import android.widget.TextView
import com.norbenor.live.activities.MapActivity
import com.norbenor.live.webService.ConnectDb
import com.norbenor.live.webService.ConnectService
import com.norbenor.live.webService.DBResponseListen
import com.norbenor.live.webService.DbResponseListener
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Locale

// ConnectDb and ConnectService against a small HTTP server of the test's own on loopback; CommonFuns' address look-up
@RunWith(RobolectricTestRunner::class)
class WebHelpersTest {

    private lateinit var http: HttpServer
    /**
     * The handler adds to it under its lock; tests read it after their listener has an answer.
     */
    private val received = ArrayList<String>()
    private var status = 200
    /**
     * Valid only after startServer, since the port is the one the system gave for port 0.
     */
    private val url get() = "http://127.0.0.1:${http.address.port}/upload"

    @Before
    fun startServer() {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler reads the body as ISO-8859-1, which maps each byte to one char, so binary
        // parts of a multipart body survive and can be searched as text.
        http.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
            synchronized(received) { received.add(exchange.requestMethod + " " + exchange.requestHeaders.getFirst("Content-Type") + "\n" + body) }
            // The size is read after the add, so the first request is answered "answer 1".
            val answer = "answer ${received.size}".toByteArray()
            exchange.sendResponseHeaders(status, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        http.start()
    }

    @After
    fun stopServer() = http.stop(0)

    /**
     * Binds a free port and closes it at once, so connecting there afterwards is expected to fail.
     */
    private fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    private class DbAnswer : DbResponseListener {
        var answer: String? = null
        override fun onServerResponse(sJSON: String?) { answer = sJSON }
        override fun onTouchBack() {}
    }

    private class ServiceAnswer : DBResponseListen {
        var answer: String? = null
        var success: Boolean? = null
        override fun onServerResponse(sJSON: String?, isSuccess: Boolean) { answer = sJSON; success = isSuccess }
        override fun onTouchBack() {}
    }

    @Test
    fun connectDbPostsEveryFieldAndFileAsMultipart() {
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3) + "JPEGDATA".toByteArray()) }
        val listener = DbAnswer()
        val task = ConnectDb()
        task.setShowdialog(0)
        // names and values pair up by position: the n-th name goes with the n-th value.
        task.names.addAll(listOf("Title", "Details"))
        task.values.addAll(listOf("Broken lamp", "Street 4"))
        task.SendImage("file", photo.path)
        task.setListener(listener)
        task.execute(url)
        TestSupport.waitFor("ConnectDb's answer") { listener.answer != null }

        assertEquals("answer 1", listener.answer)
        val request = received.single()
        assertTrue(request.startsWith("POST multipart/form-data; boundary="))
        assertTrue(request.contains("name=\"Title\"") && request.contains("Broken lamp"))
        assertTrue(request.contains("name=\"Details\"") && request.contains("Street 4"))
        assertTrue(request.contains("name=\"file\"; filename=\"${photo.name}\"") && request.contains("JPEGDATA"))
    }

    @Test
    fun connectDbReportsTheConnectionIssueWhenNothingAnswers() {
        val listener = DbAnswer()
        val task = ConnectDb()
        task.setShowdialog(0)
        // The answer expected is the app's connection_issue text, not an exception or null.
        task.setAppContext(RuntimeEnvironment.getApplication())
        task.setConnectionisValid()
        task.setListener(listener)
        task.execute("http://127.0.0.1:${closedPort()}/upload")
        TestSupport.waitFor("ConnectDb's answer") { listener.answer != null }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_issue), listener.answer)
    }

    /**
     * Same setup for every ConnectService in these tests; mode is GET_METHOD or POST_METHOD.
     */
    private fun service(listener: ServiceAnswer, mode: Int) = ConnectService().apply {
        context = RuntimeEnvironment.getApplication()
        setShowdialog(0)
        setMode(mode)
        setListener(listener)
    }

    @Test
    fun connectServicePostsJsonAndGets() {
        val posted = ServiceAnswer()
        val post = service(posted, ConnectService.POST_METHOD)
        post.setMediaType(ConnectService.mediaTypeJSON)
        post.names.addAll(listOf("Name", "Ids"))
        post.values.addAll(listOf("Amal", "[1,2]"))
        post.execute(url)
        TestSupport.waitFor("the POST answer") { posted.success != null }
        assertEquals("answer 1", posted.answer)
        assertTrue(posted.success!!)
        // Values become a JSON object in list order, and "[1,2]" arrives as an array, not a quoted
        // string.
        assertEquals("POST application/json; charset=utf-8\n{\"Name\":\"Amal\",\"Ids\":[1,2]}", received[0])

        val got = ServiceAnswer()
        service(got, ConnectService.GET_METHOD).execute(url)
        TestSupport.waitFor("the GET answer") { got.success != null }
        assertTrue(got.success!!)
        assertTrue(received[1].startsWith("GET "))
    }

    @Test
    fun connectServiceReportsErrorsAsUnsuccessful() {
        // From here on every answer has status 500, so the POST reaches the server yet must be
        // reported as unsuccessful.
        status = 500
        val refused = ServiceAnswer()
        service(refused, ConnectService.POST_METHOD).apply { setMediaType(ConnectService.mediaTypeFrom) }.execute(url)
        TestSupport.waitFor("the 500 answer") { refused.success != null }
        assertFalse(refused.success!!)
        assertTrue(received[0].startsWith("POST application/x-www-form-urlencoded"))

        val unreachable = ServiceAnswer()
        // With nothing listening there is no answer at all, which must also end with success
        // false.
        service(unreachable, ConnectService.GET_METHOD).execute("http://127.0.0.1:${closedPort()}/")
        TestSupport.waitFor("the failure") { unreachable.success != null }
        assertFalse(unreachable.success!!)
    }

    @Test
    @Config(shadows = [OneLineGeocoder::class])
    fun mapShowsTheAddressOfAPlaceWithFewDetails() {
        val map = TestSupport.launch(MapActivity::class.java).get()
        val address = map.findViewById<TextView>(R.id.map_address)
        // The view shows the loading text first; the wait ends once anything replaces it.
        TestSupport.waitFor("the address") { address.text.toString() != map.getString(R.string.map_address_loading) }
        // The only address line must follow "Address:" on its own line, though every other address
        // field is empty.
        assertTrue(address.text.toString(), address.text.contains("Address:\nSheikh Zayed Road, Dubai\n"))
    }
}

// A geocoder that knows a place by its single address line only: no house number, sub-locality, locality or emirate
@Implements(Geocoder::class)
class OneLineGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.US).apply { setAddressLine(0, "Sheikh Zayed Road, Dubai"); countryName = "United Arab Emirates" })
}
