/*
 * Binds a presenter to the fragment: lazyLoad creates and attaches it before the base lazyLoad
 * runs, and onDestroyView detaches it and empties the view cache.
 */
package com.ralvitec.magnifying.jhsjfdj.base

import android.view.View
import lib.mvp.presenter.base.core.BasePresenter

/**
 * MVP模式BaseFragment
 */
abstract class BaseMvpFragment<V,T:BasePresenter<V>> : BaseFragment(){
    var presenter:T? = null
    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.detachView()
        clearViewCache()
    }
    @Suppress("UNCHECKED_CAST")
    override fun lazyLoad() {
        presenter = createPresenter()
        presenter?.attachView(this@BaseMvpFragment as V)
        super.lazyLoad()
    }
    abstract fun createPresenter(): T
    /**
     * Views keyed by Int, cleared each time the fragment's view is destroyed.
     */
    val viewCache = mutableMapOf<Int, View>()
    fun clearViewCache() {
        viewCache.clear()
    }
}
