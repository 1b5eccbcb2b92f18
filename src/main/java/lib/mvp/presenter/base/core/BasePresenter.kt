package lib.mvp.presenter.base.core

open class BasePresenter<V> {
    var view: V? = null
        private set

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        view = null
    }
}
