/*
 * Gives the rest of the app stored settings from two private preferences files, and server calls
 * through one Retrofit ApiService with the RxJava2 adapter and Gson conversion. Every *Api method
 * forwards its arguments to an ApiService call. Each one except getPlayerDataApi passes its result
 * through failures(). Several getters are aliases that read the same stored key. Unset ints read
 * as -1, which SelectRecipientPresenter sends as a null organization.
 */
package data

import android.content.Context
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.ReportAbusiveChat
import co.valmera.app.data.model.chatV2.ChatUsersResponse
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.player.PlayerDataResponse
import co.valmera.app.data.network.ApiService
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Observable
import requests.EndSessionRequest
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's data: stored values in preferences, the rest from the app's server, whose base URL is
 * the base_url setting. A request that fails ends in a RetrofitException.
 */
class DataManager(context: Context) {
    /**
     * Opened once at construction; the blocked-package list is kept in its own file under
     * KEY_PACKAGES, apart from the user settings.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val blockedPackagesPreferences = context.getSharedPreferences(BLOCKED_PACKAGES, Context.MODE_PRIVATE)
    /**
     * The RxJava2 adapter gives each endpoint an Observable that sends its request when
     * subscribed, so the callers' subscribeOn(io) decides which thread does the network work.
     */
    private val api: ApiService = Retrofit.Builder()
        .baseUrl(context.getString(R.string.base_url))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    /**
     * Replaces whatever error the request ends in, HTTP or network, with a RetrofitException built
     * from it, so a subscriber testing for IOException sees the wrapper instead.
     */
    private fun <T> Observable<T>.failures(): Observable<T> =
        onErrorResumeNext { e: Throwable -> Observable.error(RetrofitException(e)) }

    /**
     * Null when never stored; callers pass it to requests unchanged.
     */
    fun getAccessToken(): String? = preferences.getString(KEY_ACCESS_TOKEN, null)

    /**
     * -1 when never stored, like the other int getters here.
     */
    fun getOrganizationId(): Int = preferences.getInt(KEY_ORGANIZATION_ID, -1)

    fun getCurrentUserId(): Int = preferences.getInt(KEY_USER_ID, -1)

    fun getCurrentUserName(): String? = preferences.getString(KEY_USER_NAME, null)

    fun getCurrentUserImageUrl(): String? = preferences.getString(KEY_USER_IMAGE_URL, null)

    fun getUserRole(): Int = preferences.getInt(KEY_USER_ROLE, -1)

    /**
     * getUserId, getStudentId, getProfileId and getLoggedInUserId all read KEY_USER_ID; the last
     * gives it as a decimal string, "-1" when unset.
     */
    fun getUserId(): Int = getCurrentUserId()

    /**
     * Reads the same stored role as getUserRole.
     */
    fun getUserType(): Int = getUserRole()

    /** The signed-in student's id, which is their user id. */
    fun getStudentId(): Int = getCurrentUserId()

    fun getProfileId(): Int = getCurrentUserId()

    fun getLoggedInUserId(): String = getCurrentUserId().toString()

    fun getLoggedInUserImage(): String? = getCurrentUserImageUrl()

    /**
     * Same value as getCurrentUserImageUrl and getLoggedInUserImage.
     */
    fun getProfileImageUrl(): String? = getCurrentUserImageUrl()

    fun getOrgLogo(): String? = preferences.getString(KEY_ORG_LOGO, null)

    /**
     * A property, read from preferences again on each access rather than cached.
     */
    val bannerImage: String? get() = preferences.getString(KEY_BANNER_IMAGE, null)

    /**
     * Booleans default to false when unset, except isViewerAllowed below.
     */
    fun isHostOnline(): Boolean = preferences.getBoolean(KEY_HOST_ONLINE, false)

    fun isBatchAdmin(): Boolean = preferences.getBoolean(KEY_BATCH_ADMIN, false)

    /**
     * Defaults to true, so viewing is allowed until false is stored.
     */
    fun isViewerAllowed(): Boolean = preferences.getBoolean(KEY_VIEWER_ALLOWED, true)

    /** The student's last poll answer, kept as JSON. */
    fun getStudentPollResults(): SubmitPollData? =
        getStoredValue(KEY_STUDENT_POLL_RESULTS)?.let { Gson().fromJson(it, SubmitPollData::class.java) }

    /**
     * Null until setLastSelectedQuality has stored a value.
     */
    fun getLastSelectedQuality(): String? = getStoredValue(KEY_LAST_SELECTED_QUALITY)

    fun setLastSelectedQuality(quality: String) = storeValue(KEY_LAST_SELECTED_QUALITY, quality)

