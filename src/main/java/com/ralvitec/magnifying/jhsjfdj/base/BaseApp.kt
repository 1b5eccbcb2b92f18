/*
 * Application entry point that stores the application context and sets up MMKV and per-process
 * WebView data. Only in the main process does it record the install channel, and only for the main
 * channel does it start Umeng analytics. Starting analytics also registers this class for activity
 * callbacks, which report resumes and destroys to AppManager.
 */
package com.ralvitec.magnifying.jhsjfdj.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import androidx.multidex.MultiDex
import com.tencent.mmkv.MMKV
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import kotlin.properties.Delegates
import com.ralvitec.magnifying.jhsjfdj.util.AppManager
import com.ralvitec.magnifying.jhsjfdj.util.ChannelUtils
import com.ralvitec.magnifying.jhsjfdj.util.KVStore

class BaseApp : Application(), Application.ActivityLifecycleCallbacks {
    val mainProcessName = "com.ralvitec.magnifying.jhsjfdj"
    companion object {
        /**
         * Reading it before onCreate assigns it throws IllegalStateException.
         */
        var CONTEXT: Context by Delegates.notNull()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext so classes in secondary dex files can load before onCreate.
        MultiDex.install(base)
    }

    override fun onCreate() {
        super.onCreate()
        CONTEXT = applicationContext
        MMKV.initialize(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName: String? = getProcessName(this)
            // From Android P, processes cannot share one WebView data directory, so every process
            // whose name differs from the package gets its own suffix.
            if (packageName != processName) {
                WebView.setDataDirectorySuffix(processName!!)
            }
        }
        // Secondary processes stop here, skipping channel and analytics setup.
        if (!TextUtils.equals(mainProcessName, getProcessName(this))) {
            return;
        }
        initChannel()
        if (ChannelUtils.isMainChannel()) {
            initUmeng()
        }
    }

    /**
     * cmdline holds NUL-separated arguments with no newline, so readLine returns it whole and
     * trimming characters up to space strips the trailing NULs. Any read error gives null.
     */
    fun getProcessName(cxt: Context): String? {
        try {
            BufferedReader(FileReader(File("/proc/self/cmdline"))).use { process ->
                return process.readLine().trim { it <= ' ' }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return null
        }
    }

    private fun initChannel() {
        KVStore.put("dst_chl", ChannelUtils.getChannel(this))
    }


    fun initUmeng() {
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", ChannelUtils.getChannel(this))
        // 初始化正式SDK
        UMConfigure.init(
            this,
            "YOUR_UMENG_APP_KEY",
            ChannelUtils.getChannel(this),
            UMConfigure.DEVICE_TYPE_PHONE,
            ""
        )
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        UMConfigure.setProcessEvent(true)
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        AppManager.onActivityDestroyed(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }


    override fun onActivityResumed(activity: Activity) {
        // Called on every resume, so the same activity reaches AppManager repeatedly, and
        // BaseActivity subclasses also report it from onCreate.
        AppManager.onActivityCreated(activity)
    }
}
