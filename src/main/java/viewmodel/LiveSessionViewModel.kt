/*
 * Requests go through SessionRepository, and the results come back as live data for the screen. A
 * student's startSession stores the ParamList and fetches the existing session. joinHmsSession
 * then keeps the room token and HLS URL, publishes the answer and fetches the course. For a tutor
 * token it posts StartSessionEvent, once. The start answer sets classDuration, and setSessionTimer
 * feeds a timer's ticks into getTimeLeft. The room's values sit in metaData.current and are
 * emitted only where its value is set. Every request subscribes through into, so clearSessionData
 * and onCleared stop them all.
 */
package viewmodel

import analytics.Analytics
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import b10.NetworkMonitor
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.antmedia.VideoQuality
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingSessionResponse
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingSessionResponseV3
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.BlockedData
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.data.model.hms.PinnedChatData
import co.valmera.app.data.model.hms.SessionMetaData
import co.valmera.app.data.model.hms.responseModel.EndSessionResponse
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.LiveCourseDetails
import co.valmera.app.data.model.liveClasses.LiveCourseResponse
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.DataManager
import entities.EntityInfo
import handraise.HandRaiseState
import hms.HmsSdkHolder
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import j8.SessionTimer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import live.hms.stats.model.PlayerStatsModel
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSRole
import live.hms.video.sessionstore.HmsSessionStore
import liveevents.StartSessionEvent
import repository.SessionRepository
import requests.EndSessionRequest
import schedulers.SchedulerProvider
import session.SessionManager
import xd.PreRecordedSessionRequest

/**
 * The live session screen's state and its requests to the app's server: the existing session, the
 * join (v2, or v3 when the new services are on) with the room's token and HLS details, the start
 * with the class timer, the stream URL, the end, and the room's values in the session store, which
 * the server also keeps. Most other members hold what the screen sets and reads back.
 */
class LiveSessionViewModel(private val dataManager: DataManager) : ViewModel() {
    /**
     * Each server call below goes through this repository and is subscribed by into.
     */
    private val repository = SessionRepository(dataManager)
    /**
     * Holds every request subscription and the heartbeat. clearSessionData clears it and leaves it
     * usable. onCleared disposes it, after which RxJava disposes anything added at once.
     */
    private val disposables = CompositeDisposable()
    /**
     * Its event bus carries StartSessionEvent from refreshSession. It also supplies the
     * participant count, the chat flag, and the tutor's mic and camera live data.
     */
    private val sessionManager = SessionManager.newSession()
    private val network = NetworkState()
    /**
     * uiState is built on network's networkStatus, so the screen's network and internet flows,
     * NetworkState and answerAction all share one live value.
     */
    private val uiState = UiState(network.networkStatus)
    private val sessionData = SessionData()
    private val metaData = MetaDataValues()
    private val roomData = RoomData()

    /**
     * Set only after onExisting has stored the details, so an observer can already read
     * getSessionInfo and getClassDuration.
     */
    val existingSession = MutableLiveData<ExistingSessionResponse>()
    val existingSessionV3 = MutableLiveData<ExistingSessionResponseV3>()
    val internetConnection: NetworkState get() = network
    var handRaisePermissionJob: Job? = null
    /**
     * updatePollData keeps this true exactly while a poll is set.
     */
    var isPollActive = false
    var pollOptions = ArrayList<OptionData>()
    val pollResponses = ArrayList<SubmitPollData>()

    /** Whether this user is the room's tutor. */
    val isHost get() = HmsSdkHolder.getHmsSdk()?.localPeer?.hmsRole?.name == TUTOR

    /**
     * A join fills only one of these two, chosen by isHmsV3 when joinHmsSession runs.
     */
    private val joinResponse = MutableLiveData<JoinHMSSessionResponseModel>()
    private val joinResponseV3 = MutableLiveData<JoinHmsSessionResponseV3>()
    private val startSessionResponse = MutableLiveData<String>()
    /**
     * endLiveClass and endLiveSessionV3 fill this one, endSession and both endEntitySession forms
     * fill endSessionResult, and endLiveSession fills sessionEnd. The caller picks which observer
     * reacts.
     */
    private val endLiveClass = MutableLiveData<EndSessionResponse>()
    private val endSessionResult = MutableLiveData<EndSessionResponse>()
    private val sessionEnd = MutableLiveData<EndSessionResponse>()
    /**
     * Carries failures of join (0), start (1) and end (2) requests; the other requests never reach
     * it.
     */
    private val errorResponses = MutableLiveData<ErrorResponse>()
    private val connectionError = MutableLiveData<String?>()
    private val genericError = MutableLiveData<String?>()
    private val loadingState = MutableLiveData<Boolean?>()
    private val timeLeft = MutableLiveData<Long>()
    private val liveClassTimeOver = MutableLiveData<Boolean>()
    /**
     * Starts at HR_NONE, so observers get a state before any hand raise.
     */
    private val handRaiseState = MutableLiveData(HandRaiseState.HR_NONE)
    private val handRaiseMode = MutableLiveData<Boolean>()
    private val onStageLiveData = MutableLiveData<Boolean>()
    private val screenTrackLiveData = MutableLiveData<HMSVideoTrack?>()
    private val tutorVideoTrackLiveData = MutableLiveData<HMSVideoTrack?>()
    private val webRtcFlag = MutableLiveData<Boolean>()
    private val tutorCameraState = MutableLiveData<Boolean>()
    private val roomMetaDataValues = MutableLiveData<HMSMetaDataValues>()
    private val internetFlowNotWorking = MutableLiveData<Boolean>()
    private val showHandRaiseText = MutableLiveData<Boolean>()
    private val activityHandRaiseClicked = MutableLiveData<Boolean>()
    private val optionData = MutableLiveData<OptionData>()
    /** Back online (the screen's internet state): a poll answer given offline goes out. */
    private val answerAction = MediatorLiveData<Int>().apply { addSource(uiState.internetAvailable) { if (it) value = 1 } }
    private val roomStatus = MutableLiveData<String>()
    private val fragmentChangeEvent = MutableLiveData<String>()
    private val hideControlsEvent = MutableLiveData<Boolean>()
    private val gridSize = MutableLiveData<Int>()
    private val courseDetailsEvent = MutableLiveData<LiveCourseDetails?>()
    private val endSessionEvent = MutableLiveData<Boolean>()
    private val liveSessionCourseDetails = MutableLiveData<LiveCourseResponse>()
    private val endCallPrompt = MutableLiveData<Boolean>()
    /** The latest statistics of the player or of the room's tracks, for stats for nerds. */
    val stats = MutableLiveData<Any>()

