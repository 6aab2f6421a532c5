/*
 * Moves one nationality entry across Android Parcels: writeToParcel writes its six nullable
 * strings in declaration order, and CREATOR rebuilds an instance through the protected
 * constructor, which reads them in that same order.
 */
package com.norbenor.live.pojos

import android.os.Parcel
import android.os.Parcelable

class Nationality() : Parcelable {
    var code: String? = null
    var desc: String? = null
    var country: String? = null
    var type: String? = null
    var descEN: String? = null
    var countryEN: String? = null

    protected constructor(parcel: Parcel) : this() {
        code = parcel.readString()
        desc = parcel.readString()
        country = parcel.readString()
        type = parcel.readString()
        descEN = parcel.readString()
        countryEN = parcel.readString()
    }

    /**
     * Null fields are written as nulls and read back as null, so a partly filled entry comes
     * through unchanged.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeString(desc)
        dest.writeString(country)
        dest.writeString(type)
        dest.writeString(descEN)
        dest.writeString(countryEN)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Nationality> = object : Parcelable.Creator<Nationality> {
            override fun createFromParcel(parcel: Parcel): Nationality? {
                return Nationality(parcel)
            }

            override fun newArray(size: Int): Array<Nationality?>? {
                return arrayOfNulls(size)
            }
        }
    }
}
