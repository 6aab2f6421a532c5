/*
 * Receives server reply text without a success flag, plus back-touch events.
 */
package com.norbenor.live.webService

interface DbResponseListener {
    fun onServerResponse(sJSON: String?)
    fun onTouchBack()
}
