/*
 * Binds each string in the list to one preview row by handing it to Glide as the source to load
 * into that row's src image view.
 */
package com.ralvitec.magnifying.jhsjfdj.adapter

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralvitec.magnifying.jhsjfdj.R

class LaserPhotoPreviewAdapter(mcontext: Context) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_photo_preview) {

    override fun convert(holder: BaseViewHolder, item: String) {
        val view = holder.getView<ImageView>(R.id.src)
        Glide.with(context).load(item).into(view)
    }
}