    /**
     * A text id: id() uses it when paramList has no session id, and only if it reads as a number.
     */
    private var sessionId: String? = null
    private var paramList = ParamList()
    private var sessionInfo = ExistingData()
    private var token: String? = null
    private var meetingUrl = ""
    private var streamUrl: String? = null
    private var hlsConfig: HMSHLSConfig? = null
    private var sessionStore: HmsSessionStore? = null
    private var sessionTimer: SessionTimer? = null
    private var heartbeat: Disposable? = null
    /**
     * Null until the first existing-session answer. onExisting fills it only while it is null, and
     * a start answer with data or updateClassDuration overwrites it.
     */
    private var classDuration: Int? = null
    private var timerVisible = true
    private var course: LiveCourseDetails? = null
    private var videoQualities = ArrayList<VideoQuality>()
    private var regTrack: HMSVideoTrack? = null
    private var screenTrack: HMSVideoTrack? = null
    private var localVideoTrack: HMSVideoTrack? = null
    private var remoteVideoTrack: HMSVideoTrack? = null
    private var tutorAudioTrack: HMSAudioTrack? = null
    /**
     * Starts at 10.0; isAudioEnabled is true for anything above 0.
     */
    private var volume = 10.0
    private var scalingType: String? = null
    private var blockedUserName: String? = null
    private var userName: String? = null
    private var entityTitle: String? = null
    private var sessionTitle: String? = null
    private var newServicesEnabled = false
    private var sessionStarted = false
    /**
     * Set only by refreshSession and never cleared here, so each view model posts
     * StartSessionEvent at most once.
     */
    private var startRequested = false
    private var sessionEnded = false
    private var sessionActive = false
    private var sessionInitialized = false
    private var streamStarted = false
    private var recording = false
    private var rejoining = false
    private var reconnecting = false
    private var rejoinSession = false
    private var tutorConnected = false
    private var handRaised = false
    private var handRaiseEnabled = false
    private var handRaiseAllowed = false
    private var handRaisePending = false
    private var handRaiseAccepted = false
    private var pendingAction = false
    private var onStage = false
    private var studentOnWebRtc = false
    /**
     * Null until setZeroLag is called; isZeroLagLiveAvailable treats null as false.
     */
    private var zeroLag: Boolean? = null
    private var zeroLagLive = false
    private var hybridSession = false
    private var hideStudentCount = false
    private var echoCancellation = false
    private var userBlocked = false
    private var blockStatusChanged = false
    private var surfaceReady = false
    private var rendering = false
    /**
     * -1 means nothing has been checked yet, which is what isMonitoringStarted tests.
     */
    private var lastCheckedTime = -1
    private var pcSession = false

    /** A failed request: 0 joining, 1 starting, 2 ending. */
    data class ErrorResponse(val code: Int, val message: String?)

    /** Whether the network (and the internet over it) is up, as the screen learns it. */
    class NetworkState {
        val networkStatus = MutableLiveData<Boolean>()
        val connectionStatus = MutableLiveData<Boolean>()
        /**
         * Set by setNetworkAvailable. Changing it emits nothing, but isNetworkAvailable falls back
         * to it while networkStatus has no value.
         */
        var isConnected = true
        /** The latest status, or isConnected before the first one. */
        val isNetworkAvailable get() = networkStatus.value ?: isConnected

        /**
         * Asks NetworkMonitor directly, apart from both live values and isConnected.
         */
        fun isNetworkAvailable(context: Context) = NetworkMonitor.isConnected(context)
    }

    /** What the screen's network flows learn: both feed the network's status (NetworkState). */
    class UiState(status: MutableLiveData<Boolean>) {
        /**
         * The screen sets these to mark a flow's change as dealt with; nothing here reads them.
         */
        var networkStateHandled = false
        var internetStateHandled = false
        /**
         * Both are the very object passed in, so a value set on either shows on the other and on
         * networkStatus.
         */
        val networkAvailable = status
        val internetAvailable = status
    }

    /** Session-store values apart from the metadata values: private chat, dual videos, screen share, pin. */
    class SessionData {
        var pc = false
        var dualVideos = false
        var screenShare = false
        var pinnedChat: PinnedChatData? = null
    }

    /**
     * roomPermissions builds this from the metadata's chat flag and passes true for polls.
     */
    class RoomPermissions(private val chat: Boolean, private val polls: Boolean) {
        fun isChatEnabled() = chat
        fun isPollsEnabled() = polls
    }

    /** The room's values (HMSMetaDataValues): emitted when they change, read and set in place. */
    class MetaDataValues : MutableLiveData<HMSMetaDataValues>() {
        /**
         * Replaced whole by updateMetaData and setBlockedList. cam, mic and the other setters
         * change it in place and emit nothing; observers hear only when a method sets value or
         * posts it.
         */
        var current = HMSMetaDataValues()
        var cam: Boolean
            get() = current.cam
            set(value) { current.cam = value }
        var mic: Boolean
            get() = current.mic
            set(value) { current.mic = value }
        /**
         * Read-only here; setHandRaiseEnabled writes current.hr.
         */
        val hr get() = current.hr
    }

    /** The stream URL to play, and the room's details. */
    class RoomData : MutableLiveData<HmsStreamUrlResponse>() {
        /**
         * Nothing in the view model reads or sets this; the screen does.
         */
        var roomDetails: RoomDetails? = null
    }

    class RoomDetails(val message: Message?) {
        class Message(var roomId: String?)
    }

    /** Logs the screen's taps by category or trigger, with the session's tracking data. */
    class Tracker {
        /**
         * The event name is live_class_ plus the category's toString, lowercased: a category EXIT
         * gives live_class_exit.
         */
        fun track(category: Any, data: Map<String, Any?>) = Analytics.sendEvent("live_class_$category".lowercase(), data, ValmeraApplication.context)
        /**
         * Likewise prefixed with live_class_trigger_: a trigger of END gives
         * live_class_trigger_end.
         */
        fun trigger(trigger: Any, data: Map<String, Any?>) = Analytics.sendEvent("live_class_trigger_$trigger".lowercase(), data, ValmeraApplication.context)
    }

    /** The view mode (full screen, fit ...) that the screen set. */
    class ViewMode {
        /**
         * Both stay null until setMode; getViewModeExtra reads extra.
         */
        var mode: Any? = null
        var extra: Any? = null
        fun setMode(mode: Any, extra: Any?) {
            this.mode = mode
            this.extra = extra
        }
    }

    private val viewMode = ViewMode()

    /** Subscribes; a failure goes to getErrorResponses with errorCode, unless that is negative. */
    private fun <T> Observable<T>.into(errorCode: Int, onNext: (T) -> Unit) {
        // Codes in use: 0 join, 1 start, 2 end, and -1 for the heartbeat, course, stream URL and
        // state saves. Each subscription joins disposables, so clearSessionData and onCleared stop
        // it.
        disposables.add(subscribe(onNext) { if (errorCode >= 0) errorResponses.value = ErrorResponse(errorCode, it.message) })
    }

