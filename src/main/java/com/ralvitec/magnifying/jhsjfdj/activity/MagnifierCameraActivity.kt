/*
 * A full-screen camera magnifier built on CameraX: a preview, a still capture and a frame analyzer
 * are bound to the back camera, two vertical seek bars drive zoom and exposure compensation, and a
 * button saves a PNG into an app-named pictures folder. initView creates the worker executor,
 * registers a display listener and calls startCamera, which waits on the provider future and hands
 * off to bindCamera on the main thread. onPause unbinds and flags a rebind so onResume runs the
 * same bind path again. The first bind sizes the seek bars from the camera's reported ranges, and
 * later binds reapply the bars' current positions. A successful capture triggers a media scan and
 * closes the activity.
 */
package com.ralvitec.magnifying.jhsjfdj.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Toast
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.base.BaseActivity
import com.ralvitec.magnifying.jhsjfdj.view.VerticalSeekBar
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.magnifier.module.common.ext.checkPermisssion
import app.magnifier.module.common.ext.click
import app.magnifier.module.common.ext.storagePermissions
import com.ralvitec.magnifying.jhsjfdj.util.FileUtils
import com.ralvitec.magnifying.jhsjfdj.util.StatusBarUtils
import com.ralvitec.magnifying.jhsjfdj.util.ToastUtils

/**
 * 相机界面
 */
class MagnifierCameraActivity : BaseActivity() {
    // 相机相关属性
    private var imageCapture: ImageCapture? = null
    /**
     * Set by each successful bind; the seek bar listeners reach it through safe calls, so moves
     * made before the first bind are dropped.
     */
    private var camera: Camera? = null
    private var preview: Preview? = null
    /**
     * Filled in by bindCamera; onPause flags a rebind only once this is non-null.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Single-thread executor created in initView and shut down in onDestroy; it runs both the
     * frame analyzer and the capture save callbacks.
     */
    private lateinit var cameraExecutor: ExecutorService

    /**
     * 拍照保存的文件URI
     */
    var savedUri: Uri? = null

    /**
     * Holds the upper end of the compensation range and serves as the bar's zero point. For a
     * range of -12..12 the bar max is 24 and its start is 12 (index 0); progress 0 maps to -12 and
     * 24 maps to +12.
     */
    private var exposureCompensationIndex = 0


    /**
     * 相册目录路径（通过懒加载方式获取）
     */
    private val saveDirectory: String by lazy { FileUtils.getPicturesDirectory().path + "/" + getString(R.string.app_name) }
    override fun initData() {
    }


