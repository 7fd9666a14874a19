/*
 * Declares the Retrofit endpoints for chat (recipients, filters, messages, conversations,
 * participants, reports), for live sessions (join, existing, start, end, state, stream, course)
 * and for DRM player data. Each returns an RxJava Observable of the parsed answer. Relative paths
 * resolve against the base URL of the Retrofit instance that implements the interface. A null
 * token or orgId is left out of the request, because Retrofit skips null header and query values.
 * Conversations are identified by string ids and sessions by integer ids.
 */
package co.valmera.app.data.network

import co.valmera.app.data.model.antmedia.getExistingSession.ExistingSessionResponse
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingSessionResponseV3
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.chat.CreateConversationResponse
import co.valmera.app.data.model.chatV2.ChatUsersResponse
import co.valmera.app.data.model.chatV2.ConversationMessagesResponse
import co.valmera.app.data.model.chatV2.ConversationModelV2
import co.valmera.app.data.model.chatV2.MessageResponse
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel
import co.valmera.app.data.model.chatV2.ReportAbusiveChat
import co.valmera.app.data.model.chatV2.ReportConversationModel
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.hms.responseModel.EndSessionResponse
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.responseModel.StartSessionResponse
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.LiveCourseResponse
import com.google.gson.JsonObject
import co.valmera.app.data.model.player.PlayerDataResponse
import io.reactivex.Observable
import requests.EndSessionRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The app's HTTP API. Every call carries the access token, the organisation and the user.
 */
