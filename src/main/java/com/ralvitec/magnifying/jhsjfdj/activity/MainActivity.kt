/*
 * Hosts a two-tab screen where a home fragment and a mine fragment share the container
 * flContainer. Switching tabs hides both fragments, then shows the chosen one or adds it if it
 * does not exist yet, all in one transaction. The same step sets each tab's selected flag, text
 * colour and icon. Tab state lives in the tab layouts' isSelected flag, which the click handlers
 * read so that tapping the current tab does nothing. Pressing back finishes the activity only when
 * two presses come within 2 seconds.
 */
package com.ralvitec.magnifying.jhsjfdj.activity

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentTransaction
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.base.BaseActivity
import com.ralvitec.magnifying.jhsjfdj.fragment.HomeFragment
import com.ralvitec.magnifying.jhsjfdj.fragment.MineFragment
import com.ralvitec.magnifying.jhsjfdj.util.StatusBarUtils

class MainActivity : BaseActivity()
{
    /**
     * Stays null until the first switch to the mine tab, unless the fragment manager restored one
     * after re-creation.
     */
    private var mineFragment: MineFragment? = null
    private var homeFragment: HomeFragment? = null
    /**
     * Time of the press that last showed the exit prompt; starting at 0 means the first press
     * always prompts.
     */
    private var lastBackPressTime = 0L
    /**
     * Maps view ids to their views for findViewCached; a lookup that finds no view returns null
     * without storing anything, so it is tried again next time.
     */
    private val viewCache = mutableMapOf<Int, View>()

    override fun initData() {}

    override fun onBackPressed() {
        // Replaces the default back handling, so a single press never closes the screen.
        needConfirmExit()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyUp(keyCode, event)
    }

    private fun initHomeFragment() {
        // After a re-creation (rotation, say) the fragment manager has restored the tabs' fragments
        homeFragment = supportFragmentManager.fragments.filterIsInstance<HomeFragment>().firstOrNull()
        mineFragment = supportFragmentManager.fragments.filterIsInstance<MineFragment>().firstOrNull()
        if (homeFragment == null) homeFragment = HomeFragment()
        // When a restored home fragment is already added, the switch also hides any restored mine
        // fragment and resets tab two; otherwise the fresh fragment is only added.
        if (homeFragment!!.isAdded) switchToHomeTab() else addHomeFragment()
    }

    override fun getLayoutId() = R.layout.activity_main

    /**
     * 两次返回间隔超过2秒时提示，否则退出
     */
    private fun needConfirmExit() {
        val currentTimeMillis = System.currentTimeMillis()
        // Example: presses at 10,000 and 11,500 ms are 1,500 apart, so the app finishes; presses
        // 2,500 apart prompt again; a gap of exactly 2,000 finishes.
        if (currentTimeMillis - lastBackPressTime > 2000) {
            Toast.makeText(this, "请再按一次退出程序", Toast.LENGTH_SHORT).show()
            // Updated only when the prompt shows, so each prompt starts a new 2-second window.
            lastBackPressTime = currentTimeMillis
        } else {
            finish()
        }
    }

    private fun setTabTwoState(isSelected: Boolean) {
        (findViewCached(R.id.ll_two) as RelativeLayout).isSelected = isSelected
        (findViewCached(R.id.tv_two) as TextView).setTextColor(resources.getColor(if (isSelected) R.color.tab_selected else R.color.tab_unselected))
        (findViewCached(R.id.iv_two) as ImageView).setImageResource(if (isSelected) R.mipmap.tab_mine_on else R.mipmap.tab_mine_off)
    }

    private fun addHomeFragment() {
        // Adds the fragment without hiding anything or touching tab two; it is used only when home
        // is not yet added.
        supportFragmentManager.beginTransaction().add(R.id.flContainer, homeFragment!!).commit()
        setTabOneState(true)
    }

    private fun switchToHomeTab() {
        val transaction = supportFragmentManager.beginTransaction()
        // Both fragments are hidden first so that only the chosen one is visible once the
        // transaction runs.
        hideAllFragments(transaction)
        if (homeFragment == null)  {
            homeFragment = HomeFragment()
            transaction.add(R.id.flContainer, homeFragment!!)
        } else transaction.show(homeFragment!!)
        setTabOneState(true)
        setTabTwoState(false)
        // The tab views are already updated here, while the committed fragment changes are applied
        // asynchronously.
        transaction.commit()
    }

    private fun setupStatusBar() = StatusBarUtils.setDarkFont(this, true)

    private fun setTabOneState(isSelected: Boolean) {
        (findViewCached(R.id.ll_one) as RelativeLayout).isSelected = isSelected
        (findViewCached(R.id.tv_one) as TextView).setTextColor(resources.getColor(if (isSelected) R.color.tab_selected else R.color.tab_unselected))
        (findViewCached(R.id.iv_one) as ImageView).setImageResource(if (isSelected) R.mipmap.tab_home_on else R.mipmap.tab_home_off)
    }

    /**
     * Fragments must be set up before the click listeners, because the listeners read the tab
     * state that initHomeFragment sets.
     */
    override fun initView(savedInstanceState: Bundle?) {
        setupStatusBar()
        initHomeFragment()
        bindTabClickListeners()
    }

    private fun bindTabClickListeners() {
        (findViewCached(R.id.ll_one) as RelativeLayout).setOnClickListener { onTabOneClick(this, it) }
        (findViewCached(R.id.ll_two) as RelativeLayout).setOnClickListener { onTabTwoClick(this, it) }
    }

    private fun hideAllFragments(transaction: FragmentTransaction) {
        // A null fragment is skipped, so a tab never opened adds nothing to the transaction.
        homeFragment?.let { transaction.hide(it) }
        mineFragment?.let { transaction.hide(it) }
    }

    /**
     * Mirrors switchToHomeTab: the mine fragment is created on the first visit and only shown or
     * hidden after that.
     */
    private fun switchToMineTab() {
        val transaction = supportFragmentManager.beginTransaction()
        hideAllFragments(transaction)
        if (mineFragment == null) {
            mineFragment = MineFragment()
            transaction.add(R.id.flContainer, mineFragment!!)
        } else transaction.show(mineFragment!!)
        setTabOneState(false)
        setTabTwoState(true)
        transaction.commit()
    }

    // 按id缓存已查找到的视图
    fun findViewCached(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) ?: return null }

    companion object {
        private fun onTabOneClick(activity: MainActivity, view: View) {
            // Returns early when tab one is already selected, so no empty transaction is
            // committed.
            if (!(activity.findViewCached(R.id.ll_one) as RelativeLayout).isSelected) activity.switchToHomeTab()
        }

        private fun onTabTwoClick(activity: MainActivity, view: View) {
            if (!(activity.findViewCached(R.id.ll_two) as RelativeLayout).isSelected) activity.switchToMineTab()
        }
    }
}
