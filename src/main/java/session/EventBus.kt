package session

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Passes the live session's events (and the app's, through ValmeraApplication.getRxBus()) to
 * whoever observes.
 */
class EventBus {
    private val subject = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) = subject.onNext(event)

    fun observe(): Observable<Any> = subject
}