    /**
     * Prefers paramList's id, then the stored sessionId as a number, else -1. With no paramList
     * id, a sessionId of "42" gives 42 and "abc" gives -1.
     */
    private fun id() = paramList.sessionId ?: sessionId?.toIntOrNull() ?: -1

    // ---- joining and starting ----

    fun prepareSession() {
        // Clears just these two flags; startRequested, the timer and the tokens stay as they were.
        sessionEnded = false
        sessionStarted = false
    }

    /**
     * Does nothing until startSession, joinHmsSession, setSessionId or a fetch has given id()
     * something.
     */
    fun loadInitialData() = fetchSessionDetails()

    /** The session as the server has it: its details, then existingSession. */
    fun fetchExistingSession(sessionId: Int, sessionType: Int?) {
        // Stored before the request, so id() and the heartbeat can use it when paramList has none.
        this.sessionId = sessionId.toString()
        repository.existingSession(sessionId).into(0) {
            // Runs before existingSession is set, so that observer already sees the new
            // sessionInfo.
            onExisting(it.existingData)
            existingSession.value = it
        }
    }

    fun fetchExistingSessionV3(entityType: String?, sessionId: Int, entityId: Int) {
        this.sessionId = sessionId.toString()
        // Only publishes the v3 answer; onExisting does not run, so sessionInfo and classDuration
        // stay as they were.
        repository.existingSessionV3(sessionId, entityType, entityId).into(0) { existingSessionV3.value = it }
    }

    /** A student's way in: the existing session, which then leads to the join. */
    fun startSession(
        sessionId: Int, isAnswerSubmitAllowed: Boolean, userToken: String?, entityId: Int, linkId: String?,
        sessionName: String, sessionType: Int?, paramList: ParamList
    ) {
        // Kept first, since id() and the end requests read paramList.
        this.paramList = paramList
        fetchExistingSession(sessionId, sessionType)
    }

    fun fetchSessionDetails() {
        // Returns without a request when neither paramList nor sessionId gives an id.
        val id = id().takeIf { it != -1 } ?: return
        // Failures are silent (-1), as this also runs on every heartbeat tick.
        repository.existingSession(id).into(-1) { onExisting(it.existingData) }
    }

    private fun onExisting(data: ExistingData) {
        sessionInfo = data
        // Only the first answer sets the duration, so later heartbeats don't undo a start answer
        // or updateClassDuration.
        if (classDuration == null) classDuration = data.expectedDuration.toInt()
    }

    fun initSession() { sessionInitialized = true }
    fun onSessionDataLoaded() = initSession()
    fun isSessionInitialized() = sessionInitialized

    /** Asks the server for the room: joinHmsSession's live data (v2) or the v3 one. */
    fun joinHmsSession(paramList: ParamList) {
        // Replaces the ParamList that startSession stored; id() and the end requests use this one
        // from now on.
        this.paramList = paramList
        // Takes whatever setNewServicesEnabled last set, so that flag must be set before joining.
        if (isHmsV3()) {
            repository.joinV3(id(), paramList.entityType).into(0) { joined(it.data.hms.token, it.data.hms.hlsUrl) { joinResponseV3.value = it } }
        } else {
            repository.join(id()).into(0) { joined(it.data.token, it.data.hlsUrl) { joinResponse.value = it } }
        }
    }

    /** The room's token and HLS URL are kept before the answer is published; then the course, and the start for a tutor. */
    private fun joined(token: String, hlsUrl: String?, publish: () -> Unit) {
        // Stored before publish, so an observer of the join answer can already read getHmsToken
        // and getStreamUrl.
        this.token = token
        // A missing or empty HLS URL keeps the earlier stream URL, for example one set by
        // updateStreamUrl.
        streamUrl = hlsUrl?.takeIf(String::isNotEmpty) ?: streamUrl
        publish()
        fetchCourse()
        // Only a token whose role claim is "tutor" goes on to start the class; a student's join
        // ends with the course request.
        if (hostsRoom(token)) refreshSession()
    }

    /** Once joined: the class's course, if it has one (getLiveSessionCourseDetails). */
    private fun fetchCourse() = repository.course(id()).into(-1) { liveSessionCourseDetails.value = it }

    /** Whether the room token gives this user the tutor's role. */
    private fun hostsRoom(token: String) = runCatching {
        // Reads the token's second dot-separated part as Base64url JSON. Too few parts, bad
        // encoding or a missing role all fail inside runCatching and give false.
        val payload = String(java.util.Base64.getUrlDecoder().decode(token.split(".")[1]))
        Gson().fromJson(payload, JsonObject::class.java).get("role").asString == TUTOR
    }.getOrDefault(false)

    /** The tutor is in: the class is to start (StartSessionEvent), unless it has. */
    fun refreshSession() {
        // Once the class has started or a start was posted, later joins or calls post nothing.
        if (sessionStarted || startRequested) return
        // Set before posting, so a subscriber that calls back in here doesn't post a second event.
        startRequested = true
        sessionManager.getEventBus().post(StartSessionEvent())
    }

    /**
     * getJoinHmsSessionLiveData and getJoinSessionResponse return the same live data.
     */
    fun getJoinHmsSessionLiveData(): LiveData<JoinHMSSessionResponseModel> = joinResponse
    fun getJoinSessionResponse(): LiveData<JoinHMSSessionResponseModel> = joinResponse
    fun getJoinHmsSessionV3LiveData(): LiveData<JoinHmsSessionResponseV3> = joinResponseV3

    /** Starts the class at the server: classDuration is then what is left of it; "success" follows. */
    fun startSession(sessionId: Int, sessionToken: String?, agoraType: Int?) {
        // Failures go to getErrorResponses with code 1.
        repository.start(sessionId).into(1) {
            // A reply without data keeps the earlier duration and timer setting but still
            // publishes its status.
            it.data?.let { data ->
                classDuration = data.classDuration
                timerVisible = data.showTimer
            }
            startSessionResponse.value = it.status
        }
    }

    /**
     * Uses the stored room token and takes the id from the request.
     */
    fun startPreRecordedSession(request: PreRecordedSessionRequest) = startSession(request.sessionId, token, null)
    fun getStartSessionResponse(): LiveData<String> = startSessionResponse
    fun getClassDuration() = classDuration
    fun getDefaultClassDuration() = DEFAULT_CLASS_DURATION
    fun updateClassDuration(seconds: Int) { classDuration = seconds }
    /**
     * True until a start answer says otherwise.
     */
    fun isTimerVisible() = timerVisible