    // 用于判断显示旋转的成员变量
    private var displayId: Int = 0
    private val displayManager: DisplayManager by lazy { (getSystemService(DISPLAY_SERVICE) as DisplayManager)
    }
    /**
     * Only changes to the display recorded in displayId matter; they retarget capture rotation so
     * saved photos follow the device, while preview and analysis keep the rotation from the last
     * bind.
     */
    private val displayListener =
        object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {}
            override fun onDisplayRemoved(displayId: Int) {}
            override fun onDisplayChanged(changedDisplayId: Int) {
                val view = findViewById<PreviewView>(R.id.camera_view)?: return
                if (displayId == changedDisplayId) {
                    imageCapture?.targetRotation = view.display.rotation
                }
            }
        }

    // 用于跟踪是否需要在onResume时重新启动相机
    private var needsRebind = false


    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
        displayManager.unregisterDisplayListener(displayListener)
    }

    /**
     * Unbinding frees the camera in the background. needsRebind is never cleared afterwards, so
     * every later resume rebinds.
     */
    override fun onPause() {
        super.onPause()
        // 在Activity进入后台时，预先取消绑定，以便onResume可以干净地重新绑定
        cameraProvider?.let {
            needsRebind = true // 标记需要重新绑定
            it.unbindAll()
        }
    }

    /**
     * On first launch the flag is still false, so the startCamera call in initView is the only
     * bind.
     */
    override fun onResume() {
        super.onResume()
        // 如果需要，则在onResume时重新启动相机
        if (needsRebind) {
            startCamera()
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_comic_camera

    /**
     * The executor must exist before startCamera, because bindCamera passes it to the analyzer.
     */
    override fun initView(savedInstanceState: Bundle?) {

        StatusBarUtils.setPadding(this, findViewById<ImageView>(R.id.iv_back))
        StatusBarUtils.setDarkFont(this, false)
        //创建一个单线程的线程池，用于拍照和图像分析
        cameraExecutor = Executors.newSingleThreadExecutor()
        // A null handler delivers callbacks on the calling (main) thread's looper.
        displayManager.registerDisplayListener(displayListener, null)

        // Posting waits until the view is attached, so getDisplay no longer returns null.
        findViewById<PreviewView>(R.id.camera_view).post {
            // 获取句柄并初始化 displayId
            updateDisplayId()
        }
        startCamera()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackClick(it) }
        val takePhotoButton = findViewById<ImageView>(R.id.take_photo_button)
        takePhotoButton.click {
                // Storage permissions are requested with request code 2, and the result goes to a
                // callback object holding this activity.
                checkPermisssion(storagePermissions, 2,
                        TakePhotoCallback(this@MagnifierCameraActivity))
        }
        findViewById<VerticalSeekBar>(R.id.seekbar_light).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            @SuppressLint("UnsafeOptInUsageError")
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // 将补偿值应用到相机
                val sb =findViewById<VerticalSeekBar>(R.id.seekbar_light)
                // Subtracting the zero point turns bar progress into a signed index. With zero
                // point 12, progress 15 gives +3.
                camera?.cameraControl?.setExposureCompensationIndex(sb.progress - exposureCompensationIndex)

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
        findViewById<VerticalSeekBar>(R.id.seekbar_scale).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Bar progress is in tenths of a zoom step: progress 25 gives 2.5x, and anything under
            // 10 is raised to 1x.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // 将缩放比例应用到相机
                // 低于 1 倍的比例相机不接受，按 1 倍
                camera?.cameraControl?.setZoomRatio((findViewById<VerticalSeekBar>(R.id.seekbar_scale).progress.toFloat()/10).coerceAtLeast(1f))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    // 用于更新 displayId 的方法
    private fun updateDisplayId() {
        findViewById<PreviewView>(R.id.camera_view).getDisplay()
                .getDisplayId()
        // Stored so the display listener can ignore changes on other displays.
        displayId = findViewById<PreviewView>(R.id.camera_view).getDisplay().getDisplayId()
    }

    /**
     * 启动相机
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun startCamera() {
        // The listener runs on the main executor, so binding and view access happen on the UI
        // thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this@MagnifierCameraActivity)
        val mainExecutor = ContextCompat.getMainExecutor(this@MagnifierCameraActivity)

        cameraProviderFuture.addListener({ bindCamera(this@MagnifierCameraActivity, cameraProviderFuture) }, mainExecutor
        )
    }

    /**
     * Seek bar ranges are derived only once; later binds keep the user's positions and push them
     * back to the camera.
     */
    private var firstBind = true;

    /**
     * The future is already complete when its listener fires, so get() returns at once or throws
     * the provider's failure.
     */
    private fun bindCamera(caller: MagnifierCameraActivity, cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        try {
            caller.cameraProvider = cameraProviderFuture.get()
        } catch (e: InterruptedException) {
            // On failure the camera stays unbound until the next resume retries.
            Toast.makeText(this@MagnifierCameraActivity, "启动相机失败", Toast.LENGTH_SHORT).show()
            return
        } catch (e: ExecutionException) {
            Toast.makeText(this@MagnifierCameraActivity, "启动相机失败", Toast.LENGTH_SHORT).show()
            return
        }

        // 动态获取旋转
        val previewView :PreviewView= findViewById(R.id.camera_view)
        // A detached view has no display, so rotation falls back to ROTATION_0.
        val rotation = if (previewView.getDisplay() != null) {
            previewView.getDisplay().getRotation()
        } else {
            Surface.ROTATION_0
        }

        checkNotNull(caller.cameraProvider) { "Camera initialization failed." }
        // CameraX treats the 1080x1920 target as a preference and picks the closest supported
        // size.
        caller.preview = Preview.Builder().setTargetRotation(rotation).setTargetResolution(Size(1080, 1920)).build()

        caller.imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .setFlashMode(ImageCapture.FLASH_MODE_OFF)        // 关闭闪光灯
                .setTargetRotation(rotation).setTargetResolution(Size(1080, 1920)).build()


         val imageAnalysis = ImageAnalysis.Builder().setTargetResolution(Size(1080, 1920)).setTargetRotation(rotation)
                                     .build().apply {
         // The analyzer shares the single worker thread with capture save callbacks.
         setAnalyzer(caller.cameraExecutor) { imageProxy -> analyzeImage(imageProxy) } }

        // Clears any earlier binding so a resume rebind does not stack use cases on the camera.
        caller.cameraProvider!!.unbindAll()
        try {
            caller.camera = caller.cameraProvider!!.bindToLifecycle(caller, CameraSelector.DEFAULT_BACK_CAMERA,
                    caller.preview, caller.imageCapture, imageAnalysis)

            if(firstBind){
                firstBind = false
                // 获取最大放大倍数
                val zoomRatio: Float? = caller.camera?.cameraInfo?.zoomState?.value?.maxZoomRatio
                if (zoomRatio != null) {
                    // toInt truncates before scaling: a max ratio of 8.0 gives a bar max of 80,
                    // but 2.5 gives 20, so the top of the bar is 2.0x.
                    caller.findViewById<VerticalSeekBar>(R.id.seekbar_scale).setMax(zoomRatio.toInt()*10)
                }
                val camera = caller.camera
                val exposureState = camera?.cameraInfo?.exposureState
                if (exposureState != null && exposureState.isExposureCompensationSupported) {
                    // 设置SeekBar的最大值为补偿值范围
                    caller.exposureCompensationIndex = exposureState.exposureCompensationRange.upper
                    caller.findViewById<VerticalSeekBar>(R.id.seekbar_light)
                                .setMax(exposureState.exposureCompensationRange.upper-exposureState.exposureCompensationRange.lower)
                    caller.findViewById<VerticalSeekBar>(R.id.seekbar_light)
                                .setProgress(caller.exposureCompensationIndex)

                }
            }else{
                // Unbinding drops zoom and exposure settings, so the bar positions are reapplied
                // to the new camera.
                camera?.cameraControl?.setZoomRatio((caller.findViewById<VerticalSeekBar>(R.id.seekbar_scale).progress.toFloat()/10).coerceAtLeast(1f))
                camera?.cameraControl?.setExposureCompensationIndex(caller.findViewById<VerticalSeekBar>(R.id.seekbar_light).progress - caller.exposureCompensationIndex)
            }


            // Attached after binding, so preview frames render into the PreviewView.
            caller.preview?.setSurfaceProvider(caller.findViewById<PreviewView>(R.id.camera_view).surfaceProvider)

        } catch (e: Exception) {
            // Any bind error is only logged; the camera field keeps its previous value.
            Log.e("ComicCameraActivity", "Failed to bind use cases", e)
        }
    }

    /**
     * Runs on cameraExecutor for each analysis frame.
     */
    private fun analyzeImage(imageProxy: ImageProxy) {
        imageProxy.imageInfo.rotationDegrees
        // 释放帧，分析才会收到下一帧
        imageProxy.close()
    }


    /**
     * 拍照
     */
    internal fun takePhoto() {
        // Capture is unavailable until a bind has built the use case.
        val imageCapture = imageCapture ?: return Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show()

        // 设置ImageCapture对象的属性
        val metadata = ImageCapture.Metadata().apply {
            // The saved image is not mirrored.
            isReversedHorizontal = false
        }

        val directory = File(saveDirectory)
        if (!directory.exists()) {
            directory.mkdirs()
        }

        // Files are named by the current time in milliseconds with a png extension.
        val photoFile = File(saveDirectory, System.currentTimeMillis().toString() + ".png")

        // 设置输出目录
        val outputFileOptions = ImageCapture.OutputFileOptions.Builder(photoFile).setMetadata(metadata).build()

        imageCapture.takePicture(outputFileOptions, cameraExecutor, object : ImageCapture.OnImageSavedCallback {

            // Runs on cameraExecutor, so UI work is posted to the main thread below.
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                //处理拍照保存的相册一系列
                savedUri = if (outputFileResults.savedUri != null) {
                    outputFileResults.savedUri
                } else {
                    // File-based output may report no URI, so one is built from the target file.
                    Uri.fromFile(photoFile)
                }

                //发送相册广播
                val path: String = FileUtils.toPath(this@MagnifierCameraActivity, savedUri)
                // The media scanner broadcast makes the new file visible to gallery apps.
                this@MagnifierCameraActivity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://" + path)))
                this@MagnifierCameraActivity.runOnUiThread {
                    // The activity closes after a single successful capture.
                    finish()
                    ToastUtils.show("已保存到相册")
                }

            }

            // Failures are only logged; the activity stays open and the user gets no message.
            override fun onError(exception: ImageCaptureException) {
                Log.e("ComicCameraActivity", "Photo capture failed: " + exception.message)
                exception.printStackTrace();
            }
        })
    }

    /**
     * 返回按钮点击事件
     */
    private fun onBackClick(view: View) {
        finish()
    }
}
