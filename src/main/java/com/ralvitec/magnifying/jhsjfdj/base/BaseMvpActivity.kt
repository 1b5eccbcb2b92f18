/*
 * Binds a presenter to the activity: init creates and attaches it before the base init runs, and
 * onDestroy detaches it.
 */
package com.ralvitec.magnifying.jhsjfdj.base

import android.os.Bundle
import lib.mvp.presenter.base.core.BasePresenter

/**
 * MVP模式BaseActivity
 */
abstract class BaseMvpActivity<V,T:BasePresenter<V>> : BaseActivity(){
    var presenter:T? = null
    override fun onDestroy() {
        super.onDestroy()
        presenter?.detachView()
    }
    @Suppress("UNCHECKED_CAST")
    override fun init(savedInstanceState: Bundle?) {
        presenter = createPresenter()
        // Unchecked cast, so the subclass must itself implement V.
        presenter?.attachView(this@BaseMvpActivity as V)
        super.init(savedInstanceState)
    }

    abstract fun createPresenter(): T

}
