/*
 * Shows album photos as thumbnails, each with a choose icon whose on or off image follows the
 * bean's isChoose flag, so the selection state lives in the data list and not in the adapter. A
 * tap on the choose icon goes to the owner's child-click listener, which can call toggleChoose to
 * flip that flag and redraw just that row.
 */
package com.ralvitec.magnifying.jhsjfdj.adapter

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.bean.LaserPhotoAlbumBean

class LaserXChoosePictureAdapter(mcontext: Context) :
    BaseQuickAdapter<LaserPhotoAlbumBean, BaseViewHolder>(R.layout.item_choose_picture) {

    /**
     * Makes taps on iv_choose reach the child-click listener instead of the whole-item click
     * listener.
     */
    init {
        addChildClickViewIds(R.id.iv_choose)
    }

    fun toggleChoose(position: Int) {
        data[position].isChoose = !data[position].isChoose
        notifyItemChanged(position)
    }

    override fun convert(holder: BaseViewHolder, item: LaserPhotoAlbumBean) {
        val view = holder.getView<ImageView>(R.id.iv_icon)
        // The same error image is used as the placeholder, so a row shows it while loading and
        // keeps it if the path fails to load.
        val options = RequestOptions()
            .centerCrop()
            .placeholder(R.mipmap.glide_error_img)
            .error(R.mipmap.glide_error_img)
        Glide.with(context)
            .load(item.path)
            .apply(options)
            .into(view)
        if (item.isChoose) {
            holder.setImageResource(R.id.iv_choose, R.mipmap.ic_choose_on)
        } else {
            holder.setImageResource(R.id.iv_choose, R.mipmap.ic_choose_off)
        }
    }
}
