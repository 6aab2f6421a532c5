/*
 * Holds one hotline entry, with text fields, coordinates and optional file data, and moves it
 * across Android Parcels. writeToParcel writes all eighteen fields in a fixed order, and CREATOR's
 * createFromParcel calls the protected constructor, which reads them back in that same order. The
 * two sequences must always change together, or values land in the wrong fields.
 */
package com.norbenor.live.pojos

import android.os.Parcel
import android.os.Parcelable

class HotLine() : Parcelable {
    var type = 0
    var suggestioNo: String? = null
    var complaintNo: String? = null
    var date: String? = null
    var title: String? = null
    var status: String? = null
    var comments: String? = null
    var location: String? = null
    var onlineID: String? = null
    var profile: String? = null
    var details: String? = null
    var fileDetails: String? = null
    /**
     * Both coordinates default to 0.0 and travel as plain doubles, so an unset position arrives as
     * 0.0, 0.0.
     */
    var latitude = 0.0
    var longitude = 0.0
    var fileContent: String? = null
    var fileName: String? = null
    var mimeType: String? = null
    var isHasFile = false

    protected constructor(parcel: Parcel) : this() {
        type = parcel.readInt()
        suggestioNo = parcel.readString()
        complaintNo = parcel.readString()
        date = parcel.readString()
        title = parcel.readString()
        status = parcel.readString()
        comments = parcel.readString()
        location = parcel.readString()
        onlineID = parcel.readString()
        profile = parcel.readString()
        details = parcel.readString()
        fileDetails = parcel.readString()
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
        fileContent = parcel.readString()
        fileName = parcel.readString()
        mimeType = parcel.readString()
        // The flag was written as a single byte, 1 or 0; any nonzero byte reads back as true.
        isHasFile = parcel.readByte().toInt() != 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(suggestioNo)
        dest.writeString(complaintNo)
        dest.writeString(date)
        dest.writeString(title)
        dest.writeString(status)
        dest.writeString(comments)
        dest.writeString(location)
        dest.writeString(onlineID)
        dest.writeString(profile)
        dest.writeString(details)
        dest.writeString(fileDetails)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeString(fileContent)
        dest.writeString(fileName)
        dest.writeString(mimeType)
        // Encodes the flag as byte 1 for true and 0 for false, matching the nonzero test in the
        // Parcel constructor.
        dest.writeByte((if (isHasFile) 1 else 0).toByte())
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HotLine> = object : Parcelable.Creator<HotLine> {
            override fun createFromParcel(parcel: Parcel): HotLine? {
                return HotLine(parcel)
            }

            override fun newArray(size: Int): Array<HotLine?>? {
                return arrayOfNulls(size)
            }
        }
    }
}
