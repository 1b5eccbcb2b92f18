/*
 * Tests of the Mine tab's service list and the screens it leads to: the agreement pages, about,
 * contact, update check, revocation, account cancellation and feedback. services() builds a new
 * MainActivity, switches to the Mine tab and returns its list, which tap() and names() address by
 * adapter position. It also sets main, which assertExitsAfterThreeSeconds later reads. Feedback
 * goes to TestServer, whose received requests are cleared before each test, so a test sees only
 * its own.
 */
package com.ralvitec.magnifying.jhsjfdj

import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvitec.magnifying.jhsjfdj.activity.AboutUsActivity
import com.ralvitec.magnifying.jhsjfdj.activity.MainActivity
import com.ralvitec.magnifying.jhsjfdj.activity.WebActivity
import com.ralvitec.magnifying.jhsjfdj.activity.feedback.FeedbackActivity
import com.ralvitec.magnifying.jhsjfdj.util.KVStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MineTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This is set only by services(); reading it earlier throws, since it is lateinit.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Without this, a feedback test could also see requests left by an earlier test, and
        // single() below would fail.
        TestServer.server.received.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The Mine tab's service list, as the person sees it. */
    private fun services(): RecyclerView {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.ll_two).performClick()
        idle()
        return main.findViewById(R.id.rv_service)
    }

    private fun tap(list: RecyclerView, position: Int) {
        // The view holder is null for a position that is not laid out, and the !! then fails the
        // test.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /**
     * This reads every row's name, so it needs all rows laid out at once.
     */
    private fun names(list: RecyclerView) =
        (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.txt_name).text.toString() }

    @Test
    fun eachServiceOpensItsPageOrScreen() {
        val list = services()
        assertEquals(listOf("用户协议", "隐私协议", "关于我们", "联系客服", "意见反馈", "检测更新", "撤销协议", "注销账号"), names(list))
        // Positions index the names above; 0, 1, 2 and 4 are the entries expected to open screens,
        // in that order.
        for (position in listOf(0, 1, 2, 4)) tap(list, position)
        // This drains the started intents until none is left; they come out newest first, so
        // reversing restores tap order.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.toList().reversed()
        assertEquals(
            listOf(WebActivity::class.java, WebActivity::class.java, AboutUsActivity::class.java, FeedbackActivity::class.java).map { it.name },
            started.map { it.component!!.className }
        )
        assertEquals("https://docs.example/protocol/user-agreement.html", started[0].getStringExtra("url"))
        assertEquals("https://docs.example/protocol/privacy-policy.html", started[1].getStringExtra("url"))
        // Position 5 starts nothing and only shows a toast.
        tap(list, 5)
        assertEquals("您已是最新版本", ShadowToast.getTextOfLatestToast())

        // The about screen shows the version with a V prefix; the feedback body below carries the
        // same 1.0.0.
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        assertEquals("V1.0.0", about.findViewById<TextView>(R.id.tv_version).text.toString())
    }

    @Test
    fun contactCopiesTheQqNumber() {
        tap(services(), 3)
        val dialog = ShadowDialog.getLatestDialog()
        // The copy button puts the number on the clipboard, confirms with a toast and closes the
        // dialog.
        dialog.findViewById<View>(R.id.dialog_copy_qq).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("123456789", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
    }

    /** After the delay the agreement flag is cleared and every open activity finishes. */
    private fun assertExitsAfterThreeSeconds(other: AboutUsActivity) {
        // Together the two steps bound the delay: nothing has happened at 2.9 s, and all is done
        // by 3.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertTrue(KVStore.isAgreed())
        assertFalse(main.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(KVStore.isAgreed())
        assertTrue(main.isFinishing)
        assertTrue(other.isFinishing)
    }

    @Test
    fun revokeClearsTheFlagAndClosesTheApp() {
        // The flag is set first so that its clearing can be seen.
        KVStore.setAgreed(true)
        val list = services()
        // A second, unrelated activity must finish too, not only the main one.
        val other = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        tap(list, 6)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_sure).performClick()
        assertEquals("已撤销协议，3s后将自动退出应用", ShadowToast.getTextOfLatestToast())
        assertExitsAfterThreeSeconds(other)
    }

    @Test
    fun cancellingTheAccountAsksTwiceThenClosesTheApp() {
        KVStore.setAgreed(true)
        val list = services()
        val other = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        // Position 7 asks twice, each dialog confirmed through tv_confirm, before the delayed exit
        // starts.
        tap(list, 7)
        val first = ShadowDialog.getLatestDialog()
        assertEquals("注销账号", first.findViewById<TextView>(R.id.tv_title).text.toString())
        first.findViewById<View>(R.id.tv_confirm).performClick()
        val second = ShadowDialog.getLatestDialog()
        assertEquals("再次确认", second.findViewById<TextView>(R.id.tv_title).text.toString())
        second.findViewById<View>(R.id.tv_confirm).performClick()
        assertExitsAfterThreeSeconds(other)
    }

    @Test
    fun theVivoChannelHidesAccountCancellation() {
        // This changes the meta-data the package manager reports for this app; services() runs
        // after it, so the main screen reads the new channel.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
        info.metaData = Bundle().apply { putString("CHANNEL", "vivo_store") }
        assertFalse("注销账号" in names(services()))
    }

    @Test
    fun feedbackRefusesAnEmptyTextAndSendsAFilledOne() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // With nothing typed, submitting only shows a toast; the request count is still checked as
        // exactly one at the end.
        feedback.findViewById<View>(R.id.tv_submit).performClick()
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())

        feedback.findViewById<TextView>(R.id.et_content).text = "字体希望再大一点"
        feedback.findViewById<TextView>(R.id.et_contact).text = "qq 10001"
        feedback.findViewById<View>(R.id.tv_submit).performClick()
        // Sending takes real time, so the test polls: up to 100 rounds of 50 ms, about five
        // seconds, stopping once the screen finishes.
        repeat(100) {
            if (!feedback.isFinishing) {
                Thread.sleep(50)
                idle()
            }
        }
        assertTrue(feedback.isFinishing)
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast())
        // There must be exactly one request, to the feedback path, with the typed text, contact
        // and app version as JSON fields.
        val sent = TestServer.server.received.single()
        assertEquals("/api/feedback", sent.path)
        assertTrue(sent.body.contains("\"content\":\"字体希望再大一点\"") && sent.body.contains("\"contactInformation\":\"qq 10001\""))
        assertTrue(sent.body.contains("\"appVersion\":\"1.0.0\""))
    }

    @Test
    fun feedbackThatCannotBeSentSaysSoAndStays() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the failure toast is checked right after the click with no
        // waiting, and the screen stays open.
        shadowOf(manager).setActiveNetworkInfo(null)
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        feedback.findViewById<TextView>(R.id.et_content).text = "字体希望再大一点"
        feedback.findViewById<View>(R.id.tv_submit).performClick()
        assertEquals("提交失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        assertFalse(feedback.isFinishing)
    }
}
