package com.ralvitec.magnifying.jhsjfdj.util

import com.ralvitec.magnifying.jhsjfdj.base.BaseApp

object AppUtils {
    fun getVersionName(): String {
        val context = BaseApp.CONTEXT
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
