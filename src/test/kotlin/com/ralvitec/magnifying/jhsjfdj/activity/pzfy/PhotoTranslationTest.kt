/*
 * Tests the photo-translation flow under Robolectric: the camera screen writes a picture taken
 * from the file named by camera.frame, its started intent builds the translation screen, and that
 * screen uploads the picture to the server kept by TestServer. Robolectric neither starts
 * activities nor hands results back by itself, so the helpers build each next screen from the
 * captured intent and the tests deliver results with receiveResult. Results that arrive later are
 * awaited by polling in waitFor. The checks read the server's recorded requests, the views,
 * toasts, dialogs and result codes.
 */
package com.ralvitec.magnifying.jhsjfdj.activity.pzfy

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.TestServer
import com.ralvitec.magnifying.jhsjfdj.baidu.LaserProgressDialog
import com.ralvitec.magnifying.jhsjfdj.translate.JSSTranslationDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Received
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PhotoTranslationTest {
    /**
     * Used both as the camera picture and as the expected bytes of album copies.
     */
    private val picture = File(javaClass.getResource("/translate-hello.png")!!.toURI())

    @Before
    fun setUp() {
        // Reading the lazy property starts the server once per JVM and sets api.host before any
        // screen is built.
        TestServer.server
        // takePicture copies this file unchanged when the output file has the same extension,
        // otherwise it decodes and re-encodes it.
        System.setProperty("camera.frame", picture.path)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    @After
    fun tearDown() {
        System.clearProperty("camera.frame")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: () -> Boolean) {
        // At most 200 tries, about ten seconds; each try checks first, then sleeps in real time
        // for worker threads and runs what they posted to the main looper.
        repeat(200) { if (what()) return; Thread.sleep(50); idle() }
        throw AssertionError("timed out")
    }

    /** A finger on the wheel moves it by that many rows (down is positive), rests and lifts; then it snaps. */
    private fun drag(wheel: View, rows: Int) {
        val at = IntArray(2).also { wheel.getLocationInWindow(it) }
        val x = at[0] + wheel.width / 2f
        val y = at[1] + wheel.height / 2f
        // A row is taken as a third of the wheel's height: a height of 300 and rows = -3 give dy =
        // -300, a finger moving up.
        val dy = rows * wheel.height / 3f
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, ms: Long, dy: Float) =
            MotionEvent.obtain(t, t + ms, action, x, y + dy, 0).also { wheel.rootView.dispatchTouchEvent(it) }
        send(MotionEvent.ACTION_DOWN, 0, 0f)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, i * 50L, dy * i / 10)
        // After ten moves reach dy at 500 ms, the finger rests at 600 to 800 ms, so the lift has
        // almost no speed and the wheel snaps instead of flinging.
        for (ms in 600L..800L step 100) send(MotionEvent.ACTION_MOVE, ms, dy)
        send(MotionEvent.ACTION_UP, 800, dy)
        // Advancing the main looper clock by 400 ms lets the snap finish before the chosen row is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /** Opens the language dialog from the row, drags both wheels and confirms. */
    private fun chooseLanguages(activity: FragmentActivity, fromRows: Int, toRows: Int): JSSTranslationDialog {
        activity.findViewById<View>(R.id.ly_translation).performClick()
        idle()
        // single() fails if the tap opened no dialog or several.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<JSSTranslationDialog>().single()
        val window = dialog.dialog!!.window!!.decorView
        drag(window.findViewById(R.id.ry_form), fromRows)
        drag(window.findViewById(R.id.ry_to), toRows)
        window.findViewById<View>(R.id.tv_confirm).performClick()
        idle()
        return dialog
    }

    /**
     * setup() creates, starts, resumes and shows the screen; idle then runs what it posted
     * meanwhile.
     */
    private fun camera() = Robolectric.buildActivity(TranslateCameraActivity::class.java).setup().get().also { idle() }

    private fun shoot(camera: Activity): Intent {
        camera.findViewById<View>(R.id.take_photo_button).performClick()
        var started: Intent? = null
        // nextStartedActivityForResult removes what it returns, so the intent is read once, and
        // the screen must ask with request code 998; polling covers an intent that appears only
        // after the picture is written.
        waitFor { shadowOf(camera).nextStartedActivityForResult?.also { assertEquals(998, it.requestCode); started = it.intent } != null }
        return started!!
    }

    private fun translation(intent: Intent) = Robolectric.buildActivity(JSSTranslationActivity::class.java, intent).setup().get()

    /**
     * toList copies the recorded requests before searching; last throws if no translation request
     * was made.
     */
    private fun lastTranslationRequest(): Received =
        TestServer.server.received.toList().last { it.path == "/file/2.0/mt/pictrans/v1" }

    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    private fun translated(): JSSTranslationActivity {
        val a = translation(shoot(camera()))
        // The save button appearing is what marks a finished translation here.
        waitFor { shown(a, R.id.tv_save) }
        return a
    }

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)

    @Test
    fun languagesChosenOnTheWheelsReachTheServer() {
        val camera = camera()
        // Negative rows drag upward, moving the from wheel three rows and the to wheel one row
        // further down its list.
        chooseLanguages(camera, -3, -1)
        assertEquals("日语", camera.findViewById<TextView>(R.id.tv_form).text)
        assertEquals("中文", camera.findViewById<TextView>(R.id.tv_to).text)
        val intent = shoot(camera)
        assertEquals("日语", intent.getStringExtra("fromTxt"))
        val a = translation(intent)
        waitFor { shown(a, R.id.tv_save) }
        // The screen shows names such as 日语, while the request carries codes such as jp and zh.
        assertEquals("jp" to "zh", lastTranslationRequest().let { it.fields["from"] to it.fields["to"] })

        // the language row of the result screen translates the picture again with the new pair
        chooseLanguages(a, -1, -3)
        // Right after confirming, save is hidden until the repeated translation finishes.
        assertFalse(shown(a, R.id.tv_save))
        waitFor { shown(a, R.id.tv_save) }
        val again = lastTranslationRequest()
        assertEquals("en" to "kor", again.fields["from"] to again.fields["to"])
        // The repeated request also sends paste=1 and the picture again, not only the new pair.
        assertEquals("1", again.fields["paste"])
        assertTrue(again.files.getValue("image").isNotEmpty())
    }

    @Test
    fun wheelStopsOnTheRowsOfRealLanguagesOnly() {
        val camera = camera()
        // Both drags overshoot, the from wheel past its top and the to wheel past its bottom; they
        // stop on index 1 and size − 2, so those end rows are never chosen.
        val dialog = chooseLanguages(camera, 4, -40)
        assertEquals(1, dialog.fromIndex)
        assertEquals(dialog.toList.size - 2, dialog.toIndex)
        assertEquals("自动检测", camera.findViewById<TextView>(R.id.tv_form).text)
        assertEquals("匈牙利语", camera.findViewById<TextView>(R.id.tv_to).text)
    }

    @Test
    fun translatedPictureIsShownToggledAndSavedAndBothScreensClose() {
        val camera = camera()
        val intent = shoot(camera)
        val a = translation(intent)
        waitFor { shown(a, R.id.tv_save) }
        assertEquals("翻译成功", ShadowToast.getTextOfLatestToast())
        val image = a.findViewById<android.widget.ImageView>(R.id.iv_translation_content)
        val result = (image.drawable as BitmapDrawable).bitmap
        assertEquals(800 to 200, result.width to result.height)

        image.performClick()
        waitFor { (image.drawable as? BitmapDrawable)?.bitmap.let { it != null && it !== result } }
        assertEquals("点击图片切换译图", a.findViewById<TextView>(R.id.tv_qh).text)
        image.performClick()
        // The second tap restores the very same Bitmap instance, so the translated picture is kept
        // rather than decoded again.
        assertSame(result, (image.drawable as BitmapDrawable).bitmap)
        assertEquals("点击图片切换原图", a.findViewById<TextView>(R.id.tv_qh).text)

        val dir = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // The saved file is found as the single new one; single fails if none or several appear.
        val before = dir.listFiles()!!.toSet()
        a.findViewById<View>(R.id.tv_save).performClick()
        val saved = dir.listFiles()!!.single { it !in before }
        assertEquals(800, BitmapFactory.decodeFile(saved.path).width)
        assertEquals(996, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
        // Robolectric does not pass the result back, so the test delivers 996 and the camera
        // finishes too.
        shadowOf(camera).receiveResult(intent, 996, Intent())
        assertTrue(camera.isFinishing)
    }

    /** An empty file the service refuses, and a picture with no text that it gives no translation for. */
    @Test
    fun pictureTheServerCannotTakeOrFindsNoTextInShowsTheNoTextDialog() {
        val empty = File.createTempFile("empty", ".png")
        // A 400 × 200 RGB image left at its initial black pixels, written as PNG.
        val dark = File.createTempFile("dark", ".png").also { ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", it) }
        for (picture in listOf(empty, dark)) {
            val a = translation(Intent().putExtra("photos", picture.path))
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            // The request is made even for the empty file, and its image part has exactly the
            // file's length.
            assertEquals(picture.length(), lastTranslationRequest().files.getValue("image").size.toLong())
            assertEquals("没有检测到您要翻译的文字，请确认拍摄文字清晰，语言方向正确", dialogText(R.id.tv_content).text)
            assertFalse(shown(a, R.id.tv_save))
            dialogText(R.id.tv_confirm).performClick()
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun aSaveThatFailsIsSaidAndTheScreenStays() {
        val a = translated()
        // the picture folder can take no file
        a.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.apply { deleteRecursively(); writeText("") }
        a.findViewById<View>(R.id.tv_save).performClick()
        idle()
        assertEquals("保存失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        assertTrue(a.supportFragmentManager.fragments.none { it is LaserProgressDialog })
        assertFalse(a.isFinishing)
    }

    @Test
    fun backAndRetakeAskFirst() {
        val a = translated()
        a.onBackPressed()
        assertEquals("返回将放弃已拍摄页面，确认返回吗？", dialogText(R.id.tv_content).text)
        dialogText(R.id.tv_cancle).performClick()
        assertFalse(a.isFinishing)
        a.findViewById<View>(R.id.tv_agin_shoot).performClick()
        assertEquals("重拍替换将删除当前图片，确定重拍吗？", dialogText(R.id.tv_content).text)
        dialogText(R.id.tv_confirm).performClick()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }

    @Test
    fun albumTakesOnePictureAndItsCopyIsTranslated() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        for (name in listOf("first.png", "second.png")) {
            val row = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            })!!
            resolver.openOutputStream(row)!!.use { it.write(picture.readBytes()) }
        }
        val camera = camera()
        camera.findViewById<View>(R.id.album_button).performClick()
        val open = shadowOf(camera).nextStartedActivityForResult
        // The album is asked for a result with 0x2BC, that is 700, and answers with 701 below.
        assertEquals(0x2BC, open.requestCode)
        val album = Robolectric.buildActivity(TransPhotoAlbumActivity::class.java, open.intent).setup().get()
        album.findViewById<View>(R.id.tv_next_step).performClick()
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast())
        val list = album.findViewById<RecyclerView>(R.id.rv_photo_album)
        fun choose(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.iv_choose).performClick()
        choose(0)
        choose(1)
        assertEquals("最多支持选择1张", ShadowToast.getTextOfLatestToast())
        album.findViewById<View>(R.id.tv_next_step).performClick()
        assertEquals(701, shadowOf(album).resultCode)
        val copy = shadowOf(album).resultIntent.getStringExtra("photos")!!
        // The returned path is a copy byte-equal to the test picture; since both rows hold those
        // bytes, which row was copied is not checked.
        assertTrue(File(copy).readBytes().contentEquals(picture.readBytes()))

        // Given the album's result, the camera starts the translation screen with the copy's path.
        shadowOf(camera).receiveResult(open.intent, 701, shadowOf(album).resultIntent)
        val started = shadowOf(camera).nextStartedActivityForResult
        assertEquals(copy, started.intent.getStringExtra("photos"))
        assertEquals(JSSTranslationActivity::class.java.name, started.intent.component!!.className)
    }
}
