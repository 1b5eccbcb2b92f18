package com.ralvitec.magnifying.jhsjfdj.util

import android.app.Activity

/** The stack of open activities; exit finishes them all. */
object AppManager {
    private val activities = mutableListOf<Activity>()

    fun onActivityCreated(activity: Activity) {
        if (!activities.contains(activity)) activities.add(activity)
    }

    fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    fun exitApp() {
        activities.toList().forEach { it.finish() }
        activities.clear()
    }
}
