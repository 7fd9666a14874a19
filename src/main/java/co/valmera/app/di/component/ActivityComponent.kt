package co.valmera.app.di.component

import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowPresenter
import co.valmera.app.ui.common.chat.chatwindow.ShowAllFiltersActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientPresenter
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * Fills the @Inject fields of the screens, written by hand.
 */
class ActivityComponent(private val activity: BaseActivity) {
    val dataManager get() = (activity.application as ValmeraApplication).dataManager

    private fun <V : filters.FiltersView> selectRecipientPresenter() =
        SelectRecipientPresenter<V>(dataManager, SchedulerProvider(), CompositeDisposable())

    fun inject(activity: ShowAllFiltersActivity) {
        activity.presenter = selectRecipientPresenter()
    }

    fun inject(activity: ChatWindowActivity) {
        activity.presenter = ChatWindowPresenter(dataManager, SchedulerProvider(), CompositeDisposable())
    }

    fun inject(activity: SelectRecipientActivity) {
        activity.presenter = selectRecipientPresenter()
    }
}
