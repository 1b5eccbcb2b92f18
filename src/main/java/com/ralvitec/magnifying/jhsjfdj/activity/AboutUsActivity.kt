/*
 * Builds an about screen from the layout returned by getLayoutId, filled in through the initView
 * and initData hooks of BaseActivity. The screen has a back button, a top bar adapted to the
 * status bar, and a title and version label.
 */
package com.ralvitec.magnifying.jhsjfdj.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.base.BaseActivity
import com.ralvitec.magnifying.jhsjfdj.util.AppUtils
import com.ralvitec.magnifying.jhsjfdj.util.StatusBarUtils

/**
 * 关于我们页面
 */
class AboutUsActivity : BaseActivity() {
    /**
     * The layout must contain iv_back, rl_top, tv_title and tv_version, because each is looked up
     * by id and used without a null check.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_about_us
    }

    override fun initView(savedInstanceState: Bundle?) {
        setupStatusBar()
        initBackButton()
    }

    fun initBackButton() {
        // Calling finish closes only this activity.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    fun setupStatusBar() {
        val topBar = findViewById<RelativeLayout>(R.id.rl_top)
        StatusBarUtils.setPadding(this, topBar)

        StatusBarUtils.setDarkFont(this, true)
    }

    /**
     * The version label puts a V before the version name, so 1.2.0 appears as V1.2.0.
     */
    override fun initData() {
        // 设置标题
        findViewById<TextView>(R.id.tv_title).text = "关于我们"
        // 设置版本号
        findViewById<TextView>(R.id.tv_version).text = "V${AppUtils.getVersionName()}"
    }

}
