package repository

import co.valmera.app.ValmeraApplication
import com.google.gson.JsonObject
import data.DataManager
import io.reactivex.Observable
import requests.EndSessionRequest
import schedulers.SchedulerProvider

/**
 * The live session's requests to the app's server, as the signed-in user: each runs on io() and
 * answers on the main thread; a failure is a RetrofitException.
 */
class SessionRepository(private val dataManager: DataManager, private val schedulers: SchedulerProvider = SchedulerProvider()) {
    private val token get() = dataManager.getAccessToken()
    private val org get() = dataManager.getOrganizationId().takeIf { it != -1 }
    private val user get() = dataManager.getCurrentUserId()

    private fun <T> Observable<T>.onUi(): Observable<T> = subscribeOn(schedulers.io()).observeOn(schedulers.ui())

    fun join(sessionId: Int) = dataManager.joinLiveSessionApi(token, sessionId, org, user).onUi()

    fun joinV3(sessionId: Int, entityType: String?) = dataManager.joinLiveSessionV3Api(token, sessionId, entityType, org, user).onUi()

    fun existingSession(sessionId: Int) = dataManager.getExistingSessionApi(token, sessionId, org, user).onUi()

    fun existingSessionV3(sessionId: Int, entityType: String?, entityId: Int) =
        dataManager.getExistingSessionV3Api(token, sessionId, entityType, entityId, org, user).onUi()

    fun start(sessionId: Int) = dataManager.startLiveSessionApi(token, sessionId, org, user).onUi()

    fun end(request: EndSessionRequest) = dataManager.endLiveSessionApi(token, request, org, user).onUi()

    /** kind "metadata" keeps the room's values, "media" the tutor's microphone and camera. */
    fun updateState(kind: String, sessionId: Int, state: JsonObject) =
        dataManager.updateLiveSessionStateApi(token, kind, sessionId, state, org, user).onUi()

    fun updateStreamUrl(sessionId: Int, url: String) = dataManager.updateStreamUrlApi(token, sessionId, url, org, user).onUi()

    fun course(sessionId: Int) = dataManager.getLiveCourseApi(token, sessionId, org, user).onUi()

    companion object {
        /** The repository of the app's data manager. */
        @JvmStatic
        fun get() = SessionRepository((ValmeraApplication.context as ValmeraApplication).dataManager)
    }
}
