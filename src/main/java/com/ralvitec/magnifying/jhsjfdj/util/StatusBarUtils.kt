package com.ralvitec.magnifying.jhsjfdj.util

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.core.content.ContextCompat

/**
 * Status bar drawn over the content: the title view is padded down by the bar's height.
 */
object StatusBarUtils {
    fun setPadding(activity: Activity, titleView: View?) {
        val window = activity.window
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        titleView?.let { it.setPadding(it.paddingLeft, it.paddingTop + statusBarHeight(activity), it.paddingRight, it.paddingBottom) }
    }

    /** dark: dark icons for a light bar; false: light icons for a dark screen. */
    fun setDarkFont(activity: Activity, dark: Boolean) {
        val decor = activity.window.decorView
        decor.systemUiVisibility = if (dark) decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    fun setColor(activity: Activity, colorRes: Int) {
        activity.window.statusBarColor = ContextCompat.getColor(activity, colorRes)
    }

    private fun statusBarHeight(activity: Activity): Int {
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }
}
