package com.ralvitec.magnifying.jhsjfdj.util

import android.content.Context
import android.content.pm.PackageManager
import com.ralvitec.magnifying.jhsjfdj.base.BaseApp

/** The channel this build is published on, from the manifest meta-data CHANNEL. */
object ChannelUtils {
    private const val MAIN_CHANNEL = "main"

    fun getChannel(context: Context): String {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString("CHANNEL") ?: MAIN_CHANNEL
    }

    fun isMainChannel(): Boolean = getChannel(BaseApp.CONTEXT) == MAIN_CHANNEL
}
