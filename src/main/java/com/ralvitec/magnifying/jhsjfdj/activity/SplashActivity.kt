/*
 * Shows a splash screen that first requires the user to accept an agreement. If the agreement is
 * already stored, it plays a Lottie animation and opens MainActivity after 3 seconds. If not, a
 * dialog asks first. Accepting stores the flag, starts Umeng and plays the animation; cancelling
 * closes the splash. The back key is ignored here, and onDestroy removes the pending navigation.
 */
package com.ralvitec.magnifying.jhsjfdj.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.ralvitec.magnifying.jhsjfdj.R
import com.ralvitec.magnifying.jhsjfdj.base.BaseActivity
import com.ralvitec.magnifying.jhsjfdj.base.BaseApp
import com.ralvitec.magnifying.jhsjfdj.util.KVStore
import magnifier.app.base.core.dialog.AgreementDialog

class SplashActivity : BaseActivity() {
    private val delayHandler = Handler()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Kept as one instance because removeCallbacks only cancels the exact runnable that was
     * posted.
     */
    private val navigateRunnable = Runnable { onDelayFinished(this) }

    /**
     * Clearing both handlers stops a pending navigation from opening MainActivity after the user
     * has left the splash, for example within the 3 seconds.
     */
    @SuppressLint("MissingSuperCall")
    override fun onDestroy() { super.onDestroy();mainHandler.removeCallbacksAndMessages(null);delayHandler.removeCallbacks(navigateRunnable) }

    override fun initData() {}

    /**
     * 屏蔽系统安卓返回按钮
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (event.keyCode) {
        KeyEvent.KEYCODE_BACK -> true// true不执行onBackPressed
        else -> super.onKeyDown(keyCode, event)
    }

    private fun startMainActivity() {
        // CLEAR_TOP removes any activities above an existing MainActivity in the task, and finish
        // takes the splash off the back stack.
        startActivity(Intent(this, MainActivity::class.java).apply{ addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) })
        finish()
    }

    override fun getLayoutId() = R.layout.activity_splash

    override fun initView(savedInstanceState: Bundle?) {
        if (KVStore.isAgreed()) playSplashAnimation() else AgreementDialog.show(this , object : AgreementDialog.OnAgreementListener {
            override fun onAgree() {
                // The flag is saved first, so later launches skip the dialog and go straight to
                // the animation.
                KVStore.setAgreed(true)
                (BaseApp.CONTEXT as BaseApp).initUmeng()
                playSplashAnimation()
            }
            // Closes the splash without navigating; the flag stays unset, so the next launch asks
            // again.
            override fun onCancel() { finish() }
        })
    }

    private fun playSplashAnimation() {
        (findViewCached(R.id.lot_ani) as LottieAnimationView).apply {
            // Both paths are relative to the app's assets folder.
            this.setImageAssetsFolder("progress/images")
            this.setAnimation("progress/data.json")
            this.playAnimation()
        }
        // The 3000 ms delay does not depend on the animation's length; navigation happens whether
        // or not the animation has finished.
        delayHandler.postDelayed(navigateRunnable,3000)
    }

    // 按id缓存已查找到的视图
    fun findViewCached(id: Int): View?  = viewCache.getOrPut(id) { findViewById(id) ?: return null }

    /**
     * onDelayFinished runs when delayHandler delivers the runnable.
     */
    companion object {
        /**
         * 处理延迟完成 - 导航到主页面
         */
        private fun onDelayFinished(activity: SplashActivity) = activity.startMainActivity()
    }
}
