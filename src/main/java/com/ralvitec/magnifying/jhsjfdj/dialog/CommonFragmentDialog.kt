/*
 * Fills in BaseDialogFragment's hooks with defaults: no title, full screen width, not cancelable
 * and no animation.
 */
package com.ralvitec.magnifying.jhsjfdj.dialog

import android.os.Bundle
import android.view.View

open class CommonFragmentDialog :BaseDialogFragment() {
    override fun isFullScreen(): Boolean {
        return false
    }

    override fun onViewBound(rootView: View, bundle: Bundle?) {

    }

    /**
     * BaseDialogFragment.onCreateView throws when this is 0, so a subclass must return a real
     * layout.
     */
    override fun getLayoutId(): Int {
        return 0
    }

    override fun getAnimationResId(): Int {
        return 0
    }

    override fun getWidthPercent(): Float {
        return 1f
    }

    override fun isCancelable(): Boolean {
        return false
    }

}
