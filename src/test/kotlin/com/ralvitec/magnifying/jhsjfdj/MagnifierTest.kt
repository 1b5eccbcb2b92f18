/*
 * Robolectric tests that drive the magnifier camera screen and the Home entry through their views,
 * then check the camera's zoom and exposure, the saved photo and the permission dialogs. Before
 * each test, storage() mounts external storage on a fresh temporary folder and leaves all-files
 * access at its default mode, so only an explicit grant opens it. Clicks post work to the main
 * looper, so each step is followed by idle() before the assertions. answer() completes whatever
 * runtime-permission request the activity made last, and camera() reads the activity's private
 * camera by reflection.
 */
package com.ralvitec.magnifying.jhsjfdj

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.camera.core.Camera
import com.ralvitec.magnifying.jhsjfdj.activity.MagnifierCameraActivity
import com.ralvitec.magnifying.jhsjfdj.activity.MainActivity
import com.ralvitec.magnifying.jhsjfdj.view.VerticalSeekBar
import magnifier.app.base.core.dialog.PermissionDeniedDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import u308cu308cu3090u3084u308cu3090u3084.u308cu3084u3084u308cu3084u3090u308cu3090.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u308cu308cu308cu30b9u308cu30b9u3084u308cu308cu30b9.u3084u3090u308cu3084u3090u30b9u308cu308cu308c.PermissionPromptDialog
import java.io.File

/** The magnifier's sliders and shutter, and the permission prompts on the way. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MagnifierTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit gives each test a new folder and deletes it afterwards, so a photo saved by one test
     * cannot be seen by the next.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val sdcard get() = tmp.root

    @Before
    fun storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Both the external storage root and the public directory point at the temporary folder,
        // so a path such as Pictures/放大镜 in the shutter test resolves inside it.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath())
        ShadowEnvironment.addExternalDir("sdcard")
        // as on a fresh phone: all-files access follows its permission, which is not given
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
    }

    /**
     * Runs the tasks already queued on the main looper; without it, work posted by a click would
     * not yet have happened when the assertions run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the private field named camera; the cast fails if the field is missing or still null,
     * so it may only be called after setup().
     */
    private fun camera(a: MagnifierCameraActivity) =
        MagnifierCameraActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(a) as Camera

    /**
     * Answers the activity's most recent permission request as the system would, for every
     * permission in it at once.
     */
    private fun answer(a: Activity, grant: Boolean) {
        val request = shadowOf(a).lastRequestedPermission
        // The grant is recorded before the callback, so any permission check the activity makes
        // inside onRequestPermissionsResult already sees it.
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // There is one result per requested permission, with the same request code: two
        // permissions denied give [DENIED, DENIED].
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        idle()
    }

    @Test
    fun slidersDriveZoomAndExposure() {
        val a = Robolectric.buildActivity(MagnifierCameraActivity::class.java).setup().get()
        val scale = a.findViewById<VerticalSeekBar>(R.id.seekbar_scale)
        val light = a.findViewById<VerticalSeekBar>(R.id.seekbar_light)
        // the stand-in camera zooms up to 8x and exposes from -12 to 12: 0 sits in the middle of the bar
        assertEquals(80, scale.max)
        assertEquals(24, light.max)
        assertEquals(12, light.progress)
        // Zoom follows progress / 10 and exposure follows progress − 12: 35 gives 3.5x, and 5
        // gives −7.
        scale.progress = 35
        light.progress = 5
        idle()
        // The !! fails the test if the camera has published no zoom state yet.
        assertEquals(3.5f, camera(a).cameraInfo.zoomState.value!!.zoomRatio, 0.001f)
        assertEquals(-7, camera(a).cameraInfo.exposureState.exposureCompensationIndex)
        // the first ten steps of the zoom bar are 1x, the least the camera takes
        scale.progress = 5
        idle()
        assertEquals(1f, camera(a).cameraInfo.zoomState.value!!.zoomRatio, 0.001f)
    }

    @Test
    fun shutterWithAccessSavesThePhotoAndCloses() {
        val frame = File(javaClass.getResource("/ocr-text1.png")!!.toURI())
        System.setProperty("camera.frame", frame.path)
        // Unlike the prompt test below, all-files access is granted here, so the shutter saves
        // straight away.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val a = Robolectric.buildActivity(MagnifierCameraActivity::class.java).setup().get()
        try {
            a.findViewById<View>(R.id.take_photo_button).performClick()
            // Saving takes real time, so the test polls: up to 40 rounds of a 50 ms sleep plus
            // idle(), about two seconds, stopping once the activity finishes.
            repeat(40) { if (!a.isFinishing) { Thread.sleep(50); idle() } }
        } finally {
            // This runs even if the click throws, so later tests in the same JVM do not capture
            // this picture.
            System.clearProperty("camera.frame")
        }
        // single() fails on none or several files, and the bytes must match the source picture
        // exactly.
        val saved = File(sdcard, "Pictures/放大镜").listFiles()!!.single()
        assertTrue(saved.name.endsWith(".png"))
        assertTrue(saved.readBytes().contentEquals(frame.readBytes()))
        // The newest media-scan broadcast must point at the saved file.
        val scan = shadowOf(app).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        assertEquals(saved.path, scan.data!!.path)
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }

    @Test
    fun allFilesAccessMissingPromptsThenAsksForTheSettingsPage() {
        // No grant is made here, so the default mode from storage() leaves all-files access
        // missing.
        val a = Robolectric.buildActivity(MagnifierCameraActivity::class.java).setup().get()
        a.findViewById<View>(R.id.take_photo_button).performClick()
        idle()
        val prompt = ShadowDialog.getLatestDialog() as PermissionPromptDialog
        assertTrue(prompt.findViewById<TextView>(R.id.tv_content).text.contains("存储权限"))
        prompt.findViewById<View>(R.id.tv_sure).performClick()
        idle()
        // The settings page is opened for a result with request code 1111, and the prompt closes.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, started.intent.action)
        assertEquals(1111, started.requestCode)
        assertFalse(prompt.isShowing)
        // Nothing was written: the album folder is not even created.
        assertFalse(File(sdcard, "Pictures/放大镜").exists())
    }

    /** The Home magnifier entry asks for the camera with the worded prompt; granted, the magnifier opens. */
    @Test
    fun cameraGrantedOpensTheMagnifier() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.iv_fdj).performClick()
        idle()
        val prompt = ShadowDialog.getLatestDialog() as PermissionPromptDialog
        assertTrue(prompt.isShowing)
        assertTrue(prompt.findViewById<TextView>(R.id.tv_content).text.contains("相机权限"))
        // Granting the camera request closes the prompt and starts the magnifier screen.
        answer(a, grant = true)
        assertFalse(prompt.isShowing)
        assertEquals(MagnifierCameraActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun cameraDeniedShowsTheSettingsDialog() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.iv_fdj).performClick()
        idle()
        // A denial brings up the denied dialog.
        answer(a, grant = false)
        val denied = ShadowDialog.getLatestDialog() as PermissionDeniedDialog
        assertTrue(denied.isShowing)
        assertEquals("无法使用相机", denied.findViewById<TextView>(R.id.permission_tip_wm_title).text.toString())
        // Its settings button opens this app's details page, addressed by a package: URI, and
        // closes the dialog.
        denied.findViewById<View>(R.id.bt_setting).performClick()
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.data.toString())
        assertFalse(denied.isShowing)
    }
}
