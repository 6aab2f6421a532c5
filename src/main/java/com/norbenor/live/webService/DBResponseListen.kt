/*
 * Receives server reply text with a success flag, plus back-touch events.
 */
package com.norbenor.live.webService

interface DBResponseListen {
    fun onServerResponse(sJSON: String?, isSuccess: Boolean)
    fun onTouchBack()
}