    /** Runs the class timer: getTimeLeft every second, getLiveClassTimeOver at the end. */
    fun setSessionTimer(timer: SessionTimer) {
        // Any running timer is stopped first, so two timers never feed timeLeft at once.
        sessionTimer?.stop()
        sessionTimer = timer
        timer.start({ timeLeft.value = it }, { liveClassTimeOver.value = true })
    }

    fun getSessionTimer() = sessionTimer
    fun getTimeLeft(): LiveData<Long> = timeLeft
    fun getLiveClassTimeOver(): LiveData<Boolean> = liveClassTimeOver

    /** The HLS stream the room reported: the server keeps it for the session and says where to play it. */
    fun updateStreamUrl(sessionId: String, url: String) {
        // A session id that isn't a number falls back to id(), so "abc" uses paramList's id or the
        // stored one.
        repository.updateStreamUrl(sessionId.toIntOrNull() ?: id(), url).into(-1) {
            // Plays the URL the server returns when it gives one; otherwise plays the URL the room
            // reported.
            streamUrl = it.data ?: url
            roomData.value = it
        }
    }

    fun getRoomData() = roomData
    /**
     * Gives an empty string when no URL is known.
     */
    fun getStreamUrl() = streamUrl.orEmpty()
    /**
     * True once a join or updateStreamUrl has produced a non-empty URL.
     */
    fun canRetryStream() = !streamUrl.isNullOrEmpty()
    /**
     * Being on stage, set through setOnStage or setInHandRaise, turns this false even when a URL
     * is known.
     */
    fun isHlsPlayerActive() = canRetryStream() && !onStage
    fun setToken(token: String) { this.token = token }
    fun setHmsToken(token: String) = setToken(token)
    fun getHmsToken() = token.orEmpty()
    fun setMeetingUrl(url: String) { meetingUrl = url }
    fun getMeetingUrl() = meetingUrl
    fun setHlsConfig(config: HMSHLSConfig) { hlsConfig = config }
    fun getHlsConfig() = hlsConfig

    /** Whether the session records its stream, as the join said. */
    fun isRecordingEnabled() = joinResponse.value?.data?.hasRecording?.let { it.hls || it.video } == true
    /**
     * Reads only the v2 join answer: recording is on when it says hls or video. Without that
     * answer it stays false.
     */
    fun startRecording() { recording = isRecordingEnabled() }
    fun isRecording() = recording
    fun isRecordingIndicatorVisible() = recording
    fun getRecordingStatus() = if (recording) "recording" else "not recording"

    /** While the class is on, the session's details are fetched again every half minute. */
    fun startHeartbeat() {
        // Any running heartbeat is disposed first, so calling this again restarts the count rather
        // than adding a second one.
        heartbeat?.dispose()
        // interval waits one full period before its first tick, so the first refetch comes 30 s
        // in. Ticks run on the UI scheduler.
        heartbeat = Observable.interval(HEARTBEAT_SECONDS, TimeUnit.SECONDS, SchedulerProvider().ui()).subscribe { fetchSessionDetails() }
            .also(disposables::add)
    }

    // ---- ending ----

    private fun end(request: EndSessionRequest, result: MutableLiveData<EndSessionResponse>) {
        // The timer stops before the request is sent, whether or not the end succeeds.
        sessionTimer?.stop()
        // Failures go to getErrorResponses with code 2.
        repository.end(request).into(2) {
            // Only the tutor's side marks the session ended here; a student's end leaves
            // sessionEnded alone.
            if (isHost) sessionEnded = true
            result.value = it
        }
    }

    /**
     * Sends paramList's entity name with the given id.
     */
    fun endLiveClass(sessionId: Int, reason: String?, agoraType: Int?) = end(EndSessionRequest(paramList.entityName, sessionId), endLiveClass)
    fun endLiveSessionV3(request: EndSessionRequest) = end(request, endLiveClass)
    fun getEndLiveClassLiveData(): LiveData<EndSessionResponse> = endLiveClass
    fun endSession(sessionId: Int, reason: String?, state: Int?) = end(EndSessionRequest(paramList.entityName, sessionId), endSessionResult)
    fun endEntitySession(request: EndSessionRequest) = end(request, endSessionResult)
    /**
     * Takes the entity's name but the id from id().
     */
    fun endEntitySession(entity: EntityInfo) = endEntitySession(EndSessionRequest(entity.entityName, id()))
    fun getEndSessionResult(): LiveData<EndSessionResponse> = endSessionResult
    fun endLiveSession(entityId: Int, reason: String?, parentEntityId: Int?) = end(EndSessionRequest(paramList.entityName, id()), sessionEnd)
    fun getSessionEndLiveData(): LiveData<EndSessionResponse> = sessionEnd
    /**
     * True when the ParamList carries an entity name.
     */
    fun isEntitySession() = paramList.entityName != null

    /**
     * Stops the timer and every request and heartbeat, and drops the store and tracks. Flags,
     * tokens and live data values stay.
     */
    fun clearSessionData() {
        sessionTimer?.stop()
        sessionStore = null
        regTrack = null
        screenTrack = null
        tutorAudioTrack = null
        // clear, not dispose, so requests made later still run.
        disposables.clear()
    }

    /**
     * dispose leaves disposables unusable, which is fine because the view model is finished.
     */
    override fun onCleared() {
        sessionTimer?.stop()
        disposables.dispose()
    }

    // ---- the room's values (session store), kept by the server too ----

    fun setSessionStore(store: HmsSessionStore) { sessionStore = store }
    fun getSessionStore() = sessionStore
    fun isSessionStoreDisabled() = false

    /** A new class (the tutor's): the room's values start from this screen's. */
    fun resetSessionStoreValues() {
        // Writes nothing unless a store is set and this user is the tutor.
        val store = sessionStore?.takeIf { isHost } ?: return
        // Mic, cam, chat and dual videos take this screen's values, and hr takes the hand-raise
        // flag. Blocked, pc, screen share and pin start empty, off or null. Each key is written on
        // its own.
        listOf("mic" to metaData.mic, "cam" to metaData.cam, "hr" to handRaiseEnabled, "chat" to metaData.current.chat,
            "blocked" to emptyList<BlockedData>(), "pc" to false, "dualVideos" to sessionData.dualVideos, "screenshare" to false, "pin" to null)
            .forEach { (key, value) -> store.set(key, value) }
    }

    /** Emits the room's values as they stand. */
    fun fetchSessionStoreValues() { metaData.value = metaData.current }
    /**
     * Same emit as fetchSessionStoreValues.
     */
    fun refreshSessionState() = fetchSessionStoreValues()
    fun getMetaDataValues() = metaData
    fun getRoomMetaDataValues(): LiveData<HMSMetaDataValues> = roomMetaDataValues
    /**
     * Replaces the values without emitting; call fetchSessionStoreValues to tell observers.
     */
    fun updateMetaData(values: HMSMetaDataValues) { metaData.current = values }

