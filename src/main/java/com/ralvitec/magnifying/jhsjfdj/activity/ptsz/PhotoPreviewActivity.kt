/*
 * Pages through the photos of a Photo one at a time, rotates the current one, and sends every
 * photo to a text-recognition web service. Rotation decodes on the IO pool through RotatePhotoTask
 * and saves through SaveRotatedPhotoTask, which writes into photo.paths, the same list the adapter
 * shows. Recognition is a callback chain: a token request, then one request per photo in order,
 * then LaserIdentifyTextDialog. currentIndex ties the pager, the rotation and the dialog's paging
 * together.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.core.common.base.network.RequestCallback
import app.core.common.base.network.ApiClient
import com.google.gson.Gson
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.adapter.LaserPhotoPreviewAdapter
import com.ralvitec.magnifying.jhsjfdj.baidu.LaserIdentifyTextDialog
import com.ralvitec.magnifying.jhsjfdj.baidu.LaserProgressDialog
import com.ralvitec.magnifying.jhsjfdj.base.BaseActivity
import com.ralvitec.magnifying.jhsjfdj.bean.SupScanBean
import com.ralvitec.magnifying.jhsjfdj.bean.WordsResultBean
import com.ralvitec.magnifying.jhsjfdj.dao.Photo
import com.ralvitec.magnifying.jhsjfdj.util.StatusBarUtils
import com.ralvitec.magnifying.jhsjfdj.util.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * 拍图识字预览：pages through the photos one at a time, rotates one, and recognises the text of
 * all of them.
 */
class PhotoPreviewActivity : BaseActivity() {

    /**
     * Loaded once in initView, which also makes paths non-null; the later !! reads rely on that.
     */
    lateinit var photo: Photo
        private set

    /**
     * Zero-based position of the photo on screen.
     */
    var currentIndex = 0

    /**
     * The adapter showing photo.paths; it holds that same list, so a path replaced there shows
     * after a notify.
     */
    lateinit var adapter: LaserPhotoPreviewAdapter
        private set

    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Non-null only while a recognition run is in progress; both failure and completion dismiss
     * and clear it.
     */
    private var progressDialog: LaserProgressDialog? = null
    /**
     * Holds one joined text per recognised photo, in photo order, because the requests run one at
     * a time.
     */
    private val results = mutableListOf<WordsResultBean>()

    override fun getLayoutId(): Int {
        return R.layout.activity_photo_preview
    }

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.setPadding(this, findViewById<View>(R.id.ly_top_title))
        StatusBarUtils.setDarkFont(this, true)

        // A missing extra gives an empty Photo rather than a crash.
        photo = intent.getParcelableExtra<Photo>("photos") ?: Photo()
        if (photo.paths == null) {
            photo.paths = mutableListOf()
        }
        findViewById<TextView>(R.id.tv_title).text = photo.title.ifEmpty { "拍图识字" }