interface ApiService {
    /**
     * Each entry of query is added as a query parameter beside orgId and userId. The answer is
     * paged, with offset, total and hasMore.
     */
    @GET("chat/recipients")
    fun getRecipients(
        @Header("Authorization") token: String?,
        @QueryMap query: Map<String, String>,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<ChatUsersResponse>

    /**
     * Uses the same query-map pattern. Per FiltersData, asking for no type returns every filter
     * section.
     */
    @GET("chat/filters")
    fun getFilters(
        @Header("Authorization") token: String?,
        @QueryMap query: Map<String, String>,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<FiltersData>

    /**
     * lastMessageId names the message to page from; when it is null the parameter is omitted from
     * the URL.
     */
    @GET("chat/messages")
    fun getMessages(
        @Header("Authorization") token: String?,
        @Query("conversationId") conversationId: String?,
        @Query("lastMessageId") lastMessageId: String?,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<ConversationMessagesResponse>

    /**
     * The Kotlin names differ from the wire names: idOfMessageHavingTargetChild is sent as
     * childMessageId and parentIdOfTargetChild as parentId.
     */
    @GET("chat/messages/parent")
    fun getParentMessages(
        @Header("Authorization") token: String?,
        @Query("conversationId") conversationId: String?,
        @Query("childMessageId") idOfMessageHavingTargetChild: String?,
        @Query("parentId") parentIdOfTargetChild: String?,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<ConversationMessagesResponse>

    /**
     * The body is the MessageV2 itself, and MessageResponse returns the message as the server
     * stored it.
     */
    @POST("chat/messages")
    fun sendMessage(
        @Header("Authorization") token: String?,
        @Body message: MessageV2,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<MessageResponse>

    /**
     * Deletes through a POST with a JSON body rather than a DELETE request; the caller builds the
     * body's keys.
     */
    @POST("chat/messages/delete")
    fun deleteMessages(
        @Header("Authorization") token: String?,
        @Body body: JsonObject,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<BaseResponseModel>

    /**
     * The answer's isExisting, a YesNo value, tells whether the conversation already existed.
     */
    @POST("chat/conversations")
    fun startConversation(
        @Header("Authorization") token: String?,
        @Body body: JsonObject,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<CreateConversationResponse>

    /**
     * Note the singular path. conversationResponse and its list may both be null.
     */
    @GET("chat/conversation")
    fun getConversation(
        @Header("Authorization") token: String?,
        @Query("conversationId") conversationId: String?,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<ConversationModelV2>

    /**
     * Looks up a conversation by the other participant's user id rather than a conversation id,
     * and answers in the same shape as startConversation.
     */
    @GET("chat/conversations/check")
    fun checkConversation(
        @Header("Authorization") token: String?,
        @Query("participantId") participantUserId: Int,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<CreateConversationResponse>

    /**
     * Uses the same path as startConversation; only the PUT method tells the two apart.
     */
    @PUT("chat/conversations")
    fun updateConversation(
        @Header("Authorization") token: String?,
        @Body body: JsonObject,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<BaseResponseModel>

    @PUT("chat/conversations/permission")
    fun updatePermission(
        @Header("Authorization") token: String?,
        @Body body: JsonObject,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<BaseResponseModel>

    @POST("chat/conversations/leave")
    fun leaveConversation(
        @Header("Authorization") token: String?,
        @Body body: JsonObject,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<BaseResponseModel>

    /**
     * The list is paged by limit and offset and filtered by search; a null search is left out of
     * the URL.
     */
    @GET("chat/participants")
    fun getParticipants(
        @Header("Authorization") token: String?,
        @Query("conversationId") conversationId: String?,
        @Query("search") search: String?,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<ParticipantsResponseModel>

    /**
     * Fetches the reasons offered for a report; reportMessage sends one of them back in
     * ReportAbusiveChat.
     */
    @GET("chat/report/meta")
    fun getReportMeta(
        @Header("Authorization") token: String?,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<ReportConversationModel>

    @POST("chat/report")
    fun reportMessage(
        @Header("Authorization") token: String?,
        @Body report: ReportAbusiveChat,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<BaseResponseModel>

    /**
     * Returns the room token and options. Per its model, hlsUrl stays empty until the class has
     * started.
     */
    @POST("live/join")
    fun joinLiveSession(
        @Header("Authorization") token: String?,
        @Query("sessionId") sessionId: Int,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<JoinHMSSessionResponseModel>

    /**
     * The v3 join also sends entityType, and its answer nests the room data under hms.
     */
    @POST("live/v3/join")
    fun joinLiveSessionV3(
        @Header("Authorization") token: String?,
        @Query("sessionId") sessionId: Int,
        @Query("entityType") entityType: String?,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<JoinHmsSessionResponseV3>

    @GET("live/existing")
    fun getExistingSession(
        @Header("Authorization") token: String?,
        @Query("sessionId") sessionId: Int,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<ExistingSessionResponse>

    /**
     * Unlike getExistingSession, this also needs the entity's type and id, and its answer gives
     * type as a name rather than an Int.
     */
    @GET("live/v3/existing")
    fun getExistingSessionV3(
        @Header("Authorization") token: String?,
        @Query("sessionId") sessionId: Int,
        @Query("entityType") entityType: String?,
        @Query("entityId") entityId: Int,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<ExistingSessionResponseV3>

    /**
     * The answer's status is "success" when the class started, and classDuration is the time left,
     * in seconds.
     */
    @POST("live/start")
    fun startLiveSession(
        @Header("Authorization") token: String?,
        @Query("sessionId") sessionId: Int,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<StartSessionResponse>

    /**
     * EndSessionResponse may carry a shareabilityDialog object, which its model says is passed on
     * to the app's bus.
     */
    @POST("live/end")
    fun endLiveSession(
        @Header("Authorization") token: String?,
        @Body request: EndSessionRequest,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<EndSessionResponse>

    /** Keeps the session's metadata (kind "metadata") or its tutor's media state (kind "media"). */
    @PUT("live/{kind}")
    fun updateLiveSessionState(
        @Header("Authorization") token: String?,
        @Path("kind") kind: String,
        @Query("sessionId") sessionId: Int,
        @Body state: JsonObject,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<BaseResponseModel>

    /**
     * url is a query parameter, so Retrofit URL-encodes it. The answer carries the URL to play the
     * HLS stream at.
     */
    @POST("live/stream")
    fun updateStreamUrl(
        @Header("Authorization") token: String?,
        @Query("sessionId") sessionId: Int,
        @Query("url") url: String,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<HmsStreamUrlResponse>

    /** The course the live class belongs to, if any. */
    @GET("live/course")
    fun getLiveCourse(
        @Header("Authorization") token: String?,
        @Query("sessionId") sessionId: Int,
        @Query("orgId") org: Int?,
        @Query("userId") userId: Int
    ): Observable<LiveCourseResponse>

    /**
     * Takes no orgId or userId, unlike the other calls. Without data, the answer gives the reason
     * in message.
     */
    @GET("player/data")
    fun getPlayerData(
        @Header("Authorization") token: String?,
        @Query("playUrl") playUrl: String?,
        @Query("licenseUrl") licenseUrl: String?
    ): Observable<PlayerDataResponse>
}
