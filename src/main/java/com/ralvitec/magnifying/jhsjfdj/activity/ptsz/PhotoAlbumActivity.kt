/*
 * Lets the user pick images from the device gallery, up to a limit, then copies the picked files
 * and returns them to the caller as one Photo record. initView wires the views, reads the limit
 * from the intent and starts a background gallery query. The finished list goes to
 * ShowAlbumPhotosTask on the main thread. Taps on an item's choose icon update the adapter and the
 * running selectedCount, which the next-step button checks. Copying shows a progress dialog,
 * copies each chosen file through CopyPhotoTask, collects the new paths in copiedPaths, then
 * finishes with result code 701.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.adapter.LaserXChoosePictureAdapter
import com.ralvitec.magnifying.jhsjfdj.baidu.LaserProgressDialog
import com.ralvitec.magnifying.jhsjfdj.base.BaseActivity
import com.ralvitec.magnifying.jhsjfdj.bean.LaserPhotoAlbumBean
import com.ralvitec.magnifying.jhsjfdj.dao.Photo
import app.magnifier.module.common.ext.click
import com.ralvitec.magnifying.jhsjfdj.util.DateUtils
import com.ralvitec.magnifying.jhsjfdj.util.FileUtils
import com.ralvitec.magnifying.jhsjfdj.util.StatusBarUtils
import com.ralvitec.magnifying.jhsjfdj.util.ToastUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoAlbumActivity : BaseActivity() {

    internal val adapter: LaserXChoosePictureAdapter by lazy {
        LaserXChoosePictureAdapter(this)
    }

    /**
     * onItemChoose looks up adapter positions in this list, so its order is taken to match the
     * adapter's rows.
     */
    internal val photoList: MutableList<LaserPhotoAlbumBean> = ArrayList()
    /**
     * Holds the absolute paths of files copied in the current pass, and is handed to the returned
     * Photo.
     */
    private val copiedPaths: MutableList<String> = ArrayList()

    private var maxSelect = 20
    /**
     * Kept by hand next to the beans' isChoose flags; onNextClick refuses to continue while it is
     * zero or less.
     */
    private var selectedCount = 0
    private var isAgain = false

    private var progressDialog: LaserProgressDialog? = null

    override fun getLayoutId(): Int = R.layout.activity_photo_album

    override fun initView(savedInstanceState: Bundle?) {
        initTopBar()
        initTitle()
        setupRecyclerView()
        bindNextStep()

        readIntentExtras()
        loadSystemPhotos()
    }

    private fun initTopBar() {
        StatusBarUtils.setPadding(this, findViewById(R.id.ly_top_title))
        StatusBarUtils.setDarkFont(
            this,
            true
        )
    }

    private fun initTitle() {
        findViewById<TextView>(R.id.tv_title).text = "选择图片"
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun bindNextStep() {
        // Only clicks on the choose icon change the selection; other child views of a row are
        // ignored.
        adapter.setOnItemChildClickListener { _, view, pos ->
            if (view.id == R.id.iv_choose) onItemChoose(pos)
        }

        findViewById<TextView>(R.id.tv_next_step).click {
                    onNextClick()
        }
    }

    override fun initData() {
        // 空实现
    }

    private fun onNextClick() {
        if (selectedCount <= 0) {
            ToastUtils.show("请选择图片")
            return
        }
        processSelectedPhotos()
    }

    private fun onItemChoose(pos: Int) {
        // Positions outside the list are ignored rather than throwing.
        val bean = photoList.getOrNull(pos) ?: return

        // 已达到最大数且当前项未选中，则禁止选择
        if (selectedCount >= maxSelect && !bean.isChoose) {
            ToastUtils.show("最多支持选择${maxSelect}张")
            return
        }
        // 切换选中状态
        adapter.toggleChoose(pos)

        // 取消选中时计数 -1，选中时计数 +1
        selectedCount += if (bean.isChoose) 1 else -1
        // isChoose is read after toggleChoose, so the sign of the step depends on the state the
        // adapter leaves on this same bean.
        updateSelectorNumber()
    }

    private fun updateSelectorNumber() {
        findViewById<TextView>(R.id.tv_selector_number).text =
            "已选择图片${selectedCount}张"
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.rv_photo_album).adapter = adapter
    }

    private fun readIntentExtras() {
        intent?.let { intent ->
            val max = intent.getIntExtra("isSelectorqNumber", 0)
            isAgain = intent.getIntExtra("isagin", 0) != 0

            // Both extras default to 0. For example, isagin=1 with isSelectorqNumber=5 sets the
            // limit to 5, while isagin=0 keeps 20.
            if (isAgain && max > 0) {
                maxSelect = max
            }
        }
    }

    /** 加载系统图片 */
    @SuppressLint("SuspiciousIndentation")
    private fun loadSystemPhotos() {
        // The MediaStore query runs on the IO dispatcher and only the handoff switches to Main;
        // the job is tied to the activity's lifecycle.
        lifecycleScope.launch(Dispatchers.IO) {
            val list = querySystemPhotos()

            withContext(Dispatchers.Main, ShowAlbumPhotosTask(this@PhotoAlbumActivity, list))
        }
    }

    /** 查询系统图库（只加载支持的格式） */
    private fun querySystemPhotos(): List<LaserPhotoAlbumBean> {
        val list = ArrayList<LaserPhotoAlbumBean>()

        try {
            // A null projection requests every column, but only DATA is read, as a file path.
            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                null
            ).use { cursor ->
                if (cursor == null || cursor.count == 0) return list

                while (cursor.moveToNext()) {
                    val path = cursor.getString(
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    )

                    // Rows are kept only when the extension is supported and the file exists now,
                    // so index entries for deleted files are dropped.
                    if (isSupportedImage(path) && File(path).exists()) {
                        list.add(LaserPhotoAlbumBean().apply { this.path = path })
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, including a missing DATA column, is logged, and the rows gathered so
            // far are still returned.
            e.printStackTrace()
        }
        return list
    }

    /** 只保留支持的图片格式 */
    private fun isSupportedImage(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        // "IMG_1.JPG" yields "jpg" and passes; a name with no dot yields "" and fails; "a.tar.gz"
        // yields "gz".
        val ext = path.substringAfterLast(".", "").lowercase(Locale.ROOT)
        return ext in SUPPORTED_EXTENSIONS
    }

    /** 处理并复制已选图片，最后回传 */
    private fun processSelectedPhotos() {
        // Runs on the main dispatcher in strict order: the dialog exists before progress is
        // reported, and the result is sent only after every copy has ended.
        lifecycleScope.launch {
            showProgressDialog()
            copySelectedPhotos()
            dismissProgressDialog()
            finishWithResult()
        }
    }

    /** 执行真正的文件复制 */
    private suspend fun copySelectedPhotos() {
        // Cleared first so a repeated pass does not append to earlier paths.
        copiedPaths.clear()
        val selected = photoList.filter { it.isChoose && !it.path.isNullOrEmpty() }

        selected.forEachIndexed { index, bean ->
            val src = File(bean.path!!)
            // A vanished source is skipped without a progress update, so the shown count can end
            // below the total.
            if (!src.exists()) return@forEachIndexed

            // The index suffix keeps names distinct within one millisecond; every target gets .jpg
            // whatever the source format.
            val targetFile = FileUtils.createFile(this, "${System.currentTimeMillis()}_$index.jpg")
            val success = withContext(Dispatchers.IO, CopyPhotoTask(this, src, targetFile))

            // A failed copy still advances the progress but adds no path.
            if (success) copiedPaths.add(targetFile.absolutePath)

            updateCopyProgress(index + 1, selected.size)
        }
    }

    /** 复制文件内部实现 */
    internal fun copyFile(src: File, dest: File): Int {
        // Copies in 1 KB chunks and returns 0, or logs any exception and returns -1; read returns
        // -1 at end of file, which ends the loop.
        return try {
            FileInputStream(src).use { i ->
                FileOutputStream(dest).use { o ->
                    val buffer = ByteArray(1024)
                    var len: Int
                    while (i.read(buffer).also { len = it } > 0) {
                        o.write(buffer, 0, len)
                    }
                }
            }
            0
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }

    /** 更新复制进度提示 */
    private fun updateCopyProgress(current: Int, total: Int) {
        runOnUiThread {
            // Does nothing if the dialog was never created.
            progressDialog?.updateProgress(current, total)
        }
    }

    /** 创建 Photo 对象并回传结果 */
    private fun finishWithResult() {
        val photo = createPhoto()
        val intent = Intent()
        intent.putExtra("photos", photo)
        // Callers receive the Photo under the "photos" key.
        setResult(701, intent)
        finish()
    }

    /** 组装 Photo 数据对象 */
    private fun createPhoto(): Photo {
        // One timestamp feeds both the title suffix and creatTime, so the two agree.
        val now = System.currentTimeMillis()
        return Photo(
            paths = copiedPaths,
            type = "拍图识字",
            title = "拍图识字" + DateUtils.formatTime(now),
            cardType = "",
            level = 0,
            creatTime = now
        )
    }

    /** Dialog 控制 */
    private fun showProgressDialog() {
        // Created lazily once, then reused on later passes.
        if (progressDialog == null) {
            progressDialog = LaserProgressDialog(this)
        }
        progressDialog?.showWithBackStack(supportFragmentManager)
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    companion object {
        /** 支持的图片格式集合 */
        private val SUPPORTED_EXTENSIONS = setOf("jpg", "png", "jpeg", "bmp")
    }
}