    /** The server keeps the session's values. */
    fun saveMetaData(values: HMSMetaDataValues) = saveState("metadata", Gson().toJsonTree(values).asJsonObject)

    /**
     * Sends nothing without an id; failures are silent and the answer is not used.
     */
    private fun saveState(kind: String, state: JsonObject) {
        val id = id().takeIf { it != -1 } ?: return
        repository.updateState(kind, id, state).into(-1) {}
    }

    /**
     * Each sends only its own key under "media"; syncDeviceState sends both.
     */
    fun updateCamState(cam: Boolean) = saveState("media", JsonObject().apply { addProperty("cam", cam) })
    fun updateMicState(mic: Boolean) = saveState("media", JsonObject().apply { addProperty("mic", mic) })

    /** The tutor's microphone and camera, sent to the server. */
    fun syncDeviceState() = saveState("media", JsonObject().apply {
        addProperty("mic", metaData.mic)
        addProperty("cam", metaData.cam)
    })

    /**
     * Changes current in place, emits it, then tells tutorCameraState, in that order.
     */
    fun updateCamPermission(cam: Boolean) {
        metaData.cam = cam
        metaData.value = metaData.current
        tutorCameraState.value = cam
    }

    /**
     * Unlike the camera, there is no separate mic live data; only metaData emits.
     */
    fun updateMicPermission(mic: Boolean) {
        metaData.mic = mic
        metaData.value = metaData.current
    }

    fun getTutorCameraState(): LiveData<Boolean> = tutorCameraState

    /**
     * Keeps the flag here and in the metadata's hr without emitting.
     */
    fun setHandRaiseEnabled(enabled: Boolean) {
        handRaiseEnabled = enabled
        metaData.current.hr = enabled
    }

    fun setHandRaiseButtonEnabled(enabled: Boolean) = setHandRaiseEnabled(enabled)
    fun isHandRaiseEnabled() = handRaiseEnabled

    /**
     * Also sets SessionManager's chat flag. postValue lets this run off the main thread.
     */
    fun setChatEnabled(enabled: Boolean) {
        metaData.current.chat = enabled
        sessionManager.chatEnabled().set(enabled)
        metaData.postValue(metaData.current)
    }

    fun setBlockedList(list: ArrayList<BlockedData>) {
        val me = dataManager.getUserId().toString()
        // The user counts as blocked when any entry's userId equals their own id as text; an empty
        // list means not blocked.
        val blocked = list.any { it.userId == me }
        // Compared before userBlocked is overwritten. Blocked on two calls in a row gives true,
        // then false.
        blockStatusChanged = blocked != userBlocked
        userBlocked = blocked
        // Keeps the last entry's name, or null for an empty list.
        blockedUserName = list.lastOrNull()?.name
        // Entries without a userId are left out of the metadata's blocked list.
        metaData.current = metaData.current.copy(blocked = list.mapNotNull { it.userId })
        metaData.postValue(metaData.current)
    }

    fun isUserBlocked() = userBlocked
    fun isBlockStatusChanged() = blockStatusChanged
    /**
     * Lets the screen clear the change flag once it has handled the change.
     */
    fun setBlockStatusChanged(changed: Boolean) { blockStatusChanged = changed }
    fun getBlockedUserName() = blockedUserName

    /** 0 when a chat is pinned, 1 when the user is blocked, -1 otherwise. */
    fun getMetaDataAction() = when {
        // A pinned chat with a non-empty message wins over a block: pinned and blocked together
        // give 0.
        sessionData.pinnedChat?.message.isNullOrEmpty().not() -> 0
        userBlocked -> 1
        else -> -1
    }

    fun setPinnedChat(pinned: PinnedChatData) {
        sessionData.pinnedChat = pinned
        // Re-emits the unchanged values so observers read the new pin from sessionData.
        metaData.postValue(metaData.current)
    }
    /**
     * These setters change sessionData without emitting anything.
     */
    fun setPermittedToChat(permitted: Boolean) { sessionData.pc = permitted }
    fun getSessionData() = sessionData
    fun setDualVideos(enabled: Boolean) { sessionData.dualVideos = enabled }
    fun setScreenShareEnabled(enabled: Boolean) { sessionData.screenShare = enabled }
    fun isScreenSharing() = sessionData.screenShare
    fun isStageEnabled() = sessionData.dualVideos
    /**
     * Polls are always reported as enabled; chat follows the metadata.
     */
    fun roomPermissions() = RoomPermissions(metaData.current.chat, true)

    // ---- the tutor's microphone and camera ----

    fun getMediaState() = metaData.current
    /**
     * Every one of these getters returns the same current object, so a change made through any of
     * them shows in all and in metaData.
     */
    fun getMediaSettings() = metaData.current
    fun getDeviceSettings() = metaData.current
    fun getDeviceState() = metaData.current
    fun getTutorState() = metaData.current
    fun getTutorMediaState() = metaData.current
    fun getTutorMediaStatus() = metaData.current
    /**
     * Changes the values in place without emitting or sending anything to the server.
     */
    fun setMicEnabled(enabled: Boolean) { metaData.mic = enabled }
    fun setCamEnabled(enabled: Boolean) { metaData.cam = enabled }

    /** Mutes or unmutes the tutor in the room (getTutorMicEnabled follows). */
    fun setMuted(muted: Boolean) = sessionManager.setAudioMuted(muted)
    /**
     * Asks the SDK holder rather than metaData, so it can differ from isTutorMuted.
     */
    fun isMuted() = HmsSdkHolder.isMuted()

    /** Turns the tutor's camera on or off in the room (getTutorCameraEnabled follows). */
    fun setVideoEnabled(enabled: Boolean) = sessionManager.setCameraEnabled(enabled)
    fun getTutorMicEnabled(): LiveData<Boolean> = sessionManager.tutorMicEnabled
    fun getTutorCameraEnabled(): LiveData<Boolean> = sessionManager.tutorCameraEnabled
    /**
     * Both come from metaData, not from the room's tracks.
     */
    fun isTutorMuted() = !metaData.mic
    fun isTutorVideoOn() = metaData.cam
    /**
     * A missing SDK, peer or audio track gives false for both.
     */
    fun isMicAvailable() = HmsSdkHolder.getHmsSdk()?.localPeer?.audioTrack != null
    fun isMicrophoneOn() = HmsSdkHolder.getHmsSdk()?.localPeer?.audioTrack?.isMute == false
    fun isVideoControlEnabled() = isHost

    /** 1 when the local camera faces front, 0 otherwise. */
    fun getCameraFacing() =
        if (HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.settings?.cameraFacing == HMSVideoTrackSettings.CameraFacing.FRONT) 1 else 0

