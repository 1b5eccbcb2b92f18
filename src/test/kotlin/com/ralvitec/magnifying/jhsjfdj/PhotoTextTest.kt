/*
 * Tests of the photo-to-text flow: the shooting screen counts shots up to a limit of 20, the album
 * screen picks and copies pictures, and the preview screen rotates photos and opens recognition
 * dialogs. The screens pass their photos as a Photo parcelable under the extra "photos", and
 * results between screens are handed over by hand with receiveResult. Before each test the camera
 * permission is granted and the camera.frame property names text1; tearDown clears it. Work that
 * takes real time is awaited with waitFor and until, which alternate real sleeps with idle().
 */
package com.ralvitec.magnifying.jhsjfdj

import android.Manifest
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvitec.magnifying.jhsjfdj.activity.ptsz.CameraNewActivity
import com.ralvitec.magnifying.jhsjfdj.activity.ptsz.PhotoAlbumActivity
import com.ralvitec.magnifying.jhsjfdj.activity.ptsz.PhotoPreviewActivity
import com.ralvitec.magnifying.jhsjfdj.baidu.LaserIdentifyTextDialog
import com.ralvitec.magnifying.jhsjfdj.baidu.LaserProgressDialog
import com.ralvitec.magnifying.jhsjfdj.dao.Photo
import app.magnifier.module.common.widget.ChoiceDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import java.io.File

