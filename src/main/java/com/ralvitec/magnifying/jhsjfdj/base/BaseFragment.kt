/*
 * Base fragment that inflates the subclass layout and defers initView and initData until the first
 * onResume of each view.
 */
package com.ralvitec.magnifying.jhsjfdj.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    private var loaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resetting the flag here makes a recreated view, for example after returning from the
        // back stack, run lazyLoad again.
        loaded = false
    }

    override fun onResume() {
        super.onResume()
        if (!loaded) {
            loaded = true
            lazyLoad()
        }
    }

    open fun lazyLoad() {
        initView()
        initData()
    }

    abstract fun initView()
    abstract fun initData()

    abstract fun getLayoutId(): Int
}
