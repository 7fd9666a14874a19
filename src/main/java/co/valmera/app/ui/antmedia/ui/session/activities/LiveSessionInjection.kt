package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.di.component.ActivityComponent
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * ActivityComponent's injection of LiveSessionActivity, kept beside the activity so that it builds
 * with this folder.
 */
fun ActivityComponent.inject(activity: LiveSessionActivity) {
    activity.dataManager = dataManager
    activity.compositeDisposable = CompositeDisposable()
    activity.schedulerProvider = SchedulerProvider()
}
