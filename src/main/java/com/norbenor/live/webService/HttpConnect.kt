/*
 * Sends one multipart/form-data request, and the calls must come in this order.
 * connectForMultipart opens the connection and sets the boundary header, and SetMethod may then
 * set the method. addFormPart and addFilePart append parts to a body stream that is opened on the
 * first write, and finishMultipart writes the closing delimiter and closes that stream. Reading
 * response last gets the status and the body, then disconnects. The connection is null until
 * connectForMultipart runs, and once the body stream has been opened the request method can no
 * longer be changed.
 */
package com.norbenor.live.webService

import java.io.DataOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

// multipart/form-data client of ConnectDb: form fields and files posted to one URL
class HttpConnect(private val url: String) {

    /**
     * The same string goes into the Content-Type header and into every delimiter, so both must
     * come from this one field; instances differ only by their creation time.
     */
    private val boundary = "----NorbenorBoundary" + System.currentTimeMillis()
    private var connection: HttpURLConnection? = null
    private var output: DataOutputStream? = null

    fun connectForMultipart() {
        connection = URL(url).openConnection() as HttpURLConnection
        connection!!.doInput = true
        connection!!.doOutput = true
        connection!!.useCaches = false
        connection!!.setRequestProperty("Connection", "Keep-Alive")
        connection!!.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    }

    fun SetMethod(method: String) {
        connection!!.requestMethod = method
    }

    /**
     * Opens the request body on first use and reuses it after that, so every part lands in one
     * stream; it fails on the null connection if called before connectForMultipart.
     */
    private fun body(): DataOutputStream {
        if (output == null) {
            output = DataOutputStream(connection!!.outputStream)
        }
        return output!!
    }

    /**
     * A null value is sent as an empty text part. Kotlin's toByteArray encodes as UTF-8, which
     * matches the charset the header declares.
     */
    fun addFormPart(paramName: String, value: String?) {
        body().write(("--" + boundary + "\r\n" +
                "Content-Disposition: form-data; name=\"" + paramName + "\"\r\n" +
                "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + (value ?: "") + "\r\n").toByteArray())
    }

    fun addFilePart(paramName: String, fileName: String, data: ByteArray?) {
        body().write(("--" + boundary + "\r\n" +
                "Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + fileName + "\"\r\n" +
                "Content-Type: application/octet-stream\r\n" +
                "Content-Transfer-Encoding: binary\r\n\r\n").toByteArray())
        // A null data still writes the part headers and the trailing CRLF, which gives an empty
        // file part.
        if (data != null) body().write(data)
        body().write("\r\n".toByteArray())
    }

    fun finishMultipart() {
        // The closing delimiter ends the body, and the stream is closed afterwards, so no part can
        // follow and response must be read after this call.
        body().write(("--$boundary--\r\n").toByteArray())
        output!!.flush()
        output!!.close()
    }

    // The server's answer, or its error answer for a non-2xx status
    val response: String
        get() {
            // Codes below 400 read inputStream and codes of 400 and above read errorStream; for
            // example, a 401 returns the server's error body rather than throwing.
            val stream: InputStream? =
                if (connection!!.responseCode < HttpURLConnection.HTTP_BAD_REQUEST) connection!!.inputStream else connection!!.errorStream
            val answer = ConnectDb.convertStreamToString(stream)
            // The getter disconnects after reading, so it works once per request.
            connection!!.disconnect()
            return answer
        }
}
