/*
 * Holds an area's fields; names default to empty, isActive to false.
 */
package com.norbenor.live.pojos

class Area {
    var code: String? = null
    var id: String? = null
    var isActive = false
    var arabic: String = ""
    var english: String = ""
}