    /** 1 for the tutor, 0 for a student. */
    fun getState() = if (isHost) 1 else 0
    fun setStudentMicEnabled(enabled: Boolean) = HmsSdkHolder.setMicEnabled(enabled)
    /**
     * Student audio follows only whether the hand raise was accepted.
     */
    fun isStudentAudioAllowed() = handRaiseAccepted

    // ---- the room ----

    fun getHmsSdk() = HmsSdkHolder.getHmsSdk()
    fun getRoomId() = HmsSdkHolder.getHmsSdk()?.room?.roomId
    fun isHmsConnected() = HmsSdkHolder.getHmsSdk()?.room != null
    fun isSessionJoined() = isHmsConnected()
    fun hasJoinedRoom() = rejoining
    /**
     * True from setTutorConnected, or when any peer in the room has the tutor role. Without the
     * SDK only the flag counts.
     */
    fun isTutorJoined() = tutorConnected || HmsSdkHolder.getHmsSdk()?.peers?.any { it.hmsRole.name == TUTOR } == true
    fun setTutorConnected(connected: Boolean) { tutorConnected = connected }
    /**
     * Each call builds a new role object from the role's name.
     */
    fun getStudentRole(): HMSRole? = HMSRole("student")
    fun getOnStageRole(): HMSRole? = HMSRole("studenthandraise")
    fun isCurrentUser(userId: String) = userId == dataManager.getUserId().toString()
    /**
     * Only the current user can pass: another user's id gives false even while on stage.
     */
    fun isUserOnStage(userId: String) = onStage && isCurrentUser(userId)
    fun getParticipantCount(): LiveData<Int> = sessionManager.participantCount
    /**
     * 12 joined of 30 gives "12/30".
     */
    fun getParticipantCountText(joined: Int, total: Int) = "$joined/$total"
    /**
     * Both read hideStudentCount: one as shown, the other as hidden.
     */
    fun isParticipantCountEnabled() = !hideStudentCount
    fun shouldHideCount() = hideStudentCount
    fun setHideStudentCount(hide: Boolean) { hideStudentCount = hide }
    fun updateParticipant(participant: RoomParticipants) = sessionManager.notifyParticipantsChanged()
    fun getUserRole() = dataManager.getUserRole()

    // ---- tracks ----

    fun getScreenTrackLiveData() = screenTrackLiveData
    fun getTutorVideoTrackLiveData() = tutorVideoTrackLiveData
    /**
     * Returns the same live data as getTutorVideoTrackLiveData.
     */
    fun getRegTrackLiveData() = tutorVideoTrackLiveData
    fun getWebRtcFlagLiveData(): LiveData<Boolean> = webRtcFlag
    /**
     * The screen both sends and observes this flag.
     */
    fun sendInitWebRtcEvents(init: Boolean) { webRtcFlag.value = init }
    fun getRegTrack() = regTrack
    fun setRegTrack(track: HMSVideoTrack?) { regTrack = track }
    fun getScreenTrack() = screenTrack
    fun setScreenTrack(track: HMSVideoTrack?) { screenTrack = track }
    fun localVideoTrack() = localVideoTrack
    fun setLocalVideoTrack(track: HMSVideoTrack?) { localVideoTrack = track }
    fun remoteVideoTrack() = remoteVideoTrack
    fun setRemoteVideoTrack(track: HMSVideoTrack?) { remoteVideoTrack = track }
    /**
     * These hold tracks for the screen only; clearSessionData drops regTrack, screenTrack and the
     * tutor's audio track.
     */
    fun setTutorAudioTrack(track: HMSAudioTrack) { tutorAudioTrack = track }
    fun getAudioTrack() = tutorAudioTrack
    fun getVolume() = volume
    fun setVolume(volume: Double) { this.volume = volume }
    fun isAudioEnabled() = volume > 0
    fun setRendering(rendering: Boolean) { this.rendering = rendering }
    fun isRenderReady() = rendering
    fun isSurfaceReady() = surfaceReady
    fun setSurfaceInitialized(ready: Boolean) { surfaceReady = ready }
    fun setTutorViewInitialized(ready: Boolean) = setSurfaceInitialized(ready)
    fun getScalingType() = scalingType
    fun setScalingType(type: String) { scalingType = type }

    // ---- hand raise ----

    fun getHandRaiseState(): LiveData<HandRaiseState> = handRaiseState
    /**
     * Changes only the local state; updateHandRaiseStatus also tells the room.
     */
    fun setHandRaiseState(state: HandRaiseState) { handRaiseState.value = state }

    /** Tells the room (the peer's metadata, which the tutor reads) where this student's hand stands. */
    fun updateHandRaiseStatus(state: HandRaiseState) {
        // The local state changes first, then the room gets the state's name inside
        // HmsStudentMetaData. Without the SDK only the local state changes.
        handRaiseState.value = state
        HmsSdkHolder.getHmsSdk()?.changeMetadata(Gson().toJson(HmsStudentMetaData(state.name)), object : HMSActionResultListener {
            override fun onSuccess() {}
            override fun onError(error: HMSException) {}
        })
    }

    fun updateHandRaiseState(state: HandRaiseState) = updateHandRaiseStatus(state)
    /**
     * true sends HR_REQ, false sends HR_NONE.
     */
    fun updateHandRaiseState(raised: Boolean) = updateHandRaiseStatus(if (raised) HandRaiseState.HR_REQ else HandRaiseState.HR_NONE)
    fun sendHandRaiseState(state: HandRaiseState) = updateHandRaiseStatus(state)

    /** Withdraws the raised hand: an accepted one (on stage) as HR_REQ_ACC_WITHDRAW. */
    fun cancelHandRaise() {
        handRaisePending = false
        // Any state but HR_ACC, including HR_NONE, sends HR_REQ_WITHDRAW.
        val accepted = handRaiseState.value == HandRaiseState.HR_ACC
        updateHandRaiseStatus(if (accepted) HandRaiseState.HR_REQ_ACC_WITHDRAW else HandRaiseState.HR_REQ_WITHDRAW)
    }

    fun isHandRaised() = handRaised
    fun setHandRaised(raised: Boolean) { handRaised = raised }
    fun changeHRState(raised: Boolean) = setHandRaised(raised)
    fun isHandRaiseAllowed() = handRaiseAllowed
    fun setAllowHandraise(allowed: Boolean) { handRaiseAllowed = allowed }
    fun isHandRaisePending() = handRaisePending
    fun setHandRaisePending(pending: Boolean) { handRaisePending = pending }
    fun setHandRaiseRequested(requested: Boolean) = setHandRaisePending(requested)
    fun isHandRaiseAccepted() = handRaiseAccepted
    fun setHandRaiseAccepted(accepted: Boolean) { handRaiseAccepted = accepted }
    fun setHandraiseVisible(visible: Boolean) { showHandRaiseText.value = visible }
    fun setHandraiseButtonVisible(visible: Boolean) = setHandraiseVisible(visible)
    fun getShowHandRaiseText(): LiveData<Boolean> = showHandRaiseText
    fun getActivityHandRaiseClicked(): LiveData<Boolean> = activityHandRaiseClicked
    fun getHandRaiseModeLiveData() = handRaiseMode
    /**
     * The same onStage flag that setOnStage sets.
     */
    fun setInHandRaise(inHandRaise: Boolean) { onStage = inHandRaise }
    fun setPendingAction(pending: Boolean) { pendingAction = pending }

