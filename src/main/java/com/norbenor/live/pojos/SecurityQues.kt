/*
 * Carries one security question, with an id and two question texts, across Android Parcels; the
 * protected constructor reads the three strings in the order writeToParcel writes them.
 */
package com.norbenor.live.pojos

import android.os.Parcel
import android.os.Parcelable

class SecurityQues() : Parcelable {
    var id: String? = null
    var quesArabic: String? = null
    var quesEnglish: String? = null

    protected constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        quesArabic = parcel.readString()
        quesEnglish = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(quesArabic)
        dest.writeString(quesEnglish)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SecurityQues> = object : Parcelable.Creator<SecurityQues> {
            override fun createFromParcel(parcel: Parcel): SecurityQues? {
                return SecurityQues(parcel)
            }

            // Returns an array of size null slots for the caller to fill; a size of 0 gives an
            // empty array.
            override fun newArray(size: Int): Array<SecurityQues?>? {
                return arrayOfNulls(size)
            }
        }
    }
}
