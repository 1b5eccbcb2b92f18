/*
 * Shows a live back-camera preview with CameraX and turns a captured photo, or a photo path
 * returned by the album screen, into a launch of JSSTranslationActivity along with the current
 * language pair. The camera provider future resolves on the main thread. There bindUseCases builds
 * the preview, capture and analysis use cases and binds them to this activity's lifecycle. onPause
 * unbinds them and raises needsCameraRebind, and onResume consumes that flag to bind fresh ones. A
 * single-thread executor runs capture callbacks and frame analysis. onDestroy shuts it down.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.pzfy

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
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
import com.ralvitec.magnifying.jhsjfdj.translate.JSSTranslationDialog
import java.io.File
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.magnifier.module.common.ext.cameraPermissions
import app.magnifier.module.common.ext.checkPermisssion
import app.magnifier.module.common.ext.click
import app.magnifier.module.common.ext.storagePermissions
import com.ralvitec.magnifying.jhsjfdj.util.FileUtils
import com.ralvitec.magnifying.jhsjfdj.util.StatusBarUtils

/**
 * Translation Camera Activity
 */
class TranslateCameraActivity : BaseActivity() {
    /**
     * Null until bindUseCases has run. takePhoto reads it and gives up with a toast while it is
     * still null.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Set once the provider future resolves, even if the later bind fails. onPause treats a
     * non-null value as the sign that there is something to unbind.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    /**
     * Raised only in onPause, and only when a provider exists. onResume clears it after restarting
     * the camera, so the first bind still comes from initView.
     */
    private var needsCameraRebind: Boolean = false

    companion object {
        private const val TAG = "ComicCameraActivity"
        private const val REQUEST_CODE_PERMISSIONS = 1
        /**
         * Compared in onActivityResult to tell the album result apart from the translation result.
         */
        private const val REQUEST_ALBUM_TRANSLATION = 0x2BC
        private const val REQUEST_TRANSLATION = 0x3E6
    }

    /**
     * Created in initCamera before startCamera runs, so the analyzer and capture callbacks always
     * have it. onDestroy relies on initView having run.
     */
    private lateinit var cameraExecutor: ExecutorService
    private var translationDialog: JSSTranslationDialog? = null

    // 语言转换
    private var fromLanguage: String = "auto"
    /**
     * The codes and display labels are sent unchanged as extras with each translation launch. They
     * keep these defaults until the dialog callback replaces them.
     */
    private var toLanguage: String = "en"
    private var fromLanguageText: String = "自动检测"
    private var toLanguageText: String = "英语"

    override fun getLayoutId(): Int {
        return R.layout.activity_translate_camera
    }

    override fun initData() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        val titleBarView = findViewById<View>(R.id.ly_translation_title)
        StatusBarUtils.setPadding(this, titleBarView)
        StatusBarUtils.setDarkFont(this, false)

        // 返回事件
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // init camera
        initCamera()

        //Open photo album
        findViewById<TextView>(R.id.album_button).click {

            // Opens the album only after storage permission is granted. Its result comes back in
            // onActivityResult under REQUEST_ALBUM_TRANSLATION.
            checkPermisssion(storagePermissions, 5,{
                startActivityForResult(Intent(this@TranslateCameraActivity, TransPhotoAlbumActivity::class.java),REQUEST_ALBUM_TRANSLATION)
            });
        }