    /** The state of a hand raise waiting to be sent, if one is. */
    fun handRaiseStatus() = if (pendingAction) handRaiseState.value?.name else null
    fun isHandRaiseSoundEnabled() = true
    fun shouldCheckForTutorHandraise() = false
    fun getOnStageLiveData() = onStageLiveData
    fun isOnStage() = onStage
    fun setOnStage(onStage: Boolean) { this.onStage = onStage }
    fun setStudentOnWebRtc(onWebRtc: Boolean) { studentOnWebRtc = onWebRtc }
    /**
     * isWebRtcSession, isWebRtcStudentDisconnected and isRtcConnected all read studentOnWebRtc;
     * isRtcStreaming and isWebRtcPlayback read onStage.
     */
    fun isWebRtcSession() = studentOnWebRtc
    fun isWebRtcStudentDisconnected() = studentOnWebRtc
    fun isRtcConnected() = studentOnWebRtc
    fun isRtcStreaming() = onStage
    fun isWebRtcPlayback() = onStage
    /**
     * The tutor never plays through it, and a student plays through it only while off stage.
     */
    fun isUsingExoPlayer() = !onStage && !isHost

    // ---- session flags the screen sets and reads ----

    fun setSessionId(id: String) { sessionId = id }
    /**
     * getSessionId and getLiveSessionId return the same stored text.
     */
    fun getSessionId() = sessionId
    fun getLiveSessionId() = sessionId
    fun getSessionInfo() = sessionInfo
    fun getSessionDetails(): ExistingData? = sessionInfo
    fun setNewServicesEnabled(enabled: Boolean) { newServicesEnabled = enabled }
    /**
     * Decides which join and existing-session calls are used.
     */
    fun isHmsV3() = newServicesEnabled

    fun setPcSession(pc: Boolean) { pcSession = pc }
    fun setPeerPcSession(pc: Boolean) = setPcSession(pc)
    fun getSessionConfig() = pcSession
    fun applySessionConfig(pcSession: Boolean) = setPcSession(pcSession)
    fun setUserName(name: String) { userName = name }
    fun setEntityTitle(title: String) { entityTitle = title }
    fun setSessionTitle(title: String?) { sessionTitle = title }
    /**
     * isSessionStarted, hasSessionStarted, isClassStarted and isSessionLive all read this one
     * flag; prepareSession clears it.
     */
    fun setSessionStarted(started: Boolean) { sessionStarted = started }
    fun isSessionStarted() = sessionStarted
    fun hasSessionStarted() = sessionStarted
    fun isClassStarted() = sessionStarted
    fun isSessionLive() = sessionStarted
    fun setSessionEnded(ended: Boolean) { sessionEnded = ended }
    fun isSessionEnded() = sessionEnded
    fun setSessionActive(active: Boolean) { sessionActive = active }
    fun isSessionActive() = sessionActive
    fun setStreamStarted(started: Boolean) { streamStarted = started }
    fun isStreamActive() = streamStarted
    fun setRejoining(rejoining: Boolean) { this.rejoining = rejoining }
    fun isRejoining() = rejoining
    /**
     * Resuming only marks the screen as rejoining.
     */
    fun handleResumeSession() = setRejoining(true)
    fun setReconnecting(reconnecting: Boolean) { this.reconnecting = reconnecting }
    fun isReconnecting() = reconnecting
    fun setRejoinSession(rejoin: Boolean) { rejoinSession = rejoin }
    fun isRejoinSession() = rejoinSession
    fun isRejoinEnabled() = rejoinSession
    /**
     * Joining just drives the loading indicator.
     */
    fun setJoining(joining: Boolean) = setLoading(joining)
    fun setZeroLag(zeroLag: Boolean) { this.zeroLag = zeroLag }
    fun isZeroLag() = zeroLag
    fun setZeroLagLiveEnabled(enabled: Boolean) { zeroLagLive = enabled }
    fun isZeroLagLive() = zeroLagLive
    /**
     * Null and false both give false.
     */
    fun isZeroLagLiveAvailable() = zeroLag == true
    fun setHybridSession(hybrid: Boolean) { hybridSession = hybrid }
    fun isHybrid() = hybridSession
    fun setEchoCancellation(enabled: Boolean) { echoCancellation = enabled }
    fun isEchoCancellationEnabled() = echoCancellation
    /**
     * true turns chat off, with the same SessionManager update and emit as setChatEnabled.
     */
    fun setNoChats(noChats: Boolean) = setChatEnabled(!noChats)

    fun setSessionMetaData(session: SessionMetaData?) {
        // Only fields the session gives are copied. A null session or field leaves cam and mic as
        // they were, and nothing is emitted.
        session?.cam?.let { metaData.cam = it }
        session?.mic?.let { metaData.mic = it }
    }

    fun setInitialSessionMetaData(session: SessionMetaData?) = setSessionMetaData(session)
    fun getLastCheckedTime() = lastCheckedTime
    fun setLastCheckedTime(time: Int) { lastCheckedTime = time }
    fun lastMonitorMinute() = lastCheckedTime
    /**
     * Monitoring counts as started after any setLastCheckedTime other than -1.
     */
    fun isMonitoringStarted() = lastCheckedTime != -1

    // The classes here are live ones on 100ms, with no promotion, pin, observer mode or restriction.
    fun isPlaybackMode() = false
    fun isRecordedSession() = false
    fun isPreRecorded() = false
    fun isAntMediaSession() = false
    fun isObserverMode() = false
    fun isUsingSessionManager() = false
    fun isJoinRestricted() = false
    fun isSessionRestricted() = false
    fun hasPromo() = false
    fun isPromoDismissed() = false
    fun isTutorVideoPinned() = false
    fun isFloatingViewEnabled() = false
    fun shouldHideSecondTab() = false
    fun isPollTimeOver() = false
    fun isSendToTutors() = false
    /**
     * True once a stream URL is known.
     */
    fun isHmsViewUpdated() = canRetryStream()
    /**
     * Only students are asked for feedback.
     */
    fun isFeedbackEnabled() = !isHost
    fun getLinkId(): String? = null

