package com.ralvitec.magnifying.jhsjfdj.util

import android.content.Context
import android.net.ConnectivityManager
import com.ralvitec.magnifying.jhsjfdj.base.BaseApp

object NetworkUtils {
    fun isNetworkAvailable(): Boolean {
        val manager = BaseApp.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
