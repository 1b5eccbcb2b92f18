/*
 * Runs a back-camera CameraX screen that takes photos up to a cap, collects their saved file
 * paths, and hands them on as a Photo, either back to the caller or on to PhotoPreviewActivity.
 * initFromIntent reads the mode and cap, creates the single-thread executor, and starts the camera
 * when permission is already granted. startCamera binds preview, capture and analysis to the
 * activity lifecycle; onPause unbinds them and onResume binds them again. Each shutter tap passes
 * the cap check in checkAndTakePhoto, and capture callbacks post back to the main thread, so
 * photoPaths and pendingShots are only changed there.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.ptsz

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.base.BaseActivity
import com.ralvitec.magnifying.jhsjfdj.dao.Photo

import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import app.magnifier.module.common.ext.cameraPermissions
import app.magnifier.module.common.ext.checkPermisssion
import app.magnifier.module.common.ext.click
import app.magnifier.module.common.ext.storagePermissions
import app.magnifier.module.common.widget.ChoiceDialog
import com.ralvitec.magnifying.jhsjfdj.util.DateUtils
import com.ralvitec.magnifying.jhsjfdj.util.FileUtils
import com.ralvitec.magnifying.jhsjfdj.util.StatusBarUtils
import com.ralvitec.magnifying.jhsjfdj.util.ToastUtils

class CameraNewActivity : BaseActivity() {
    /**
     * Nonzero (from the "isagin" extra) selects return-to-caller mode: results go back with code
     * 601 and the cap becomes selectorNumber.
     */
    internal var isAgain = 0
    /**
     * Set only when a provider existed to unbind, so onResume rebinds only after a real unbind in
     * onPause.
     */
    private var needRestartCamera = false
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    /**
     * Assigned in initFromIntent, before startCamera needs it for the analyzer; onDestroy relies
     * on initView having run.
     */
    private lateinit var cameraExecutor: ExecutorService

    private var exitDialog: ChoiceDialog? = null

    /**
     * In isAgain mode this becomes maxPhotoCount; a value of 0 makes the cap check refuse every
     * shot, since 0 + 0 >= 0.
     */
    internal var selectorNumber = 0
    // Shots taken but not saved yet
    private var pendingShots = 0
    private var displayId: Int = 0
    internal var imageCapture: ImageCapture? = null
    /**
     * Saved shot paths in capture order; the last one is shown as the thumbnail.
     */
    private var photoPaths: MutableList<String> = mutableListOf()
    /**
     * Default cap of 20: with 18 saved and 2 still pending, the next tap is refused.
     */
    var maxPhotoCount = 20
        private set

    private val displayManagerLazy = lazy {
        getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }
    
    /**
     * Keeps only imageCapture's target rotation in step with the display; preview and analysis
     * keep the rotation chosen when they were built.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(displayId: Int) {
            // Asks for a nullable view because display events can arrive when the view cannot be
            // found.
            val camera_view = findCachedView<PreviewView?>(R.id.camera_view)
            if (camera_view != null) {
                val display = camera_view.display
                if (display != null) {
                    imageCapture?.targetRotation = camera_view.display.rotation
                }
            }
        }
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
    }

    /**
     * One shared instance, enabled in onStart and disabled only in onDestroy.
     */
    private val orientationListenerLazy = lazy {
        OrientationListener(this)
    }

    private fun getOrientationListener(): OrientationListener = orientationListenerLazy.value

    private fun getDisplayManager(): DisplayManager = displayManagerLazy.value


    /**
     * A 700 request answered with 701 carries a Photo: isAgain mode passes it straight back with
     * 601, otherwise it opens PhotoPreviewActivity as request 998. Result codes 999 or 599 from
     * any request close this screen, and any exception thrown here is caught and dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == 700 && resultCode == 701 && data != null) {
                val photo = data.getParcelableExtra<Photo?>("photos")
                if (isAgain != 0 ) {
                    val intent = Intent().putExtra("photos", photo)
                    setResult(601, intent)
                    finish()
                } else {
                    val intent = Intent(this, PhotoPreviewActivity::class.java)
                        .putExtra("photos", photo).putExtra("contentType", 2)
                    startActivityForResult(intent, 998)
                    // Drops the shots taken here and hides the "more" panel; the photo count text
                    // is not reset.
                    clearPhotos()
                }
            }
            if (resultCode == 999) {
                finish()
            }
            if (resultCode == 599) {
                finish()
            }
        } catch (e: Exception) {}
    }

    override fun onBackPressed() {
        showExitConfirm()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown still lets already queued capture callbacks run; their runOnUiThread posts then
        // reach a finishing activity.
        cameraExecutor.shutdown()
        getDisplayManager().unregisterDisplayListener(displayListener)
        getOrientationListener().disable()
    }

    /**
     * Unbinding releases the camera while the screen is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        cameraProvider?.let {
            needRestartCamera = true
            it.unbindAll()
        }
    }

    /**
     * The flag is cleared even when permission was revoked, so the camera stays off until
     * something else calls startCamera.
     */
    override fun onResume() {
        super.onResume()
        if (needRestartCamera) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            }
            needRestartCamera = false
        }
    }

    override fun onStart() {
        super.onStart()
        getOrientationListener().enable()
    }

    override fun onStop() {
        super.onStop()
    }


    @SuppressLint("UnsafeOptInUsageError")
    internal fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
            } catch (e: ExecutionException) {
                Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()
                return@addListener
            } catch (e: InterruptedException) {
                Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()
                return@addListener
            }

            var rotation = Surface.ROTATION_0
            // Falls back to ROTATION_0 when the preview view is not attached to a display yet.
            findCachedView<PreviewView>(R.id.camera_view).display?.let {
                rotation = it.rotation
            }

            // The local copy shadows the field so the rest of the block works with a non-null
            // value; the throw fires only if get() returned null.
            val cameraProvider = cameraProvider
                ?: throw IllegalStateException("Camera initialization failed.")

            // A portrait 1080x1920 target is requested for all three use cases.
            val targetResolution = Size(1080, 1920)

            // 构建预览用例
            preview = Preview.Builder()
                .setTargetRotation(rotation)
                .setTargetResolution(targetResolution)
                .build()

            // 构建图像捕获用例
            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setFlashMode(ImageCapture.FLASH_MODE_OFF)
                .setTargetRotation(rotation)
                .setTargetResolution(targetResolution)
                .build()

            // 构建图像分析用例
            val imageAnalyzer = ImageAnalysis.Builder()
                .setTargetResolution(targetResolution)
                .setTargetRotation(rotation)
                .build()

            // Frames are handled on cameraExecutor, the same single thread that runs the capture
            // callbacks.
            imageAnalyzer.setAnalyzer(cameraExecutor) { image ->
                image.imageInfo.rotationDegrees
                // 释放帧，分析才会收到下一帧
                image.close()
            }

            // Clearing earlier bindings first lets onResume call this again without binding the
            // same use cases twice.
            cameraProvider.unbindAll()

            try {
                cameraProvider.bindToLifecycle(
                    this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture, imageAnalyzer
                )

                // The surface is attached after binding; a binding failure is only logged, and
                // imageCapture keeps the instance built above.
                preview?.setSurfaceProvider(findCachedView<PreviewView>(R.id.camera_view).surfaceProvider)
            } catch (exc: Exception) {
                Log.e("ComicCameraActivity", "Failed to bind use cases", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun checkAndTakePhoto() {
        // Shots still being saved count too, so quick taps near the limit cannot pass it.
        // onImageSaved hands off at that count.
        if (photoPaths.size + pendingShots >= maxPhotoCount) {
            ToastUtils.show("最多支持拍摄${maxPhotoCount}张")
            return
        }
        // Reached only while the saved and pending shots together stay below the cap.
        takePhoto()
    }


    private fun takePhoto() {
        // Null until startCamera's listener has run, so a tap made before then only shows the
        // toast.
        val imageCapture = imageCapture ?: return Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()
        val metadata = ImageCapture.Metadata().apply {
            isReversedHorizontal = false
        }

        // Each shot gets a file named by the current time in milliseconds.
        val photoFile = FileUtils.createFile(this, "${System.currentTimeMillis()}.png")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile)
            .setMetadata(metadata).build()

        // Counted before takePicture and taken off again in either callback, on the main thread,
        // so checkAndTakePhoto sees shots still in flight.
        pendingShots++
        imageCapture.takePicture(outputOptions, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onError(exception: ImageCaptureException) {
                Log.e("ComicCameraActivity", "Photo capture failed: ${exception.message}")
                exception.printStackTrace()
                runOnUiThread { pendingShots-- }
            }

            // The callback runs on cameraExecutor; list and view updates are posted to the main
            // thread.
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) { runOnUiThread {
                pendingShots--
                photoPaths.add(photoFile.absolutePath)
                // 如果达到最大拍摄数，直接进入预览
                if (photoPaths.size == maxPhotoCount) {
                    // Since pending shots count toward the cap, the list size reaches
                    // maxPhotoCount exactly, and the last save opens the hand-off without a tap.
                    onFinishClick()
                    return@runOnUiThread
                }

                // The "more" panel appears after the first saved shot.
                findCachedView<FrameLayout>(R.id.fy_more).visibility = View.VISIBLE
                refreshPhotoCount()
            }
            }
        })
    }

    private fun clearPhotos(init: Boolean = false) {
        // Reassigning rather than clearing leaves untouched the list object already passed to a
        // Photo.
        photoPaths = mutableListOf()
        findCachedView<FrameLayout>(R.id.fy_more).visibility = View.INVISIBLE
    }

    private fun refreshPhotoCount() {
        // The label shows saved shots only; shots still pending are not counted.
        findCachedView<TextView>(R.id.tv_phone_number).text = photoPaths.size.toString()
        if (photoPaths.size > 0) {
            val lastPath = photoPaths[photoPaths.size - 1]
            Glide.with(this).load(lastPath).into(findCachedView<ImageView>(R.id.iv_top_phone))
        }
    }

    private fun onFinishClick() {
        // isAgain mode returns the current paths with 601 and closes; otherwise a titled,
        // timestamped Photo opens PhotoPreviewActivity as request 998.
        if (isAgain != 0) {
            val photo = Photo(photoPaths)
            val intent = Intent().putExtra("photos", photo)
            setResult(601, intent)
            finish()
        } else {
            val now = System.currentTimeMillis()
            val photo = Photo(photoPaths, "拍图识字", "拍图识字${(DateUtils.formatTime(now))}", "", 0, now)
            // Runs before the preview starts; the Photo built above still holds the old list
            // object.
            clearPhotos()
            val intent = Intent(this, PhotoPreviewActivity::class.java)
                .putExtra("photos", photo).putExtra("contentType", 2)
            startActivityForResult(intent, 998)
        }
    }

    /**
     * With no shots, back closes at once; otherwise the one dialog instance is reused and gets a
     * fresh confirm listener on each show.
     */
    private fun showExitConfirm() {
        if (photoPaths.size > 0) {
            if (exitDialog == null) {
                exitDialog = ChoiceDialog(this, "提示", "返回将放弃已拍摄页面，确认返回吗？")
            }
            exitDialog!!.setConfirmListener(object : ChoiceDialog.ConfirmListener {
                override fun onConfirm() {
                    finish()
                }
            })
            exitDialog!!.show()
            exitDialog!!.updateContent("返回将放弃已拍摄页面，确认返回吗？")
        } else {
            finish()
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.setPadding(this, findCachedView<View>(R.id.ly_top_title))
        StatusBarUtils.setDarkFont(this, false)

        // Reads the mode and cap and may start the camera before the click handlers below are
        // attached.
        initFromIntent()


        findCachedView<ImageView>(R.id.iv_back).setOnClickListener { showExitConfirm() }
        
        // 相册按钮
        findCachedView<TextView>(R.id.album_button).click {
                // Storage permission uses request code 5; AlbumLauncher receives the permission
                // outcome.
                checkPermisssion(storagePermissions,
                        5, AlbumLauncher(this@CameraNewActivity))
        }
        
        findCachedView<TextView>(R.id.tv_more_next).click {
                onFinishClick()
        }

        findCachedView<ImageView>(R.id.take_photo_button).click {
                // With camera permission the tap goes through the cap check; without it,
                // permission is requested with code 1 and CameraPermissionCallback.
                if (ContextCompat.checkSelfPermission(this@CameraNewActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    checkAndTakePhoto()
                } else {
                    checkPermisssion(cameraPermissions,
                            1, CameraPermissionCallback(this@CameraNewActivity))
                }
        }
    }

    override fun initData() {
    }

    private fun initFromIntent() {
        getIntent()?.let {
            isAgain = it.getIntExtra("isagin", 0)
            selectorNumber = it.getIntExtra("isSelectorqNumber", 0)
        }
        // Created before startCamera, whose listener hands this executor to the analyzer and
        // takePicture.
        cameraExecutor = Executors.newSingleThreadExecutor()
        // A null handler delivers display events on this (main) thread's looper.
        getDisplayManager().registerDisplayListener(displayListener, null)

        // Posted so it runs after layout, when the view has a display; displayId is read again on
        // the next line.
        findCachedView<PreviewView>(R.id.camera_view).post {
            findCachedView<PreviewView>(R.id.camera_view).display.displayId
            displayId = findCachedView<PreviewView>(R.id.camera_view).display.displayId
        }
        
        if (isAgain != 0) {
            // Applied before any capture, so the cap check uses the caller's limit from the first
            // tap.
            maxPhotoCount = selectorNumber
        }

        // 检查相机权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_camera_new
    }

    /**
     * Maps view ids to views found by findCachedView; a view stays cached once found.
     */
    private val viewCache = mutableMapOf<Int, View>()

    // Looks up a view once and caches it; views that are not found are not cached
    private inline fun <reified T : View?> findCachedView(resId: Int): T {
        var view = viewCache[resId]
        if (view == null) {
            view = findViewById(resId)
            if (view != null) {
                viewCache[resId] = view
            }
        }
        // When the view is missing, null is cast to T; only callers that ask for a nullable T,
        // like displayListener, get null back instead of a failed cast.
        return view as T
    }
}
