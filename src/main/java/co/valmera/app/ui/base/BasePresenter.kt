package co.valmera.app.ui.base

import data.DataManager
import io.reactivex.disposables.CompositeDisposable
import mvp.MvpView
import schedulers.SchedulerProvider

/**
 * Holds the attached view and what every request needs: the data manager, the schedulers and the
 * disposable that each subscription is added to.
 */
open class BasePresenter<V : MvpView>(
    val dataManager: DataManager,
    val schedulerProvider: SchedulerProvider,
    val compositeDisposable: CompositeDisposable
) {
    var mvpView: V? = null
        private set

    val isViewAttached: Boolean
        get() = mvpView != null

    fun attachView(view: V) {
        mvpView = view
    }
}