        // Photograph or take a snapshot
        findViewById<ImageView>(R.id.take_photo_button).click {
            // With camera permission already granted it captures at once. Otherwise it asks for
            // permission and on grant only starts the camera, so the user must press again to
            // capture.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
                takePhotoAction()
            } else {
                checkPermisssion(
                    cameraPermissions,
                    REQUEST_CODE_PERMISSIONS
                ) {
                    // Permission granted, start camera
                    startCamera()
                }
            }
        }

        // 语言转换
        findViewById<RelativeLayout>(R.id.ly_translation).click {
            // The dialog is created once and reused. Each click sets the callback again, replacing
            // the previous one.
            if( translationDialog==null)
                translationDialog = JSSTranslationDialog(this)
            translationDialog!!.showWithBackStack(supportFragmentManager)
            translationDialog!!.setCallback(object : JSSTranslationDialog.TranslationCallback {
                // The codes and labels are stored together so later captures send a matching pair.
                override fun onTranslate(mfrom: String, mto: String, mfromTxt: String, mtoTxt: String) {
                    fromLanguage = mfrom
                    toLanguage = mto
                    fromLanguageText  = mfromTxt
                    toLanguageText = mtoTxt
                    // 更新界面文字
                    findViewById<TextView>(R.id.tv_form).setText(mfromTxt)
                    findViewById<TextView>(R.id.tv_to).setText(mtoTxt)
                }

            })
        }

    }

    /**
     *  takePhoto
     */
    private fun takePhotoAction() {
        takePhoto()
    }
    private fun initCamera() {
        // Must run before startCamera, because bindUseCases hands this executor to the analyzer.
        cameraExecutor = Executors.newSingleThreadExecutor()
        startCamera()
    }
    /**
     * Take a snapshot or take a photo
     */
    private fun takePhoto() {
        // Says so, and takes nothing, when bindUseCases has built no capture use case.
        val imageCapture = imageCapture ?: return Toast.makeText(this,"启动相机失败",Toast.LENGTH_SHORT).show()
        val metadata = ImageCapture.Metadata().apply {
            isReversedHorizontal = false
        }

        // Named after the current time in milliseconds, with a png extension.
        val photoFile = FileUtils.createFile(this, "${System.currentTimeMillis()}.png")

        // Setup image capture file options
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile)
            .setMetadata(metadata)
            .build()

        // Take photo
        imageCapture.takePicture(
            outputOptions,
            cameraExecutor,  // 后台线程
            object : ImageCapture.OnImageSavedCallback {
                // Runs on cameraExecutor, so the activity launch is moved to the UI thread.
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // 切换到主线程更新 UI 或处理图片数据
                    runOnUiThread {
                        if(!(photoFile.absolutePath.isNullOrEmpty())){
                            startTranslationWithPhoto(photoFile.absolutePath)
                        }
                    }
                }

                // A failure is only logged and the user sees no message.
                override fun onError(exception: ImageCaptureException)  {
                    Log.e(TAG, "Photo capture failed: ${exception.message}")
                    exception.printStackTrace()
                }
            }
        )

    }
    /**
     * start imaging
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so bindUseCases can touch views and bind to the
        // lifecycle on the main thread.
        cameraProviderFuture.addListener({
            bindUseCases(cameraProviderFuture)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindUseCases(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        try {
            cameraProvider = cameraProviderFuture.get()
        } catch (e: InterruptedException) {
            Toast.makeText(this,"启动相机失败",Toast.LENGTH_SHORT).show()
            return
        } catch (e: ExecutionException) {
            Toast.makeText(this,"启动相机失败",Toast.LENGTH_SHORT).show()
            return
        }

        // display is null while the view is not attached to a window, and then the rotation falls
        // back to ROTATION_0.
        val rotation = if (findViewById<PreviewView>(R.id.camera_view).display != null) {
            findViewById<PreviewView>(R.id.camera_view).display.rotation
        } else {
            Surface.ROTATION_0
        }

        // Copies the field into a local so the non-null check holds for the calls below.
        val cameraProvider = cameraProvider
            ?: throw IllegalStateException("Camera initialization failed.")

        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        // Preview, capture and analysis all request the same rotation and a 1080x1920 resolution.
        preview = Preview.Builder()
            .setTargetRotation(rotation)
            .setTargetResolution(Size(1080, 1920))
            .build()

        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setFlashMode(ImageCapture.FLASH_MODE_OFF)
            .setTargetRotation(rotation)
            .setTargetResolution(Size(1080, 1920))
            .build()

        // Setup image analysis
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(1080, 1920))
            .setTargetRotation(rotation)
            .build()
            .also {
                it.setAnalyzer(cameraExecutor, ::analyzeFrame)
            }

        // Clears earlier bindings first, so a rebind from onResume replaces the old use cases
        // instead of adding to them.
        cameraProvider.unbindAll()

        try {
            cameraProvider.bindToLifecycle(
                /* lifecycleOwner= */ this,
                cameraSelector,
                preview,
                imageCapture,
                imageAnalysis
            )

            // The preview is attached to the PreviewView only after a successful bind.
            preview?.setSurfaceProvider(findViewById<PreviewView>(R.id.camera_view).surfaceProvider)

        } catch (exc: Exception) {
            // A bind failure is logged, and the activity stays open without a preview.
            Log.e(TAG, "Failed to bind use cases", exc)
        }
    }
    /**
     * Picture analysis
     */
    private fun analyzeFrame(imageProxy: ImageProxy){
        imageProxy.imageInfo.rotationDegrees
        // 释放帧，分析才会收到下一帧
        imageProxy.close()

    }

    /**
     * Null or empty paths, from capture or from the album, start nothing.
     */
    private fun startTranslationWithPhoto(path: String?) {
        if(path.isNullOrEmpty()){
            return
        }
        // The path goes under "photos" and the language pair under "from", "to", "fromTxt" and
        // "toTxt". The result returns under REQUEST_TRANSLATION.
        startActivityForResult(
            Intent(this, JSSTranslationActivity::class.java).putExtra("photos", path)
                .putExtra("from", fromLanguage).putExtra("to", toLanguage)
                .putExtra("fromTxt",fromLanguageText).putExtra("toTxt",toLanguageText), REQUEST_TRANSLATION
        ) }

    /**
     * 拍照或截图 选择照片的回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // 接受传来的URL 地址
        if (requestCode == REQUEST_ALBUM_TRANSLATION && resultCode == 701) {
            // 回调函数
            if(intent != null) {
                // Read only when the album screen finishes with result code 701.
                // startTranslationWithPhoto drops a missing path.
                val photos = intent.getStringExtra("photos")
                startTranslationWithPhoto(photos) }
        }
        // When the translation screen finishes with result code 996, this camera screen closes as
        // well.
        if (requestCode == REQUEST_TRANSLATION && resultCode == 996) {
            finish()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Stops the executor from taking new capture or analysis tasks.
        cameraExecutor.shutdown()
    }
    override fun onPause() {
        super.onPause()
        // Unbinding releases the camera while the activity is in the background.
        if (cameraProvider != null) {
            needsCameraRebind = true
            cameraProvider?.unbindAll()
        }
    }
    override fun onResume() {
        super.onResume()
        // Rebind use cases since they were released in onPause()
        if (needsCameraRebind) {
            // Fetches the provider again and builds new use cases, replacing imageCapture and
            // preview.
            startCamera()
            needsCameraRebind = false
        }
    }
    override fun onStop() {
        super.onStop()
    }
}
