/*
 * Base activity that sets the theme, layout, portrait orientation, status bar and AppManager
 * registration, then calls init, which runs initView before initData.
 */
package com.ralvitec.magnifying.jhsjfdj.base

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.util.AppManager
import com.ralvitec.magnifying.jhsjfdj.util.StatusBarUtils

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies when the window is created.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // Any failure setting the orientation is ignored and startup continues.
        try {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } catch (e: Exception) {
        }
        AppManager.onActivityCreated(this)
        initStatusBar()
        // Runs last, so subclasses see the inflated layout and the styled status bar.
        init(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppManager.onActivityDestroyed(this)
    }

    open fun init(savedInstanceState: Bundle?) {
        initView(savedInstanceState)
        initData()
    }

    open fun initStatusBar() {
        StatusBarUtils.setDarkFont(this, true)
        StatusBarUtils.setColor(this, R.color.colorPrimary)
    }

    abstract fun initView(savedInstanceState: Bundle?)
    abstract fun initData()

    abstract fun getLayoutId(): Int
}