    /**
     * apply writes to disk in the background, but getStoredValue sees the new value at once.
     */
    fun storeValue(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun getStoredValue(key: String): String? = preferences.getString(key, null)

    /**
     * org is an Int? so a caller can pass null for an unset organization, as
     * SelectRecipientPresenter does.
     */
    fun getRecipientsApi(token: String?, query: Map<String, String>, org: Int?, userId: Int) =
        api.getRecipients(token, query, org, userId).failures()

    fun getFiltersApi(token: String?, query: Map<String, String>, org: Int?, userId: Int) =
        api.getFilters(token, query, org, userId).failures()

    fun getConversationMessagesApi(token: String?, conversationId: String?, lastMessageId: String?, org: Int?, userId: Int) =
        api.getMessages(token, conversationId, lastMessageId, org, userId).failures()

    fun getParentConversationMessagesApi(
        token: String?, conversationId: String?, idOfMessageHavingTargetChild: String?, parentIdOfTargetChild: String?,
        org: Int?, userId: Int
    ) = api.getParentMessages(token, conversationId, idOfMessageHavingTargetChild, parentIdOfTargetChild, org, userId).failures()

    fun sendMessageApi(token: String?, message: MessageV2, org: Int?, userId: Int) =
        api.sendMessage(token, message, org, userId).failures()

    fun chatStartConversationApi(token: String?, body: JsonObject, org: Int?, userId: Int) =
        api.startConversation(token, body, org, userId).failures()

    fun getConversationApi(token: String?, conversationId: String?, org: Int?, userId: Int) =
        api.getConversation(token, conversationId, org, userId).failures()

    fun checkConversationExistenceApi(token: String?, participantUserId: Int, org: Int?, userId: Int) =
        api.checkConversation(token, participantUserId, org, userId).failures()

    fun chatConversationUpdateApi(token: String?, body: JsonObject, org: Int?, userId: Int) =
        api.updateConversation(token, body, org, userId).failures()

    fun chatPermissionUpdateApi(token: String?, body: JsonObject, org: Int?, userId: Int) =
        api.updatePermission(token, body, org, userId).failures()

    fun chatDeleteConversationApi(token: String?, body: JsonObject, org: Int?, userId: Int) =
        api.deleteMessages(token, body, org, userId).failures()

    fun leaveConversationApi(token: String?, body: JsonObject, org: Int?, userId: Int) =
        api.leaveConversation(token, body, org, userId).failures()

    fun getReportConversationMetaApi(token: String?, org: Int?, userId: Int) =
        api.getReportMeta(token, org, userId).failures()

    fun getParticipantsApi(token: String?, conversationId: String?, search: String?, limit: Int, offset: Int, org: Int?, userId: Int) =
        api.getParticipants(token, conversationId, search, limit, offset, org, userId).failures()

    fun reportMessageApi(token: String?, report: ReportAbusiveChat, org: Int?, userId: Int) =
        api.reportMessage(token, report, org, userId).failures()

    fun joinLiveSessionApi(token: String?, sessionId: Int, org: Int?, userId: Int) =
        api.joinLiveSession(token, sessionId, org, userId).failures()

    /**
     * Same arguments as joinLiveSessionApi plus entityType; getExistingSessionV3Api likewise adds
     * entityType and entityId to the arguments of getExistingSessionApi.
     */
    fun joinLiveSessionV3Api(token: String?, sessionId: Int, entityType: String?, org: Int?, userId: Int) =
        api.joinLiveSessionV3(token, sessionId, entityType, org, userId).failures()

    fun getExistingSessionApi(token: String?, sessionId: Int, org: Int?, userId: Int) =
        api.getExistingSession(token, sessionId, org, userId).failures()

    fun getExistingSessionV3Api(token: String?, sessionId: Int, entityType: String?, entityId: Int, org: Int?, userId: Int) =
        api.getExistingSessionV3(token, sessionId, entityType, entityId, org, userId).failures()

    fun startLiveSessionApi(token: String?, sessionId: Int, org: Int?, userId: Int) =
        api.startLiveSession(token, sessionId, org, userId).failures()

    fun endLiveSessionApi(token: String?, request: EndSessionRequest, org: Int?, userId: Int) =
        api.endLiveSession(token, request, org, userId).failures()

    fun updateLiveSessionStateApi(token: String?, kind: String, sessionId: Int, state: JsonObject, org: Int?, userId: Int) =
        api.updateLiveSessionState(token, kind, sessionId, state, org, userId).failures()

    fun updateStreamUrlApi(token: String?, sessionId: Int, url: String, org: Int?, userId: Int) =
        api.updateStreamUrl(token, sessionId, url, org, userId).failures()

    fun getLiveCourseApi(token: String?, sessionId: Int, org: Int?, userId: Int) =
        api.getLiveCourse(token, sessionId, org, userId).failures()

    /**
     * Its errors are not wrapped by failures(), so a network failure reaches ExoPlayerViewModel's
     * fetchError as the IOException itself, the case ExoPlayerActivity tests for.
     */
    fun getPlayerDataApi(token: String?, playUrl: String?, licenseUrl: String?): Observable<PlayerDataResponse> =
        api.getPlayerData(token, playUrl, licenseUrl)

    /**
     * The stored list of blocked (screen-recording) packages, a JSON array of package names.
     */
    fun getBlockedPackages(): String? = blockedPackagesPreferences.getString(KEY_PACKAGES, null)

    /**
     * These strings name stored entries; renaming one loses any value already saved under the old
     * name.
     */
    companion object {
        const val PREFERENCES = "valmera_preferences"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_ORGANIZATION_ID = "organization_id"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_NAME = "user_name"
        const val KEY_USER_IMAGE_URL = "user_image_url"
        const val KEY_USER_ROLE = "user_role"
        const val KEY_ORG_LOGO = "org_logo"
        const val KEY_BANNER_IMAGE = "banner_image"
        const val KEY_HOST_ONLINE = "host_online"
        const val KEY_BATCH_ADMIN = "batch_admin"
        const val KEY_VIEWER_ALLOWED = "viewer_allowed"
        const val KEY_STUDENT_POLL_RESULTS = "student_poll_results"
        const val KEY_LAST_SELECTED_QUALITY = "last_selected_quality"
        // Names the second preferences file, not a key in the first.
        const val BLOCKED_PACKAGES = "blocked_packages"
        const val KEY_PACKAGES = "packages"
    }
}
