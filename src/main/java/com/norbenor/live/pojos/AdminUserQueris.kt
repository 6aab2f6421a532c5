/*
 * Mutable holder of four nullable strings, with no Parcelable support.
 */
package com.norbenor.live.pojos

class AdminUserQueris {
    var onlineID: String? = null
    var comment: String? = null
    var commentDate: String? = null
    var commentedBy: String? = null
}
