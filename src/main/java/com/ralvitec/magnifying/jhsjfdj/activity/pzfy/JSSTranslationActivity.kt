/*
 * Shows a photo passed in by the launching Intent, sends it off for image translation and displays
 * the translated picture that comes back. From there the user can flip between original and
 * translation, change languages, retake or save. Control runs initView → startTranslation
 * (compression) → fetchAccessToken → translateImage, and each step starts the next one from its
 * callback. Any failure along that chain ends in resetState, which hides the result buttons and
 * opens the no-text dialog, whose confirm closes the screen. The single ChoiceDialog in
 * messageDialog is shared by the exit, retake and no-text prompts, so each prompt rewrites its
 * title, text and confirm listener before use.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.pzfy

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import app.core.common.base.network.RequestCallback
import app.core.common.base.network.ApiClient
import app.core.common.base.network.NetworkLogger
import app.magnifier.module.common.ext.click
import app.magnifier.module.common.ext.saveBitmap
import app.magnifier.module.common.widget.ChoiceDialog
import com.common.lib.core.model.UploadTask
import com.ralvitec.magnifying.jhsjfdj.util.DateUtils
import com.ralvitec.magnifying.jhsjfdj.util.FileUtils
import com.ralvitec.magnifying.jhsjfdj.util.StatusBarUtils
import com.ralvitec.magnifying.jhsjfdj.util.ToastUtils
import com.google.gson.Gson
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.baidu.LaserProgressDialog
import com.ralvitec.magnifying.jhsjfdj.base.BaseActivity
import com.ralvitec.magnifying.jhsjfdj.bean.BDTransResult
import com.ralvitec.magnifying.jhsjfdj.translate.JSSTranslationDialog
import com.ralvitec.magnifying.jhsjfdj.translate.ZMAutoScannerView
import compress.image.core.CompressListener
import compress.image.core.ImageCompressor
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

class JSSTranslationActivity : BaseActivity() {

    private var messageDialog: ChoiceDialog? = null
    /**
     * Decoded translated image. It is null until a translation succeeds, set back to null by
     * resetState, and also null when the returned bytes do not decode as an image.
     */
    internal var resultBitmap: Bitmap? = null

    /**
     * Which picture the content view shows. toggleResultView flips it between 1 and 0 and passes
     * it to updateSwitchHint to choose the hint text.
     */
    private var viewMode = 1  // 1: 译图  0: 原图
    private var imagePath: String? = null
    /**
     * Timer that hides the switch hint after a few seconds. It is disposed in onDestroy and before
     * each toggle.
     */
    private var hintDisposable: Disposable? = null
    /**
     * Language codes sent as the from/to form fields. The defaults stand when the Intent lacks
     * them, and the language dialog overwrites them.
     */
    internal var fromLanguage = "auto"
    internal var toLanguage = "en"
    /**
     * Display names shown in tv_form and tv_to, kept alongside the codes above.
     */
    internal var fromLabel = "自动检测"
    internal var toLabel = "英语"
    /**
     * Base64 translated image from the response. resetState sets it to an empty string rather than
     * null, and the isNullOrEmpty checks treat both as "no result".
     */
    internal var base64Image: String? = null
    private var progressDialog: LaserProgressDialog? = null
    internal var isLoading = false
    private var translationDialog: JSSTranslationDialog? = null

    override fun initView(savedInstanceState: Bundle?) {
        setupStatusBar()

        // 获取传递过来的图片路径
        // 读取 Intent 带来的参数
        readIntentExtras()

        // 绑定所有点击事件
        bindClickListeners()

        // 初始化本地拍照图片
        val imagePath = imagePath ?: return
        // This local shadows the field. With no "photos" extra the method returns here, so no
        // image is loaded and no translation starts.
        Glide.with(this)
            .load(imagePath)
            .into(findViewById<ImageView>(R.id.iv_translation_content))
        // Starts the compress → token → translate chain on the photo now shown.
        startTranslation()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_jss_trans_photo
    }
    override fun initData() {

    }
    override fun onBackPressed() {
        // Back is routed through the exit prompt, so the screen closes only when the user
        // confirms.
        showExitConfirm()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Keeps a pending hint timer from touching views after the screen is gone.
        hintDisposable?.dispose()
    }

    /**
     * 初始化状态栏
     */
    private fun setupStatusBar() {
        StatusBarUtils.setPadding(
            this,
            findViewById<RelativeLayout>(R.id.rl_top)
        )
        StatusBarUtils.setDarkFont(this, false)
    }



    /**
     * 调用百度图片翻译接口
     */
    internal fun translateImage(
        image: File,
        accessToken: String
    ) {
        // 动态构建URL（包含access_token查询参数）
        val url = "https://aip.baidubce.com/file/2.0/mt/pictrans/v1?access_token=${accessToken}"

        // 参数列表（表单参数）
        val formParams = mapOf(
            "from" to fromLanguage,
            "to" to toLanguage,
            "v" to "3",
            "paste" to "1"
        )

        // Multipart POST made of the form fields plus the compressed file under field name
        // "image". The access token travels in the query string, not the body.
        val request = ApiClient.createRequest(url).setMethod(ApiClient.METHOD_POST_MULTIPART)
        request.withParams(formParams)
        request.withPart(buildFilePart(image, "image"))
        request.retry(2)
        request.enqueue(object : RequestCallback {
            override fun onSuccess(result: String) {

                try {
                    // A null result or a response without a data object throws here or on the next
                    // lines, and the catch below turns that into resetState.
                    val translateResponse = Gson().fromJson<BDTransResult>(result, BDTransResultType().type)
                    // Only error_code 0 counts as success. Any other code goes straight to
                    // resetState with no toast of its own.
                    if (translateResponse.error_code == 0) {
                        base64Image = translateResponse.data.pasteImg
                        if (!base64Image.isNullOrEmpty()) {
                            // 加载到UI
                            findViewById<TextView>(R.id.tv_agin_shoot).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_save).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.iv_close).visibility = View.GONE
                            findViewById<ZMAutoScannerView>(R.id.scanner_view).visibility = View.GONE
                            ToastUtils.show("翻译成功")
                            // The image bytes come back Base64-encoded inside the JSON, so they
                            // must be decoded before BitmapFactory can read them.
                            val decodedImageBytes = Base64.decode(base64Image, Base64.DEFAULT)
                            // decodeByteArray yields null for bytes that are not an image. Save
                            // and toggle both check for that before using the bitmap.
                            resultBitmap = BitmapFactory.decodeByteArray(decodedImageBytes, 0, decodedImageBytes.size)
                            findViewById<ImageView>(R.id.iv_translation_content).setImageBitmap(resultBitmap)
                            // A fresh result is shown in translated mode, so the hint offers
                            // switching to the original.
                            updateSwitchHint(1)
                        } else {
                            // 没有译图（未检测到文字），重置并提示
                            resetState()
                        }
                    } else {
                        // 翻译失败，重置并提示
                        resetState()
                    }
                } catch (e: Exception) {
                    // Parsing errors follow the same path as an empty result: reset and show the
                    // no-text dialog.
                    resetState()
                }
            }

            override fun onNoNetwork() {
                // resetState opens the no-text dialog before this toast, so the user sees both at
                // once.
                resetState()
                ToastUtils.show("当前网络异常，请检查网络")
            }

            override fun onError() {
                resetState()
                ToastUtils.show("服务异常，请稍后重试")
            }
        })
    }

    private fun buildFilePart(
        file: File,
        fieldName: String
    ): MultipartBody.Part {
        // "File" has no subtype, so toMediaTypeOrNull yields null and the part body carries no
        // content type of its own. The filename header uses the compressed file's name.
        return MultipartBody.Part.createFormData(
            name = fieldName,
            filename = file.name,
            body = RequestBody.create("File".toMediaTypeOrNull(), file)
        )
    }
    /**
     * 绑定所有点击事件
     */
    private fun bindClickListeners() {
        // 关闭按钮
        findViewById<ImageView>(R.id.iv_close).setOnClickListener { showExitConfirm() }
        // The back arrow and the close icon share the exit prompt with the system back button.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { showExitConfirm() }

        // 重新拍摄
        findViewById<TextView>(R.id.tv_agin_shoot).click {
                showRetakeConfirm()
        }

        // 保存按钮
        findViewById<TextView>(R.id.tv_save).click {
                // 有翻译结果 → 保存图片，没翻译 → 提示未检测到文字
                if (!base64Image.isNullOrEmpty() && resultBitmap != null  && !isLoading) {
                    // This branch is reached only with a non-null resultBitmap, which
                    // saveTranslatedImage relies on for its !!.
                    saveTranslatedImage()
                } else {
                    // Tapping save before a result exists opens the no-text dialog, and its
                    // confirm closes the screen.
                    showNoTextDialog()
                }
        }

        // 图片点击：切换原图/译图
        findViewById<ImageView>(R.id.iv_translation_content).click {
                // Does nothing until a translation exists (see the guard in toggleResultView).
                toggleResultView()
        }

        // 外层布局点击：选择翻译语言
        findViewById<RelativeLayout>(R.id.ly_translation).click {
                // Choosing new languages in this dialog reruns the whole translation.
                showTranslationDialog()
        }
    }

    /**
     * 压缩拍摄图片并开始识别翻译
     */
    internal fun startTranslation() {
            // The screen returns to its loading look first, so a rerun from the language dialog
            // hides the previous result's buttons.
            findViewById<TextView>(R.id.tv_agin_shoot).visibility = View.GONE
            findViewById<TextView>(R.id.tv_save).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
            // 显示加载动画
            findViewById<ZMAutoScannerView>(R.id.scanner_view).setText("")
            findViewById<ZMAutoScannerView>(R.id.scanner_view).visibility = View.VISIBLE
            // Compression always starts from the original imagePath, so a rerun resends the
            // original photo, never the translated bitmap.
            val compressor = ImageCompressor.with(this)
            compressor.load(imagePath)
            compressor.ignoreBy(100)
            compressor.setCompressListener(object : CompressListener {
                override fun onError(e: Throwable) {
                    resetState()
                }

                // The compressed file, not the original, is what gets uploaded once the token
                // arrives.
                override fun onFile(file: File) {
                    fetchAccessToken(file)
                }

                override fun onStart() {
                }
            })
            // The listener must be set before launch, or the result callbacks would be missed.
            compressor.launch()
    }

    /**
     * 重置翻译结果并提示未检测到文字
     */
    internal fun resetState() {
        // Clears both result markers, so save and toggle treat the screen as having no
        // translation.
        resultBitmap = null
        base64Image = ""
        findViewById<TextView>(R.id.tv_agin_shoot).visibility = View.GONE
        findViewById<TextView>(R.id.tv_save).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
        showNoTextDialog()
    }

    internal fun fetchAccessToken(
        file: File
    ) {
        // The token is fetched anew for every translation run; nothing here caches it between
        // runs.
        val url = "https://aip.baidubce.com/oauth/2.0/token"
        // 获取token的参数
        val tokenParams = mapOf(
            "grant_type" to "client_credentials",
            "client_id" to "YOUR_CLIENT_ID",
            "client_secret" to "YOUR_CLIENT_SECRET"
        )
        val request = ApiClient.createRequest(url).setMethod(ApiClient.METHOD_POST_FORM)
        request.withParams(tokenParams)
        request.retry(1)
        request.enqueue(object : RequestCallback {
                override fun onSuccess(result: String) {

                    try {
                        val jsonObject = JSONObject(result)
                        // getString throws when the key is absent, which the catch logs and turns
                        // into resetState.
                        val token = jsonObject.getString("access_token")
                        if (!token.isNullOrEmpty()) {
                            translateImage(file,token)
                        } else {
                            resetState()
                        }
                    } catch (e: Exception) {
                        NetworkLogger.logError("获取访问令牌失败: ${e.message}")
                        resetState()
                    }

                }

                override fun onNoNetwork() {
                    resetState()
                    ToastUtils.show("当前网络异常，请检查网络")

                }

                override fun onError() {
                    resetState()
                    ToastUtils.show("服务异常，请稍后重试")

                }
            })

    }

    /**
     * 切换原图 / 译图
     */
    internal fun toggleResultView() {
        // The toggle works only once a translation exists; before that, taps on the image are
        // ignored.
        if (!base64Image.isNullOrEmpty() && resultBitmap != null) {
            if (viewMode == 1) {
                // The original is reloaded from disk through Glide. If imagePath is null the view
                // keeps the translation, but viewMode still flips.
                imagePath?.let { path ->
                    Glide.with(this).load(path).into(findViewById<ImageView>(R.id.iv_translation_content))
                }
                viewMode = 0
            } else {
                findViewById<ImageView>(R.id.iv_translation_content).setImageBitmap(resultBitmap)
                viewMode = 1
            }
            // Cancels the earlier hide timer so it cannot hide the new hint early.
            hintDisposable?.dispose()
            updateSwitchHint(viewMode)
        }
    }

    /**
     * 保存翻译结果图片并返回
     */
    internal fun saveTranslatedImage() {
        // The progress dialog is created once and reused on later saves.
        if (progressDialog == null) {
            progressDialog = LaserProgressDialog(this, LaserProgressDialog.ProgressStyle.CIRCLE_ONLY)
        }
        progressDialog!!.showWithBackStack(supportFragmentManager)
        // The file name is the current time in milliseconds plus ".png", so saves made in
        // different milliseconds never overwrite each other.
        val img = FileUtils.createFile(this, System.currentTimeMillis().toString() + ".png")

        if (saveBitmap(resultBitmap!!, img)) {
            val time = System.currentTimeMillis()
            // Filled with a title made of a fixed prefix plus the formatted time, that time, and a
            // data string that is a one-element JSON array of the saved path.
            val task = UploadTask()
            task.setRetry(false)
            task.setTitle("拍照翻译${DateUtils.formatTime(time)}")
            task.setTime(time)
            task.setProgress(0)
            task.setLimit(5)
            val path = Gson().toJson(listOf(img.absolutePath))
            task.setData(path)
            progressDialog?.dismiss()
            // The caller receives result code 996 with an empty Intent. Retake and exit finish
            // without setting any result.
            this@JSSTranslationActivity.setResult(996, Intent())
            finish()
        } else {
            progressDialog?.dismiss()
            ToastUtils.show("保存失败，请稍后重试")
        }
    }

    /**
     * 重拍确认弹窗
     */
    internal fun showRetakeConfirm() {
        // The shared dialog may have been built by another prompt, hence the text updates after
        // show.
        if (messageDialog == null) {
            messageDialog = ChoiceDialog(
                this,
                "重拍替换",
                "重拍替换将删除当前图片，确定重拍吗？"
            )
        }

        messageDialog?.run {
            // The listener is replaced on every call; here, confirming closes the screen.
            setConfirmListener(object : ChoiceDialog.ConfirmListener{
                override fun onConfirm() {
                    finish()
                }
            })
            show()
            updateTitle("重拍替换")
            updateContent("重拍替换将删除当前图片，确定重拍吗？")
        }
    }

    /**
     * 从Intent读取参数
     */
    private fun readIntentExtras() {
        intent?.let {
            // The photo path is read from the "photos" extra. The other extras fall back to the
            // current field values when absent.
            imagePath = it.getStringExtra("photos")

            fromLanguage = it.getStringExtra("from") ?: fromLanguage
            toLanguage = it.getStringExtra("to") ?: toLanguage
            fromLabel = it.getStringExtra("fromTxt") ?: fromLabel
            toLabel = it.getStringExtra("toTxt") ?: toLabel

            findViewById<TextView>(R.id.tv_form).text = fromLabel
            findViewById<TextView>(R.id.tv_to).text = toLabel
        }
    }

    /**
     * 显示语言选择弹窗
     */
    internal fun showTranslationDialog() {
        // Built lazily once. Later opens reuse the same dialog.
        if (translationDialog == null) {
            translationDialog = JSSTranslationDialog(this)
        }
        translationDialog!!.showWithBackStack(supportFragmentManager)
        // The callback is set again on every open, after showing, replacing any earlier one.
        translationDialog!!.setCallback(object : JSSTranslationDialog.TranslationCallback {
            override fun onTranslate(mfrom: String, mto: String, mfromTxt: String, mtoTxt: String) {
                this@JSSTranslationActivity.fromLanguage = mfrom
                this@JSSTranslationActivity.toLanguage = mto
                this@JSSTranslationActivity.fromLabel = mfromTxt
                this@JSSTranslationActivity.toLabel = mtoTxt
                findViewById<TextView>(R.id.tv_form).text = mfromTxt
                findViewById<TextView>(R.id.tv_to).text = mtoTxt
                // Reruns the chain with the new languages on the original photo.
                startTranslation()
            }
        })
    }

    /**
     * 无文字提示弹窗
     */
    internal fun showNoTextDialog() {
        // The fourth constructor argument only takes effect when this method is the first to
        // create the shared dialog.
        if (messageDialog == null) {
            messageDialog = ChoiceDialog(
                this,
                "",
                "没有检测到您要翻译的文字，请确认拍摄文字清晰，语言方向正确",
                false
            )
        }

        messageDialog?.run {
            show()
            // Confirming the no-text dialog closes the screen, so a failed translation ends the
            // session.
            setConfirmListener(object : ChoiceDialog.ConfirmListener{
                override fun onConfirm() {
                    this@JSSTranslationActivity.finish()
                }
            })
            // 弹窗可能已被其他提示复用，重新设置文字
            updateTitle("")
            updateContent("没有检测到您要翻译的文字，请确认拍摄文字清晰，语言方向正确")
        }
    }

    /**
     * 更新切换提示文字
     */
    internal fun updateSwitchHint(mode: Int) {
        findViewById<TextView>(R.id.tv_qh).visibility = View.VISIBLE
        // Mode 1 means the translation is showing, so the hint offers the original. Any other mode
        // offers the translation.
        findViewById<TextView>(R.id.tv_qh).text = if (mode == 1) "点击图片切换原图" else "点击图片切换译图"
        // 计时结束后隐藏切换提示
        hintDisposable = Observable.intervalRange(0L, 4L, 0L, 1L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                // intervalRange emits 0..3 at 0, 1, 2 and 3 seconds, so completion, and with it
                // hiding, comes about 3 seconds after the hint appears.
                findViewById<TextView>(R.id.tv_qh).visibility = View.GONE
            }
            .subscribe()
    }

    /**
     * 显示退出确认
     */
    private fun showExitConfirm() {
        // Created with the exit texts only if no other prompt built the shared dialog first.
        if (messageDialog == null) {
            messageDialog = ChoiceDialog(
                this,
                "提示",
                "返回将放弃已拍摄页面，确认返回吗？"
            )
        }
        messageDialog?.run {
            // Confirming leaves the screen without setting a result.
            setConfirmListener(object : ChoiceDialog.ConfirmListener{
                override fun onConfirm() {
                    finish()
                }
            })
            show()
            updateTitle("提示")
            updateContent("返回将放弃已拍摄页面，确认返回吗？")
        }
    }

}
