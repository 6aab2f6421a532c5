/*
 * Carries one comment record across Android Parcels: writeToParcel flattens the fields, and
 * CREATOR rebuilds an instance through the protected Parcel constructor, which must read the
 * values in the same order they were written.
 */
package com.norbenor.live.pojos

import android.os.Parcel
import android.os.Parcelable

class Comment() : Parcelable {
    var onlineID = 0
    var comment: String? = null
    var commentDate: String? = null
    var commentedBy: String? = null

    /**
     * Reads onlineID last because writeToParcel writes it last; moving it on one side only would
     * shift every later value.
     */
    protected constructor(parcel: Parcel) : this() {
        comment = parcel.readString()
        commentDate = parcel.readString()
        commentedBy = parcel.readString()
        onlineID = parcel.readInt()

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(comment)
        dest.writeString(commentDate)
        dest.writeString(commentedBy)
        dest.writeInt(onlineID)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Comment> = object : Parcelable.Creator<Comment> {
            override fun createFromParcel(parcel: Parcel): Comment? {
                return Comment(parcel)
            }

            override fun newArray(size: Int): Array<Comment?>? {
                return arrayOfNulls(size)
            }
        }
    }
}