        adapter = LaserPhotoPreviewAdapter(this)
        adapter.setNewInstance(photo.paths)
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val recyclerView = findViewById<RecyclerView>(R.id.rv_photo)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // The snap helper settles on one photo per page, and the shown index is read from its snap
        // view once scrolling stops.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val snapView = snapHelper.findSnapView(layoutManager) ?: return
                    currentIndex = layoutManager.getPosition(snapView)
                    updatePhotoNumber()
                }
            }
        })
        updatePhotoNumber()

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_rotate).setOnClickListener { rotateCurrentPhoto() }
        findViewById<TextView>(R.id.tv_identify).setOnClickListener { identifyText() }
    }

    override fun initData() {
    }

    /**
     * Replaces the path in the list the adapter shares. The caller must notify the adapter to
     * redraw, and an index outside the list throws.
     */
    fun setCurrentImagePath(path: String) {
        photo.paths!![currentIndex] = path
    }

    fun onSaveCompleted() {
        ToastUtils.show("保存成功")
    }

    private fun updatePhotoNumber() {
        // Shows a one-based count: currentIndex 0 of 3 photos reads 1/3.
        findViewById<TextView>(R.id.tv_number).text = "${currentIndex + 1}/${photo.paths!!.size}"
    }

    private fun showPhoto(index: Int) {
        // Out-of-range targets are ignored, so paging past either end does nothing; at index 0, a
        // request for -1 leaves the preview where it is.
        if (index !in photo.paths!!.indices) return
        currentIndex = index
        findViewById<RecyclerView>(R.id.rv_photo).scrollToPosition(index)
        updatePhotoNumber()
    }

    /**
     * Turns the current photo by 90 degrees: decoded and turned off the main thread, then saved
     * in place of the old path.
     */
    private fun rotateCurrentPhoto() {
        val paths = photo.paths!!
        if (currentIndex !in paths.indices) return
        // The path is read before the coroutine starts, so the bitmap comes from the photo shown
        // at the tap.
        val path = paths[currentIndex]
        lifecycleScope.launch {
            // RotatePhotoTask runs as the withContext block, so decoding and turning happen on the
            // IO pool, and a failure returns null.
            val bitmap = withContext(Dispatchers.IO, RotatePhotoTask(path, 90))
            // This runs back on the lifecycle scope's main dispatcher, and SaveRotatedPhotoTask
            // ignores a null bitmap.
            SaveRotatedPhotoTask(bitmap, this@PhotoPreviewActivity, photo).invoke(this)
        }
    }

    /**
     * Gets an access token, then recognises the photos one after another.
     */
    private fun identifyText() {
        if (photo.paths!!.isEmpty()) return
        // Old results are dropped so the indices line up with the photos again.
        results.clear()
        val dialog = LaserProgressDialog(this, LaserProgressDialog.ProgressStyle.CIRCLE_WITH_BAR)
        progressDialog = dialog
        dialog.showWithBackStack(supportFragmentManager)

        val tokenParams = mapOf(
            "grant_type" to "client_credentials",
            "client_id" to "YOUR_CLIENT_ID",
            "client_secret" to "YOUR_CLIENT_SECRET"
        )
        ApiClient.createRequest("https://aip.baidubce.com/oauth/2.0/token")
            .setMethod(ApiClient.METHOD_POST_FORM)
            .withParams(tokenParams)
            .enqueue(object : RequestCallback {
                override fun onSuccess(result: String) {
                    // optString gives an empty string when access_token is absent, and an
                    // unparsable body maps to empty too, so both end as a failure.
                    val token = try {
                        JSONObject(result).optString("access_token")
                    } catch (e: Exception) {
                        ""
                    }
                    if (token.isEmpty()) {
                        onIdentifyFailed("服务异常，请稍后重试")
                    } else {
                        recognizePhoto(token, 0)
                    }
                }

                override fun onError() {
                    onIdentifyFailed("服务异常，请稍后重试")
                }

                override fun onNoNetwork() {
                    onIdentifyFailed("当前网络异常，请检查网络")
                }
            })
    }

    /**
     * Recognises photo index, then calls itself for index + 1 from the success callback, so
     * requests never overlap. With 3 photos it runs for 0, 1 and 2, and index 3 shows the results.
     */
    private fun recognizePhoto(token: String, index: Int) {
        val paths = photo.paths!!
        if (index >= paths.size) {
            showResults()
            return
        }
        val image = try {
            // The whole file is read into memory, and NO_WRAP keeps line breaks out of the form
            // value. A read error stops the run.
            Base64.encodeToString(File(paths[index]).readBytes(), Base64.NO_WRAP)
        } catch (e: Exception) {
            onIdentifyFailed("图片读取失败")
            return
        }
        ApiClient.createRequest("https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic?access_token=$token")
            .setMethod(ApiClient.METHOD_POST_FORM)
            .withParams(mapOf("image" to image))
            .enqueue(object : RequestCallback {
                override fun onSuccess(result: String) {
                    // A service error comes back as JSON with an error_code.
                    val scan = try {
                        if (JSONObject(result).has("error_code")) null
                        else Gson().fromJson<SupScanBean>(result, SupScanBeanType().type)
                    } catch (e: Exception) {
                        null
                    }
                    // A missing or unparsable body, or a service error, ends the run without
                    // showing the partial results.
                    if (scan == null) {
                        onIdentifyFailed("识别失败，请稍后重试")
                        return
                    }
                    // Lines without text are dropped, which keeps the !! in ResultWords from
                    // throwing. A photo with no lines still adds an empty string, so results stays
                    // aligned with the photos.
                    val words = scan.words_result.orEmpty().filter { it.words != null }
                    results.add(WordsResultBean(words.joinToString("\n", transform = ResultWords)))
                    // Reports photos done out of the total, for example 1 of 3 after the first
                    // photo.
                    progressDialog?.updateProgress(index + 1, paths.size)
                    recognizePhoto(token, index + 1)
                }

                override fun onError() {
                    onIdentifyFailed("服务异常，请稍后重试")
                }

                override fun onNoNetwork() {
                    onIdentifyFailed("当前网络异常，请检查网络")
                }
            })
    }

    /**
     * Ends a run. Results gathered so far stay until the next run clears them, but they are not
     * shown.
     */
    private fun onIdentifyFailed(message: String) {
        progressDialog?.dismiss()
        progressDialog = null
        ToastUtils.show(message)
    }

    /**
     * Shows one result per photo; the dialog starts at the first photo, so the preview goes there
     * too and then follows the dialog's paging.
     */
    private fun showResults() {
        progressDialog?.dismiss()
        progressDialog = null
        // If no photo yielded any text, a toast is shown instead of the dialog.
        if (results.all { it.words.isNullOrEmpty() }) {
            ToastUtils.show("未识别到文字")
            return
        }
        showPhoto(0)
        // Passes a copy, so clearing results in a later run leaves this dialog's list as it is.
        val dialog = LaserIdentifyTextDialog(this, results.toList())
        dialog.listener = object : LaserIdentifyTextDialog.OnActionListener {
            override fun onAction(action: Int) {
                // Action 0 closes the dialog, 1 runs FinishAfterSaveTask on the main scope, and 3
                // and 4 page to the previous and next photo. Other values do nothing.
                when (action) {
                    0 -> dialog.dismiss()
                    1 -> lifecycleScope.launch(block = FinishAfterSaveTask(this@PhotoPreviewActivity))
                    3 -> showPhoto(currentIndex - 1)
                    4 -> showPhoto(currentIndex + 1)
                }
            }
        }
        dialog.showWithBackStack(supportFragmentManager)
    }
}
