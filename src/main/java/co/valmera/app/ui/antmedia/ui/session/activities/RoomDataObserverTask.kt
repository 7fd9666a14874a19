/*
 * Observes the view model's room data for the activity's lifecycle and hands each emitted stream
 * URL response to a StreamUrlCallback.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import androidx.lifecycle.Observer
import kotlin.jvm.internal.Ref

class RoomDataObserverTask(
    private val activity: LiveSessionActivity,
    private val urlRef: Ref.ObjectRef<String>,
    private val fallbackUrl: String
) {
    fun run() {
        activity.mLiveSessionViewModel.getRoomData().observe(
            activity,
            (StreamUrlCallback(urlRef, fallbackUrl, activity)::handleStreamUrl).toObserver()
        )
    }
}

/**
 * Wraps a function taking a nullable value in an androidx Observer so that a bound method
 * reference can be passed to observe.
 */
private fun <T> ((T?) -> Unit).toObserver(): Observer<T> =
    Observer<T> { value -> this(value) }
