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

    protected constructor(`in`: Parcel) : this() {
        code = `in`.readString()
        desc = `in`.readString()
        country = `in`.readString()
        type = `in`.readString()
        descEN = `in`.readString()
        countryEN = `in`.readString()
    }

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
            override fun createFromParcel(`in`: Parcel): Nationality? {
                return Nationality(`in`)
            }

            override fun newArray(size: Int): Array<Nationality?>? {
                return arrayOfNulls(size)
            }
        }
    }
}
