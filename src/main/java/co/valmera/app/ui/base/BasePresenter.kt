package co.valmera.app.ui.base

import android.os.Bundle
import co.valmera.app.data.network.retrofit.RetrofitException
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

    /**
     * Offers the view a retry of the failed request: retryFailedApi with its bundle and tag.
     */
    fun handleThrowable(e: RetrofitException, failureBundle: Bundle, tag: String) {
        mvpView?.showRetryPrompt(e.message) { retryFailedApi(failureBundle, tag) }
    }

    open fun retryFailedApi(bundle: Bundle, tag: String) {}
}
