/*
 * Collects feedback text and optional contact details, adds the app version, the package name and
 * Settings.Secure ANDROID_ID, and posts them all as string parameters through ApiClient. A
 * successful post thanks the user and closes the screen. Any failure leaves the form filled in, so
 * it can be sent again.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.feedback

import android.annotation.SuppressLint
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.core.common.base.network.RequestCallback
import app.core.common.base.network.ApiClient
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.base.BaseActivity
import com.ralvitec.magnifying.jhsjfdj.bean.ZNFeedbackBean
import com.ralvitec.magnifying.jhsjfdj.util.AppUtils
import com.ralvitec.magnifying.jhsjfdj.util.StatusBarUtils
import com.ralvitec.magnifying.jhsjfdj.util.ToastUtils

/**
 * 意见反馈
 */
class FeedbackActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.setPadding(this, findViewById<View>(R.id.ly_top_title))
        StatusBarUtils.setDarkFont(this, true)
        findViewById<TextView>(R.id.tv_title).text = "意见反馈"
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            submitFeedback()
        }
    }

    override fun initData() {
    }

    @SuppressLint("HardwareIds")
    private fun submitFeedback() {
        // The text is trimmed first, so input that is only whitespace counts as empty and is
        // refused.
        val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
        if (content.isEmpty()) {
            ToastUtils.show("请输入反馈内容")
            return
        }
        val bean = ZNFeedbackBean()
        bean.content = content
        // Contact details are optional and may be sent empty.
        bean.contactInformation = findViewById<EditText>(R.id.et_contact).text.toString().trim()
        bean.appVersion = AppUtils.getVersionName()
        bean.appSource = packageName
        // HardwareIds lint is suppressed on the method for this read. A null value becomes an
        // empty parameter.
        bean.deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        // Each nullable bean field is sent as an empty string when null, so the map never holds
        // null values.
        val params = mapOf(
            "feedbackType" to bean.feedbackType.toString(),
            "appSource" to (bean.appSource ?: ""),
            "appVersion" to (bean.appVersion ?: ""),
            "contactInformation" to (bean.contactInformation ?: ""),
            "content" to (bean.content ?: ""),
            "deviceId" to (bean.deviceId ?: "")
        )
        ApiClient.createRequest("https://feedback.example/api/feedback")
            .withParams(params)
            .enqueue(object : RequestCallback {
                override fun onSuccess(result: String) {
                    ToastUtils.show("感谢您的反馈")
                    finish()
                }

                // A server error and a missing network both show the same retry message.
                override fun onError() {
                    ToastUtils.show("提交失败，请稍后重试")
                }

                override fun onNoNetwork() {
                    ToastUtils.show("提交失败，请稍后重试")
                }
            })
    }
}
