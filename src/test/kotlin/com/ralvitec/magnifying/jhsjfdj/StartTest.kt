/*
 * Tests of the start screen's agreement dialog and its timed move to the main screen, then the
 * main screen's tabs, double back press to exit and record-query link. pass() advances the main
 * looper's clock, so the three-second delays run without real waiting; the back-press test alone
 * sleeps for real. KVStore's agreement flag decides whether the dialog is shown at all.
 */
package com.ralvitec.magnifying.jhsjfdj

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralvitec.magnifying.jhsjfdj.activity.MainActivity
import com.ralvitec.magnifying.jhsjfdj.activity.SplashActivity
import com.ralvitec.magnifying.jhsjfdj.activity.WebActivity
import com.ralvitec.magnifying.jhsjfdj.fragment.HomeFragment
import com.ralvitec.magnifying.jhsjfdj.fragment.MineFragment
import com.ralvitec.magnifying.jhsjfdj.util.KVStore
import magnifier.app.base.core.dialog.AgreementDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * This runs every main-looper task due within the given number of milliseconds, moving the
     * clock forward.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun firstStartAsksAndAgreeingKeepsTheFlagThenTheMainScreenFollowsAfterThreeSeconds() {
        // On a first start, setup() already shows the agreement dialog.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AgreementDialog
        assertTrue(dialog.isShowing)

        // its two links open the privacy policy and the user agreement
        val text = dialog.findViewById<TextView>(R.id.tv_agreement).text as Spanned
        // The links are sorted by start offset so they are clicked in text order.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        // Each click should start one web screen, whose url extra is taken before the next click.
        val urls = links.map { link ->
            link.onClick(dialog.findViewById(R.id.tv_agreement))
            shadowOf(splash).nextStartedActivity.getStringExtra("url")
        }
        assertEquals(2, urls.size)
        assertTrue(urls[0]!!.endsWith("b54bdd9382104ab5b78063a27f798b08.html"))
        assertTrue(urls[1]!!.endsWith("fb789ace486c45f48a08f7110b9e7bce.html"))

        // Agreeing stores the flag at once and closes the dialog.
        dialog.findViewById<View>(R.id.iv_agree).performClick()
        assertTrue(KVStore.isAgreed())
        assertFalse(dialog.isShowing)
        // The delay is timed from the agreement: no start at 2.9 s, and by 3.1 s the main screen
        // has started and the start screen is finishing.
        pass(2900)
        assertNull(shadowOf(splash).nextStartedActivity)
        pass(200)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aLaterStartSkipsTheAgreement() {
        // With the flag already set, no dialog is shown and the move follows within 3.1 s.
        KVStore.setAgreed(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())
        pass(3100)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusingOrBackClosesTheApp() {
        val refused = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Refusing closes the start screen and leaves the flag unset.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_cancel).performClick()
        assertTrue(refused.isFinishing)
        assertFalse(KVStore.isAgreed())

        val backed = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The back key is sent to the dialog; it closes the start screen, and no main screen
        // follows even after the delay has passed.
        ShadowDialog.getLatestDialog().onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(backed.isFinishing)
        pass(3100)
        assertNull(shadowOf(backed).nextStartedActivity)
    }

    /** A tab's state: selected, text colour, icon. */
    private fun tab(main: MainActivity, layout: Int, text: Int, icon: Int) = Triple(
        main.findViewById<View>(layout).isSelected,
        main.findViewById<TextView>(text).currentTextColor,
        shadowOf(main.findViewById<ImageView>(icon).drawable).createdFromResId
    )

    private fun home(main: MainActivity) = tab(main, R.id.ll_one, R.id.tv_one, R.id.iv_one)

    private fun mine(main: MainActivity) = tab(main, R.id.ll_two, R.id.tv_two, R.id.iv_two)

    @Test
    fun tabsSwitchWithTheirIconsAndColours() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // These are the selected and unselected text colours, read from fixed numeric ids.
        val on = main.resources.getColor(2131099696)
        val off = main.resources.getColor(2131099714)
        // Switching hides a tab's fragment rather than removing it, so only fragments that are not
        // hidden count as shown.
        val fragments = { a: MainActivity -> a.supportFragmentManager.fragments.filter { !it.isHidden }.map { it.javaClass } }
        assertEquals(Triple(true, on, 2131558438), home(main))
        assertEquals(Triple(false, off, 2131558442), mine(main))
        assertEquals(listOf(HomeFragment::class.java), fragments(main))

        main.findViewById<View>(R.id.ll_two).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Each icon differs by state: Home shows 2131558438 when selected and 2131558436 when not,
        // and Mine shows 2131558444 and 2131558442.
        assertEquals(Triple(false, off, 2131558436), home(main))
        assertEquals(Triple(true, on, 2131558444), mine(main))
        assertEquals(listOf(MineFragment::class.java), fragments(main))

        main.findViewById<View>(R.id.ll_one).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Triple(true, on, 2131558438), home(main))
        assertEquals(listOf(HomeFragment::class.java), fragments(main))

        // the phone turns on the Mine tab: the restored fragments are taken up again, none is added twice
        main.findViewById<View>(R.id.ll_two).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val turned = controller.recreate().get()
        // After recreation Home is shown again, even though Mine was selected before.
        assertEquals(listOf(HomeFragment::class.java), fragments(turned))
        turned.findViewById<View>(R.id.ll_two).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(MineFragment::class.java), fragments(turned))
        // There are two fragments, one per tab; a copy added beside a restored one would make this
        // three.
        assertEquals(2, turned.supportFragmentManager.fragments.size)
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first press only warns with a toast.
        main.onBackPressed()
        assertEquals("请再按一次退出程序", ShadowToast.getTextOfLatestToast())
        Thread.sleep(2100) // the app reads the wall clock
        // More than two seconds later the press counts as a first one again, so only the immediate
        // third press closes the screen.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun theRecordLinkOpensTheRecordQueryPageFromHomeAndMine() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // At start the Home fragment is the only one.
        val home = main.supportFragmentManager.fragments.single()
        home.requireView().findViewById<View>(R.id.ll_wf_beian).performClick()
        main.findViewById<View>(R.id.ll_two).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val mine = main.supportFragmentManager.fragments.first { it is MineFragment }
        mine.requireView().findViewById<View>(R.id.ll_wf_beian).performClick()
        // Both links start the same page, so the two intents are checked alike in either order.
        repeat(2) {
            val started = shadowOf(main).nextStartedActivity
            assertEquals(WebActivity::class.java.name, started.component!!.className)
            assertEquals("https://beian.miit.gov.cn/#/Integrated/recordQuery", started.getStringExtra("url"))
        }
    }
}
