package session

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Passes the live session's events (and the app's, through ValmeraApplication.getRxBus()) to
 * whoever observes; send, post and event are one call.
 */
class EventBus {
    private val subject = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) = subject.onNext(event)

    fun post(event: Any) = send(event)

    fun event(event: Any) = send(event)

    fun observe(): Observable<Any> = subject
}