/** Taking and choosing photos, then the preview and its text recognition (stand-in server, tesseract). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTextTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A fresh folder per test means file names chosen in one test never clash with another's.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val dir get() = tmp.root
    private val text1 = File(javaClass.getResource("/ocr-text1.png")!!.toURI())  // 放大镜 Magnifier
    private val text2 = File(javaClass.getResource("/ocr-text2.png")!!.toURI())  // 拍图识字 Hello

    @Before
    fun setUp() {
        // The value is not used; the line only makes sure TestServer.server has been accessed
        // before any screen runs.
        TestServer.server
        // Every shot in this class captures text1; the twenty-shot test checks each saved file
        // against its bytes.
        System.setProperty("camera.frame", text1.path)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        // This is cleared after each test, so other test classes do not capture this picture.
        System.clearProperty("camera.frame")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * This returns the first non-null value; the return inside the lambda leaves waitFor itself,
     * since repeat is inline. It tries at most 300 times with 50 ms sleeps, about 15 s, then
     * throws; a value that is ready at the third try is returned after two sleeps.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        repeat(300) { what()?.let { return it }; Thread.sleep(50); idle() }
        throw AssertionError("timed out")
    }

    /**
     * This turns a condition into the form waitFor expects: Unit when true, null to keep waiting.
     */
    private fun until(condition: () -> Boolean) = waitFor { if (condition()) Unit else null }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun camera() = Robolectric.buildActivity(CameraNewActivity::class.java).setup().get()

    /** One shot; count is the number the screen shows after it, null when the shot should open the preview. */
    private fun shoot(a: CameraNewActivity, count: Int?) {
        a.findViewById<View>(R.id.take_photo_button).performClick()
        // This waits until either the counter text reaches count or an activity start appears;
        // peek leaves that start in place for the test to read.
        until { if (count == null) shadowOf(a).peekNextStartedActivity() != null else text(a.window.decorView, R.id.tv_phone_number) == "$count" }
    }

    /**
     * copyTo does not overwrite, so each name may be used only once per test.
     */
    private fun copy(picture: File, name: String) = picture.copyTo(File(dir, name)).path

    private fun preview(intent: Intent) = Robolectric.buildActivity(PhotoPreviewActivity::class.java, intent).setup().get()

    private fun preview(vararg paths: String) =
        preview(Intent(app, PhotoPreviewActivity::class.java).putExtra("photos", Photo(paths.toMutableList())))

    /**
     * This waits until the recognition dialog is attached and has built its view, then returns
     * that view.
     */
    private fun resultDialog(a: PhotoPreviewActivity) = waitFor {
        a.supportFragmentManager.fragments.filterIsInstance<LaserIdentifyTextDialog>().firstOrNull()?.view
    }

    @Test
    fun shotsAreCountedAndTheTwentiethOpensThePreview() {
        val a = camera()
        // Shots 1 to 19 each raise the counter by one.
        for (n in 1..19) shoot(a, n)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.fy_more).visibility)
        // the 20th tapped three times before it is saved: one more shot, no photo past the limit
        repeat(2) { a.findViewById<View>(R.id.take_photo_button).performClick() }
        // This click reaches the limit and opens the preview instead of raising the counter.
        shoot(a, null)
        assertEquals("最多支持拍摄20张", ShadowToast.getTextOfLatestToast())
        // The start is consumed here; shoot() only peeked at it.
        val next = shadowOf(a).nextStartedActivityForResult
        assertEquals(PhotoPreviewActivity::class.java.name, next.intent.component!!.className)
        val paths = next.intent.getParcelableExtra<Photo>("photos")!!.paths!!
        assertEquals(20, paths.size)
        assertTrue(paths.all { File(it).readBytes().contentEquals(text1.readBytes()) })
        // The extra panel hides a little after the preview is opened, so a few rounds pass first.
        repeat(10) { Thread.sleep(50); idle() }
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.fy_more).visibility)
    }

    @Test
    fun backWithPhotosAsksFirst() {
        val a = camera()
        shoot(a, 1)
        // With a photo taken, back only asks; the screen closes on confirm.
        a.onBackPressed()
        val ask = ShadowDialog.getLatestDialog() as ChoiceDialog
        assertTrue(ask.isShowing)
        assertFalse(a.isFinishing)
        ask.findViewById<View>(R.id.tv_confirm).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun albumChoiceKeepsTheLimitAndHandsBackCopies() {
        // 21 pictures put into the phone's album as an app would: a MediaStore row, then the bytes
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath())
        repeat(21) {
            val row = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "album.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            })!!
            // Each of the 21 rows gets text2's bytes, so every album picture matches text2.
            app.contentResolver.openOutputStream(row)!!.use { it.write(text2.readBytes()) }
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val cam = camera()
        // The album is opened for a result with request code 700 and is built from the very intent
        // that was sent.
        cam.findViewById<View>(R.id.album_button).performClick()
        val toAlbum = shadowOf(cam).nextStartedActivityForResult
        assertEquals(700, toAlbum.requestCode)
        val album = Robolectric.buildActivity(PhotoAlbumActivity::class.java, toAlbum.intent).setup().get()
        val list = album.findViewById<RecyclerView>(R.id.rv_photo_album)
        // The rows appear only after a delay, and all 21 must be there before choosing.
        until { list.adapter!!.itemCount == 21 }
        album.findViewById<View>(R.id.tv_next_step).performClick()
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast())
        // Each row is scrolled into view first, since a view holder exists only for laid-out rows;
        // the 21st choice is refused with a toast, and the count stays at 20.
        for (i in 0 until 21) {
            list.scrollToPosition(i)
            idle()
            list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.iv_choose).performClick()
        }
        assertEquals("最多支持选择20张", ShadowToast.getTextOfLatestToast())
        assertEquals("已选择图片20张", text(album.window.decorView, R.id.tv_selector_number))
        album.findViewById<View>(R.id.tv_next_step).performClick()
        // The album finishes with result code 701 and the chosen paths.
        until { album.isFinishing }
        assertEquals(701, shadowOf(album).resultCode)
        val copies = shadowOf(album).resultIntent.getParcelableExtra<Photo>("photos")!!.paths!!
        assertEquals(20, copies.size)
        for (path in copies) {
            // The returned files do not sit directly in the temporary folder's Pictures directory,
            // yet they carry text2's bytes.
            assertNotEquals(File(dir, "Pictures"), File(path).parentFile)
            assertTrue(File(path).readBytes().contentEquals(text2.readBytes()))
        }
        // the camera screen opens the preview with the copies
        shadowOf(cam).receiveResult(toAlbum.intent, 701, shadowOf(album).resultIntent)
        // Given code 701, the camera screen starts the preview with exactly the returned paths.
        val next = shadowOf(cam).nextStartedActivityForResult.intent
        assertEquals(PhotoPreviewActivity::class.java.name, next.component!!.className)
        assertEquals(copies, next.getParcelableExtra<Photo>("photos")!!.paths)
    }

    @Test
    fun rotateReplacesTheCurrentPhotoWithATurnedOne() {
        val a = preview(copy(text1, "r.png"))
        val before = a.photo.paths!![0]
        a.findViewById<View>(R.id.tv_rotate).performClick()
        // Rotation replaces the entry with another path, so the test waits until the first path
        // changes; the new picture is 200 wide and 800 tall.
        val after = waitFor { a.photo.paths!![0].takeIf { it != before } }
        val turned = BitmapFactory.decodeFile(after)
        assertEquals(200, turned.width)
        assertEquals(800, turned.height)
    }

    /** Recognised text of each photo, page by page with the preview following; the text edited, copied, shared; the photo shown. */
    @Test
    fun recognisedTextPagesWithThePreview() {
        // With two photos the pages read 1/2 and 2/2, and the dialog's pages and the preview's
        // counter move together.
        val a = preview(copy(text1, "p1.png"), copy(text2, "p2.png"))
        a.findViewById<View>(R.id.tv_identify).performClick()
        val d = resultDialog(a)
        // The text is passed as the assertion message, so a failure shows what was recognised.
        assertTrue(text(d, R.id.et_content), text(d, R.id.et_content).contains("Magnifier"))
        assertTrue(text(d, R.id.et_content).contains("放大镜"))
        assertEquals("1/2", text(d, R.id.tv_photo_number))
        d.findViewById<View>(R.id.iv_next_photo).performClick()
        assertTrue(text(d, R.id.et_content).contains("Hello"))
        assertEquals("2/2", text(a.window.decorView, R.id.tv_number))
        // An edit made on page 2 survives going back to page 1 and forward again, and it is what
        // copy and share use.
        d.findViewById<TextView>(R.id.et_content).text = "改过 edited"
        d.findViewById<View>(R.id.iv_back_photo).performClick()
        assertEquals("1/2", text(a.window.decorView, R.id.tv_number))
        d.findViewById<View>(R.id.iv_next_photo).performClick()
        assertEquals("改过 edited", text(d, R.id.et_content))
        d.findViewById<View>(R.id.tv_copy).performClick()
        assertEquals("改过 edited", (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text)
        d.findViewById<View>(R.id.tv_share).performClick()
        // The started intent wraps the share intent under EXTRA_INTENT, and that inner intent
        // carries the edited text.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("改过 edited", share.getStringExtra(Intent.EXTRA_TEXT))
        d.findViewById<View>(R.id.tv_check_photo).performClick()
        // Viewing the photo hides the text panel completely (GONE).
        assertEquals(View.GONE, d.findViewById<View>(R.id.ly_content).visibility)
    }

    /** A photo taken, previewed and recognised; complete saves and closes the preview and the camera screen. */
    @Test
    fun completeClosesBothScreens() {
        val cam = camera()
        shoot(cam, 1)
        // After one shot the next button opens the preview for a result, and that intent is used
        // to build it.
        cam.findViewById<View>(R.id.tv_more_next).performClick()
        val toPreview = shadowOf(cam).nextStartedActivityForResult
        val a = preview(toPreview.intent)
        assertEquals("1/1", text(a.window.decorView, R.id.tv_number))
        a.findViewById<View>(R.id.tv_identify).performClick()
        resultDialog(a).findViewById<View>(R.id.ly_complte).performClick()
        idle()
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        // Complete finishes the preview with code 999; delivering that result to the camera screen
        // closes it too.
        assertEquals(999, shadowOf(a).resultCode)
        shadowOf(cam).receiveResult(toPreview.intent, 999, shadowOf(a).resultIntent)
        assertTrue(cam.isFinishing)
    }

    /** The phone turns while the text is recognised: the progress dialog is there again; a saved screen still takes changes. */
    @Test
    fun progressDialogComesBackAfterTheScreenTurns() {
        val blank = File(dir, "blank.png")
        // This is a 400 by 200 picture that is never drawn on.
        blank.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The controller is kept so the same screen can be recreated, as after a turn.
        val c = Robolectric.buildActivity(PhotoPreviewActivity::class.java, Intent().putExtra("photos", Photo(mutableListOf(blank.path)))).setup()
        c.get().findViewById<View>(R.id.tv_identify).performClick()
        idle()
        val turned = c.recreate().get()
        // There is exactly one progress dialog fragment on the new screen, so it is neither lost
        // nor doubled.
        assertEquals(1, turned.supportFragmentManager.fragments.filterIsInstance<LaserProgressDialog>().size)
        until { ShadowToast.getTextOfLatestToast() == "未识别到文字" }  // the old screen's recognition ends
        c.pause().stop().saveInstanceState(Bundle())
        assertFalse(turned.supportFragmentManager.isStateSaved)
    }

    @Test
    fun serviceErrorAndEmptyTextAreSaid() {
        // The two files are one that cannot be decoded and an all-white picture; each pair below
        // gives a path and the toast expected for it.
        val broken = File(dir, "broken.png").apply { writeText("not a picture") }
        val blank = File(dir, "blank.png")
        blank.outputStream().use {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        for ((path, said) in listOf(broken.path to "识别失败，请稍后重试", blank.path to "未识别到文字")) {
            val a = preview(path)
            a.findViewById<View>(R.id.tv_identify).performClick()
            until { ShadowToast.getTextOfLatestToast() == said }
            // In both cases no result dialog is opened, and the preview stays open.
            assertTrue(a.supportFragmentManager.fragments.none { it is LaserIdentifyTextDialog })
            assertFalse(a.isFinishing)
        }
    }
}
