/*
 * Shows a web page under a title bar. The title and url arrive as extras, and the back button
 * closes the screen. open() builds that intent from any context.
 */
package com.ralvitec.magnifying.jhsjfdj.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.base.BaseActivity
import com.ralvitec.magnifying.jhsjfdj.util.StatusBarUtils

/**
 * 网页页面：extras "url" and "title"
 */
class WebActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_web
    }

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.setPadding(this, findViewById<RelativeLayout>(R.id.rl_top))
        StatusBarUtils.setDarkFont(this, true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initData() {
        // A missing title shows as empty text.
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("title") ?: ""
        val webView = findViewById<WebView>(R.id.web_view)
        // Pages may run their scripts; the lint warning for this is suppressed on the method.
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps navigation inside this WebView instead of opening a browser.
        webView.webViewClient = WebViewClient()
        // Without a url nothing is loaded and the view stays blank.
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }

    companion object {
        fun open(context: Context, url: String, title: String) {
            val intent = Intent(context, WebActivity::class.java)
                .putExtra("url", url)
                .putExtra("title", title)
            // Starting an activity from a context that is not an activity needs a new task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
