/*
 * Parcelable record of image paths, text labels, a level, a creation time, optional binders and
 * optional text. A parcel holds values by position, not by name, so writeToParcel and
 * createFromParcel must handle the fields in the same order. Adding or reordering a property needs
 * the same change in both methods.
 */
package com.ralvitec.magnifying.jhsjfdj.dao

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

data class Photo(
    var paths: MutableList<String>? = null,
    var type: String = "",
    var title: String = "",
    var cardType: String = "",
    var level: Int = 0,
    var creatTime: Long = 0L,
    var images: List<IBinder>? = null,
    var qrtext: String? = null
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(paths)
        parcel.writeString(type)
        parcel.writeString(title)
        parcel.writeString(cardType)
        parcel.writeInt(level)
        parcel.writeLong(creatTime)
        // images are written as a presence flag, then the count, then each binder
        val images = images
        if (images == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(images.size)
            for (binder in images) {
                parcel.writeStrongBinder(binder)
            }
        }
        parcel.writeString(qrtext)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Photo> {
        override fun createFromParcel(parcel: Parcel): Photo {
            // A null paths list written as null comes back as null, and an empty list comes back
            // empty.
            val paths = parcel.createStringArrayList()
            // The !! assumes writeToParcel stored a non-null string here, which holds for these
            // non-null properties; a null at this position throws.
            val type = parcel.readString()!!
            val title = parcel.readString()!!
            val cardType = parcel.readString()!!
            val level = parcel.readInt()
            val creatTime = parcel.readLong()
            // Flag 0 means the list was null; for example, flag 1 followed by count 2 reads two
            // binders, and count 0 yields an empty list.
            val images: ArrayList<IBinder>? = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                val list = ArrayList<IBinder>(size)
                var i = 0
                while (i != size) {
                    list.add(parcel.readStrongBinder())
                    i++
                }
                list
            }
            // qrtext comes last because it is written after the binder block.
            val qrtext = parcel.readString()
            return Photo(paths, type, title, cardType, level, creatTime, images, qrtext)
        }

        override fun newArray(size: Int): Array<Photo?> {
            return arrayOfNulls(size)
        }
    }
}
