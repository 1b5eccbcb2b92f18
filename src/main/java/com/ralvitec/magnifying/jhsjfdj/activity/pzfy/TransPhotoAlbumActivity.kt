/*
 * Lists the device's images from the MediaStore, lets the user pick one, copies it to a new file
 * and returns that file's path to the caller. initView sets up the views and adapter, and
 * loadPhotos then fills the shared photoList, newest first. Taps on an item's choose icon go
 * through toggleSelection, which keeps selectedCount matched to the adapter's choose flags. The
 * next-step button runs copySelectedPhotos, which ends the screen with result code 701 once a copy
 * succeeds.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.pzfy

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.adapter.LaserXChoosePictureAdapter
import com.ralvitec.magnifying.jhsjfdj.base.BaseActivity
import com.ralvitec.magnifying.jhsjfdj.bean.LaserPhotoAlbumBean
import app.magnifier.module.common.ext.click
import com.ralvitec.magnifying.jhsjfdj.util.FileUtils
import com.ralvitec.magnifying.jhsjfdj.util.StatusBarUtils
import com.ralvitec.magnifying.jhsjfdj.util.ToastUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class TransPhotoAlbumActivity : BaseActivity() {
    /**
     * Counts the items whose isChoose is true and is changed only in toggleSelection.
     */
    internal var selectedCount = 0
    private val photoList = mutableListOf<LaserPhotoAlbumBean>()
    private val copiedPaths = mutableListOf<String>()
    /**
     * With a cap of 1, once one photo is chosen every other item is refused until the chosen one
     * is tapped again.
     */
    private val maxSelectCount = 1
    private val adapter by lazy {
        LaserXChoosePictureAdapter(this@TransPhotoAlbumActivity)
    }

    /**
     * Holds findViewById results by id, so repeated lookups such as the counter text skip the view
     * search; ids that are not found are never stored.
     */
    private val viewCache = mutableMapOf<Int, View>()

    @SuppressLint("Range")
    private fun loadPhotos(context: Context) {
        // Clearing first keeps a reload from duplicating entries, since the adapter is handed this
        // same list.
        photoList.clear()
        val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = null // 查询所有列
        val sortOrder: String = MediaStore.Images.Media.DATE_ADDED + " DESC" // 按照添加日期降序排列

        val contentResolver: ContentResolver = context.contentResolver
        val cursor: Cursor? = contentResolver.query(uri, projection, null, null, sortOrder)

        cursor?.use {
            while (it.moveToNext()) {
                // The DATA column gives a file system path, which the File check and
                // FileInputStream later need; rows where it is null are skipped.
                val filePath =
                    it.getString(it.getColumnIndex(MediaStore.Images.Media.DATA)) ?: continue
                // A name without a dot gets an empty extension and is filtered out, and
                // lowercasing lets "IMG.JPG" match "jpg".
                val fileExtension =
                    filePath.substringAfterLast('.', "").lowercase()
                val validExtensions = listOf("jpg", "jpeg", "png", "bmp")

                // Index rows whose file no longer exists on disk are dropped.
                if (fileExtension in validExtensions && File(filePath).exists()) {
                    val photo = LaserPhotoAlbumBean().apply {
                        path = filePath
                    }
                    photoList.add(photo)
                }
            }
        }

        adapter.setNewData(photoList)
    }

    override fun getLayoutId(): Int {
        return R.layout.laser_activity_photo_album
    }

    override fun initData() {}

    override fun initView(savedInstanceState: Bundle?) {
        initTopTitle()
        initListeners()
        initRecyclerView()
        // The adapter must be attached first, because loadPhotos pushes its data straight into it.
        loadPhotos(this)
        initNextStep() // 添加下一步按钮初始化
    }

    private fun initNextStep() {
        val tvNextStep = findView(R.id.tv_next_step) as TextView
        tvNextStep.click {
                if (selectedCount > 0) {
                    copySelectedPhotos()
                } else {
                    ToastUtils.show("请选择图片")
                }
        }
    }

    private fun initTopTitle() {
        val topLayout = findView(R.id.ly_top_title)!!
        StatusBarUtils.setPadding(this, topLayout)
        StatusBarUtils.setDarkFont(this, true)
    }

    private fun initRecyclerView() {
        val recyclerView = findView(R.id.rv_photo_album) as RecyclerView
        recyclerView.adapter = adapter
        adapter.setOnItemChildClickListener { _, view, position ->
            if (view.id == R.id.iv_choose) {
                toggleSelection(position)
            }
        }
    }

    private fun initListeners() {
        val backButton = findView(R.id.iv_back) as ImageView
        backButton.setOnClickListener { finish() }
        val titleTextView = findView(R.id.tv_title) as TextView
        titleTextView.text = "选择图片"
    }

    /**
     * Position indexes photoList, which is the list the adapter shows. The count changes after
     * adapter.toggleChoose and reads isChoose as it then stands. For example, from a count of 0,
     * tapping an item raises it to 1, and tapping a second item shows the limit toast because 1 <
     * 1 fails.
     */
    private fun toggleSelection(position: Int) {
        val item = photoList[position]
        if (item.isChoose || selectedCount < maxSelectCount) {
            adapter.toggleChoose(position)
            if (item.isChoose) selectedCount++ else selectedCount--
            val bottomText = findView(R.id.tv_selector_number) as TextView
            bottomText.text = "已选择图片${selectedCount}张"
        } else {
            ToastUtils.show("最多支持选择${maxSelectCount}张")
        }
    }

    internal fun copySelectedPhotos() {
        copiedPaths.clear()

        for (item in photoList) {
            if (!item.isChoose || item.path.isNullOrEmpty() || !File(item.path!!).exists()) {
                continue
            }
            // The millisecond time names the target, and the ".jpg" suffix is used whatever the
            // source format.
            val timeSuffix = System.currentTimeMillis()
            val targetFile: File = FileUtils.createFile(this, "${timeSuffix}.jpg")
            val copyResult = copyFile(item.path!!, targetFile.absolutePath)

            // Only the first successful copy is returned; if a copy fails, the loop moves on to
            // the next chosen item.
            if (copyResult == 0) {
                copiedPaths.add(targetFile.absolutePath)
                setResultAndFinish(targetFile.absolutePath)
                break
            }
        }
        // The toast appears only when no chosen file could be copied.
        if (copiedPaths.isEmpty()) ToastUtils.show("图片复制失败，请稍后重试")
    }

    /**
     * Returns 0 on success and -1 on any exception. The use blocks close both streams, and the
     * loop stops when read returns -1 at the end of the file.
     */
    private fun copyFile(sourcePath: String, destPath: String): Int {
        return try {
            FileInputStream(sourcePath).use { inputStream ->
                FileOutputStream(destPath).use { outputStream ->
                    val buffer = ByteArray(1024)
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
            }
            0
        } catch (e: Exception) {
            -1
        }
    }

    private fun setResultAndFinish(copyPath: String) {
        val intent = Intent().apply {
            putExtra("photos", copyPath)
        }
        // The caller receives the single copied path under the "photos" extra.
        setResult(701, intent)
        finish()
    }

    /**
     * The non-local return inside getOrPut leaves findView with null before anything is stored, so
     * a missing id is looked up again on the next call.
     */
    fun findView(viewId: Int): View? {
        return viewCache.getOrPut(viewId) {
            findViewById<View>(viewId) ?: return null
        }
    }
}