    // ---- network, loading and errors ----

    fun getNetworkMonitor(): NetworkState? = network
    fun getNetworkHelper(): NetworkState? = network
    /**
     * Changes isConnected only; networkStatus and its observers don't hear of it.
     */
    fun setNetworkAvailable(available: Boolean) { network.isConnected = available }
    fun isInternetConnected() = network.isConnected
    fun onInternetLost(lost: Boolean) { internetFlowNotWorking.value = lost }
    fun getInternetFlowNotWorking(): LiveData<Boolean> = internetFlowNotWorking
    fun getUiState(): UiState? = uiState
    fun setNetworkStateHandled(handled: Boolean) { uiState.networkStateHandled = handled }
    fun setLoading(loading: Boolean) { loadingState.value = loading }
    fun getLoadingState(): LiveData<Boolean?> = loadingState
    /**
     * The screen reports a message here, and the same screen observes it through getGenericError.
     */
    fun showError(message: String) { genericError.value = message }
    fun getGenericError(): LiveData<String?> = genericError
    fun getConnectionError(): LiveData<String?> = connectionError
    fun getErrorResponses(): LiveData<ErrorResponse> = errorResponses

    // ---- panels, course, polls, quality, stats ----

    fun getOptionData(): LiveData<OptionData> = optionData
    /**
     * Emits 1 whenever the shared network status becomes true; a false value emits nothing.
     */
    fun getAnswerAction(): LiveData<Int> = answerAction
    fun getRoomStatus(): LiveData<String> = roomStatus
    fun closeFragment(name: String) { fragmentChangeEvent.value = name }
    fun getFragmentChangeEvent(): LiveData<String> = fragmentChangeEvent
    /**
     * Only hiding emits: false sends true to the event, and true sends nothing.
     */
    fun setSessionControlsVisible(visible: Boolean) { if (!visible) hideControlsEvent.value = true }
    fun getHideControlsEvent(): LiveData<Boolean> = hideControlsEvent
    fun getGridSize(): LiveData<Int> = gridSize
    fun getEndSessionEvent(): LiveData<Boolean> = endSessionEvent
    fun endCallPrompt(): LiveData<Boolean> = endCallPrompt
    fun getCourseDetailsEvent(): LiveData<LiveCourseDetails?> = courseDetailsEvent
    fun getLiveSessionCourseDetails(): LiveData<LiveCourseResponse> = liveSessionCourseDetails
    fun setCourse(course: LiveCourseDetails?) { this.course = course }
    fun getLiveCourseDetails() = course
    /**
     * isCourseAttached and isCourseLinked both test for a set course.
     */
    fun isCourseAttached() = course != null
    fun isCourseLinked() = course != null
    fun isCourseInfoHidden() = false
    fun getCourseId() = course?.metaData?.id
    /** The course panel's details button: the screen opens the course's page (getCourseDetailsEvent). */
    fun openCourseDetails() { courseDetailsEvent.value = course }
    fun updatePollData(poll: CreatedPollData?, showResults: Boolean) {
        // A null poll clears the active flag but is still published, so observers can clear the
        // poll.
        isPollActive = poll != null
        currentPoll.value = poll
    }

    /** The class's poll as the screen shows it, with its options' results. */
    val currentPoll = MutableLiveData<CreatedPollData?>()

    /** A student picked a poll option (the screen sends the answer). */
    fun selectPollOption(option: OptionData) { optionData.value = option }

    fun setVideoTracks(tracks: List<VideoQuality>) {
        // Tallest first, in a new list: heights 360, 1080 and 720 come out as 1080, 720, 360.
        videoQualities = ArrayList(tracks.sortedByDescending { it.height })
    }

    fun getVideoQualities() = videoQualities
    fun getViewModeController(): ViewMode? = viewMode
    fun getViewModeExtra() = viewMode.extra
    /**
     * All statistics share one live data. postValue lets the SDK call from its own threads, and
     * observers get only the latest value.
     */
    fun updatePlayerStats(stats: PlayerStatsModel) = this.stats.postValue(stats)
    fun updateLocalAudioStats(stats: HMSLocalAudioStats) = this.stats.postValue(stats)
    fun updateLocalVideoStats(stats: HMSLocalVideoStats) = this.stats.postValue(stats)
    fun updateRemoteAudioStats(stats: HMSRemoteAudioStats) = this.stats.postValue(stats)
    fun updateRemoteVideoStats(stats: HMSRemoteVideoStats) = this.stats.postValue(stats)
    fun updateRtcStats(stats: HMSRTCStatsReport) = this.stats.postValue(stats)

    // ---- what the screen hands over that nothing here reads: taken, not kept ----

    fun setSessionType(type: Int) {}
    fun setEntityType(type: Int) {}
    fun setAgoraType(type: Int?) {}
    fun setMenuState(state: Int) {}
    fun setSeekbar(shown: Boolean) {}
    fun setScreenMirroring(mirroring: Int) {}
    fun setRejoinDelay(seconds: Int) {}
    fun setDoubleStudentCount(double: Boolean) {}
    fun setStreamKey(key: String?) {}
    fun setStreamId(id: String) {}
    fun setLocalLogEnabled(enabled: Boolean) {}
    fun setPaused(paused: Boolean) {}
    fun setActivityDestroyed(destroyed: Boolean) {}
    fun setHasSessionMetaData(has: Boolean) {}
    fun setHandRaiseSession(session: String?) {}
    fun setNetworkCallbackReceived(received: Boolean) {}
    fun setCurrentResolution(height: String) {}
    fun updateSettingsState(open: Boolean) {}
    fun setPortraitMode(portrait: Boolean) {}
    fun handleReceivedMessage(message: SendNewMessage) {}

    // ---- analytics and sharing ----

    fun analyticsTracker(): Tracker? = Tracker()
    /**
     * The title falls back to the entity title when no session title was set.
     */
    fun trackingData(): Map<String, Any?> = mapOf("session_id" to sessionId, "user_id" to dataManager.getUserId(), "user_name" to userName, "title" to (sessionTitle ?: entityTitle))
    fun logEvent(context: Context, name: String, params: Bundle) = FirebaseAnalytics.getInstance(context).logEvent(name, params)

    /** A link to the live class on the app's server. */
    fun shareLink() = ValmeraApplication.context.getString(R.string.base_url) + "live/$sessionId"

    companion object {
        /**
         * The role name compared in isHost, isTutorJoined and the token's role claim.
         */
        const val TUTOR = "tutor"
        /**
         * What getDefaultClassDuration gives; classDuration itself has no default.
         */
        const val DEFAULT_CLASS_DURATION = 3600
        /**
         * Both the period of startHeartbeat's interval and its first delay.
         */
        const val HEARTBEAT_SECONDS = 30L
    }
}
