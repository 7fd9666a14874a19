/*
 * Hand-built injection for the screens: each inject overload fills one screen's fields. Every
 * screen shares the application's DataManager, but each injection creates its own
 * SchedulerProvider and CompositeDisposable. Presenters and the player view model are built with
 * those same three pieces.
 */
package co.valmera.app.di.component

import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowPresenter
import co.valmera.app.ui.common.chat.chatwindow.ShowAllFiltersActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientPresenter
import co.valmera.app.ui.common.offline.player.ExoPlayerActivity
import co.valmera.app.ui.common.offline.player.ExoPlayerViewModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * Fills the @Inject fields of the screens, written by hand.
 */
class ActivityComponent(private val activity: BaseActivity) {
    /**
     * Read from the application on every access. The application must be a ValmeraApplication, or
     * the cast fails.
     */
    val dataManager get() = (activity.application as ValmeraApplication).dataManager

    /**
     * V is inferred from the presenter field being assigned, so both screens that use the
     * recipient presenter share this builder and each gets a separate instance.
     */
    private fun <V : filters.FiltersView> selectRecipientPresenter() =
        SelectRecipientPresenter<V>(dataManager, SchedulerProvider(), CompositeDisposable())

    fun inject(activity: LiveSessionActivity) {
        activity.dataManager = dataManager
        // A fresh CompositeDisposable per injection, so disposing one screen's subscriptions
        // leaves other screens untouched.
        activity.compositeDisposable = CompositeDisposable()
        activity.schedulerProvider = SchedulerProvider()
    }

    fun inject(activity: ShowAllFiltersActivity) {
        activity.presenter = selectRecipientPresenter()
    }

    fun inject(activity: ChatWindowActivity) {
        activity.presenter = ChatWindowPresenter(dataManager, SchedulerProvider(), CompositeDisposable())
    }

    fun inject(activity: SelectRecipientActivity) {
        activity.presenter = selectRecipientPresenter()
    }

    fun inject(activity: ExoPlayerActivity) {
        activity.dataManager = dataManager
        // The ViewModelProvider is scoped to the activity, so the factory runs only when no
        // ExoPlayerViewModel is stored for it yet; a recreated activity gets the existing one
        // back.
        activity.viewModel = ViewModelProvider(activity, ExoPlayerViewModel.Factory(dataManager, SchedulerProvider()))
            .get(ExoPlayerViewModel::class.java)
    }

    fun inject(activity: OnlineExoPlayerActivity) {
        activity.dataManager = dataManager
    }
}
