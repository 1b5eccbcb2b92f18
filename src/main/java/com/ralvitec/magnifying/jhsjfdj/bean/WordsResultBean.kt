/*
 * Parcelable wrapper around one nullable string, written to and read from the parcel as a single
 * string entry.
 */
package com.ralvitec.magnifying.jhsjfdj.bean

import android.os.Parcel
import android.os.Parcelable

data class WordsResultBean(var words: String? = null) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(words)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WordsResultBean> {
        override fun createFromParcel(parcel: Parcel): WordsResultBean {
            // Reads back the one string written by writeToParcel; a null written there comes back
            // as null.
            return WordsResultBean(parcel.readString())
        }

        override fun newArray(size: Int): Array<WordsResultBean?> {
            return arrayOfNulls(size)
        }
    }
}
