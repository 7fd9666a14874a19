/*
 * Runs a live class for tutors and students. It reads the launch intent, creates
 * LiveSessionViewModel, joins an HMS room whose SDK instance HmsSdkHolder keeps, and shows the
 * class through a LiveExoPlayer HLS player or WebRTC renderers. Input arrives as HMSUpdateListener
 * callbacks, session store key changes, player callbacks and the LiveData and event bus streams
 * registered by setObservers, observeLiveEvents and observeErrors; each becomes view model calls
 * and binding updates. isTutor, set in setupDependencies, splits most paths: tutors publish and
 * start HLS streaming, while students watch, raise hands and move between HLS and WebRTC. onCreate
 * fixes the start order, and onDestroy leaves through leaveSession unless held back.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.Analytics
import analytics.AnalyticsErrorCode
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.PlaybackException
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlaybackException.TYPE_REMOTE
import androidx.media3.exoplayer.ExoPlaybackException.TYPE_RENDERER
import androidx.media3.exoplayer.ExoPlaybackException.TYPE_SOURCE
import androidx.media3.exoplayer.ExoPlaybackException.TYPE_UNEXPECTED
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.TimeBar
import b10.NetworkMonitor
import chat.ChatAdapter
import chat.ChatAdapter.ChatCountCallback
import chat.ChatBottomSheet
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.HandRaiseMessage
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.antmedia.VideoQuality
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingDataV3
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.BlockedData
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.data.model.hms.MetaDataStateFromDB
import co.valmera.app.data.model.hms.PinnedChatData
import co.valmera.app.data.model.hms.responseModel.EndSessionResponse
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.data.model.liveClasses.LiveCourseDetails
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import data.DataManager
import databinding.ActivityLiveSessionBinding
import device.DeviceUtils
import dialogs.ConfirmationDialog
import dialogs.ErrorDialog
import dialogs.PollFragment
import dialogs.TabletConfirmationDialog
import ec.ConfirmDialog
import ec.TabletConfirmDialog
import ej.Delayer
import ej.FileUtils
import ej.ShareUtils
import entities.EntityInfo
import events.ChatDisabledEvent
import events.ChatEnabledEvent
import events.LiveSessionEndEvent
import events.SeatRangeEvent
import extensions.getDimenPx
import extensions.gone
import extensions.hide
import extensions.hideView
import extensions.invisible
import extensions.isEnabled
import extensions.isGreaterThan
import extensions.isTrue
import extensions.isValid
import extensions.makeInvisible
import extensions.show
import extensions.showView
import extensions.startCountDown
import extensions.toBoolean
import extensions.visibilityOf
import extensions.visible
import fc.ConfirmationListener
import handraise.HandRaiseState
import hms.HmsSdkHolder
import i8.ParticipantListUpdatedEvent
import i8.SessionEventEndLiveSession
import i8.SessionEventLiveSessionActivity
import i8.TutorMicMutedEvent
import i8.TutorMicUnmutedEvent
import i8.TutorVideoDisabledEvent
import i8.TutorVideoEnabledEvent
import io.reactivex.disposables.CompositeDisposable
import j8.SessionTimer
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import listeners.ConfirmationDialogListener
import listeners.SessionEventListener
import live.hms.stats.PlayerEventsCollector
import live.hms.stats.PlayerStatsListener
import live.hms.stats.model.InitConfig
import live.hms.stats.model.PlayerStatsModel
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.sessionstore.HMSKeyChangeListener
import live.hms.video.sessionstore.HmsSessionStore
import live.hms.video.utils.SharedEglContext
import liveevents.ClassStarted
import liveevents.ParticipantCountUpdate
import liveevents.PollCreated
import liveevents.PollEndedWithResult
import liveevents.StartSessionEvent
import liveevents.TutorAudioDisabled
import liveevents.TutorAudioEnabled
import liveevents.TutorDisconnected
import liveevents.TutorEndedSession
import liveevents.TutorVideoDisabled
import liveevents.TutorVideoEnabled
import livesession.AlertHelper
import livesession.DialogFactory
import livesession.LiveSessionView
import livetools.AnalyticsTracker
import livetools.Preferences
import logging.AppLogger
import m8.AttendeeAdapter
import m8.LiveSettingsFactory
import m8.MessageModel
import m8.PollOptionsAdapter
import m8.PollResultsAdapter
import m8.PollsApi
import o8.LiveClassTimeOverDialog
import o8.PollPresenter
import o8.StatsForNerdsDialog
import org.webrtc.RendererCommon
import permissions.StoragePermissionHelper
import player.LiveExoPlayer
import q8.BitratePopupMenu
import requests.EndSessionRequest
import schedulers.SchedulerProvider
import session.SessionManager
import sessiondialogs.LoaderDialogFragment
import sessiondialogs.OptionsDialogFragment
import u8.ChatType
import u8.RequestStatus
import u8.TimerEventType
import util.DeeplinkHelper
import util.LiveSessionType
import utils.ApiConstants
import utils.BlockedPackagesCallBack
import utils.BlockedPackagesChecker
import utils.DateFormatter
import utils.DateUtils
import utils.DisplayUtils
import utils.ErrorUtils
import utils.Logger
import utils.ScreenUtils
import utils.StringUtils
import vd.OptionsPopupMenu
import viewmode.ViewModeController
import viewmodel.LiveSessionViewModel
import views.ViewUtils
import xd.PreRecordedSessionRequest

/**
 * The activity is its own HMS update listener (both join calls pass this), session store key
 * listener, player listener (initExoPlayer calls setListener(this)), click listener and dialog
 * callback. SDK, player and UI events therefore all end up in the methods of this one instance.
 * Fields are declared near the top and again in the block before the companion object.
 */
class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener, View.OnClickListener,
    LiveSessionView, OptionsDialogFragment.Listener, LiveClassTimeOverDialog.Callback,
    HMSKeyChangeListener, ChatCountCallback {
    /**
     * Filled by getActivityComponent().inject(this) in setupDependencies. Every read (user id,
     * user type, org logo, last selected quality) must come after onCreate has called that method,
     * or the lateinit access throws.
     */
    @Inject
    lateinit var dataManager: DataManager
    /**
     * Holds the event bus subscription made in observeLiveEvents. performCleanUp disposes it. A
     * disposed RxJava CompositeDisposable disposes anything added to it later right away, so event
     * handling stays off after cleanup.
     */
    @Inject
    lateinit var compositeDisposable: CompositeDisposable
    /**
     * Supplies the io scheduler that the event bus subscription is made on and the main thread
     * scheduler its events are delivered on. This lets the handlers in observeLiveEvents touch
     * views directly.
     */
    @Inject
    lateinit var schedulerProvider: SchedulerProvider
    /* -------------------------------------------------------------------------
     * View Binding & ViewModel
     * ------------------------------------------------------------------------- */
    var binding: ActivityLiveSessionBinding? = null
    /**
     * Created in onCreate through ViewModelProvider with vmFactory, right after the binding.
     * readIntentData, setObservers and nearly every handler read it, so none of them may run
     * earlier. performCleanUp clears the activity's ViewModelStore in its finally block.
     */
    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    /* -------------------------------------------------------------------------
     * ExoPlayer Parameters
     * ------------------------------------------------------------------------- */
    lateinit var liveExoPlayer: LiveExoPlayer
    /**
     * When the view model is not in playback mode, initExoPlayer seeks to this window together
     * with playbackPosition. With the defaults 0 and 0L, a new player starts at the beginning of
     * the first window.
     */
    var playbackWindowIndex = 0
    var playbackPosition = 0L
    private var autoHideTimer: CountDownTimer? = null
    /**
     * Media URL handed to each new player by initExoPlayer. startPlayback sets it to an HLS URL,
     * the ClassStarted event sets it to the server's adaptive playlist, and readIntentData gives
     * it its first value.
     */
    private var playerUrl: String? = null
    /**
     * Becomes true on the first initExoPlayer call; restartExoPlayer does not reset it.
     */
    private var isPlayerInitialized = false
    /**
     * Created only by setupPlayerEventsCollector, and only when HmsSdkHolder holds an SDK.
     * disposeStatsObservers checks isInitialized before removing its listener.
     */
    lateinit var playerEventsCollector: PlayerEventsCollector
    /**
     * Three-second timer from startOverlayHideTimer. stopPlaybackTimer cancels it together with
     * controlsHideTimer.
     */
    var overlayHideTimer: CountDownTimer? = null
    /**
     * Cleared, together with isExoPlayerEnded, by restartExoPlayer and clearTrackState.
     */
    var isExoPlayerBuffering: Boolean = false
    /**
     * Three-second timer from startControlsHideTimer, which invokeTimer also starts. When it
     * finishes it hides the controls layout.
     */
    var controlsHideTimer: CountDownTimer? = null
    var isHlsViewActive: Boolean = false
    /**
     * When true, resumeOnAvailableStateAfterCompletion rebuilds the player instead of resuming it.
     */
    var isExoPlayerEnded: Boolean = false
    /**
     * Built in onVideoSizeChanged from the saved quality. The video quality button's click reads
     * its popup window, so a video size change must already have arrived before that button is
     * tapped.
     */
    lateinit var bitratePopupMenu: BitratePopupMenu

    /* -------------------------------------------------------------------------
     * Miscellaneous
     * ------------------------------------------------------------------------- */
    // Starts at -1, a value that stays in place until a real id is assigned.
    private var sessionId: Int = -1
    /**
     * Entity id, sent with the end session requests. readIntentData takes it from PARAM_ENTITY_ID
     * for a new session, and from the first entry of paramList.entityIds when PARAM_LIST is given.
     */
    var entityId = -1
    /**
     * While true, showPoll ignores new polls and setPollResultOnReJoin skips restoring results.
     */
    private var isPollLocked = false
    /**
     * Play/pause state read by the ivPlayPause click. initExoPlayer sets it because a new player
     * starts playing; the click flips it after calling pause or play.
     */
    var isPlaying = false
    /**
     * True while the user drags the time bar (setScrubbing sets and clears it).
     */
    private var isControlsLocked = false
    /**
     * Set when the end call button opens the quit dialog. setExitDialogShowing(false) clears it
     * when that dialog is cancelled.
     */
    private var isEndingCall = false
    /**
     * Marks a rejoin. initSession then asks the view model to resume instead of starting, and
     * onJoin for a tutor toggles media instead of publishing again. onJoin and
     * onStartSessionResponse clear it; setRetryingState and reconnectSession set it.
     */
    var isReconnecting = false
    private var monitorIntervalMs: Long = 7000
    /**
     * Last snackbar made by showRemoteError. onReconnected, toggleMediaState and tutorJoinedSync
     * dismiss it only when lastErrorMessage shows it is the no internet or a connectivity message.
     */
    private var snackbar: Snackbar? = null
    /**
     * Expected duration plus 300, set from the existing session data. An expected duration of 3600
     * gives 3900.
     */
    var endTime: Long = 0
    /**
     * HLS URL from the join response. joinHmsSession starts a student's playback from it, and
     * onRoomUpdate looks up the room's own streaming URL only while this is null or empty.
     */
    private var hlsUrl: String? = null
    /**
     * Together with camEnabled, the tutor's mic and camera state saved by onStop. onResume turns
     * each back on if it was on.
     */
    var micEnabled = false
    /**
     * Entity type from the join response, forwarded to the end screen.
     */
    private var entityType: String? = null
    private var camEnabled: Boolean = false
    /**
     * When true, the polls tab and the poll panel use getMessageModel() instead of eventTracker.
     */
    var isBroadcasting: Boolean = false
    /**
     * Set by the back-seek button. From then on updateTimeBar uses the player's real duration,
     * even for streams shorter than a minute.
     */
    private var isDurationFixed = false
    /**
     * 0 for tutors and 1 for students (setupDependencies). It is passed to the view model and to
     * the local participant entry that onPublishStarted creates.
     */
    var menuState = 1
    /**
     * Expected class length from the existing session data. onSessionTimerUpdate shows the class
     * end alert when the timer equals this value minus 5.
     */
    private var expectedDuration: Long = 0
    /**
     * Runtime permissions for this role and API level, built in setupDependencies.
     * checkPermissions and showPermissionDialog test every one of them.
     */
    private var requiredPermissions = mutableListOf<String>()
    private var retryDialog: AlertDialog? = null
    /**
     * Network error dialog: retry restarts the player, exit leaves.
     * observeInternetFlowNotWorkingDialog creates it once, and showInternetDialog shows or
     * dismisses it.
     */
    private var internetDialog: AlertDialog? = null
    /**
     * Retry dialog from initRetryDialog: retry rejoins the room, cancel leaves. Every
     * getGenericError message is shown in it.
     */
    private var dialog: AlertDialog? = null
    /**
     * Info dialog from initInfoDialog; its OK button finishes the screen. A failed end request is
     * shown in it while online.
     */
    private var errorDialog: AlertDialog? = null
    /**
     * Join error dialog from initJoinErrorDialog: retry rejoins, exit leaves. Used for connection
     * errors and failed join or start requests while online.
     */
    private var activeDialog: AlertDialog? = null
    /**
     * Decided by the stored user type in setupDependencies, not by the intent. Most handlers
     * branch on it.
     */
    private var isTutor: Boolean = false
    /**
     * Read by hideLocalVideoPreview to show the raised-hand marker instead of the local preview.
     */
    private var isHandRaised = false
    /**
     * While true, onDestroy does not leave the session.
     */
    private var isHandRaiseVisible = false
    /**
     * Set when a student's screen stops (showConnectionLost) and cleared by onResume. If the class
     * timer reaches 0 while it is set, onSessionTimerUpdate brings this activity back to the
     * front.
     */
    private var isResumePending: Boolean = false
    /**
     * onJoin resets it to false. When it is true, clearChatState ends the session through
     * endLiveSession; otherwise it stops HLS streaming itself.
     */
    private var isHlsActive: Boolean = false
    /**
     * The time exceeded dialog from showTimeExceedDialog; performCleanUp dismisses it.
     */
    private var monitorJob: ErrorDialog? = null
    /**
     * True when the existing session data is scheduled (isSchedule 1), or after a start response
     * for a hybrid session whose student count is not hidden.
     */
    private var isPollingActive: Boolean = false
    private var isPollEligible = false
    /**
     * Whether the current answer went to submitPoll. answerAction drops pendingOption only once
     * this is true.
     */
    private var isPollSubmitted = false
    /**
     * Batch code from the existing session data, sent with analytics events.
     */
    private var batchCode: String = ""
    /**
     * Text of the latest snackbar. showRemoteError sets it before showing, so its dismiss callback
     * and the connectivity checks compare against the most recent message.
     */
    private var lastErrorMessage = ""
    /**
     * Sent in LiveSessionEndEvent when the session ends or is left.
     */
    private var isRecording: Boolean? = false
    /**
     * PARAM_IS_AGORA from the intent, -1 when absent. Passed to the view model, the session calls
     * and the error reports.
     */
    private var agoraType: Int? = -1
    private var isInitialSession: Boolean = true
    /**
     * Main looper handler behind runDelayed and postDelayedTask. Every delayed block runs on the
     * UI thread, even one posted from an SDK callback.
     */
    private val mainHandler  = Handler(Looper.getMainLooper())
    /**
     * Selected tab. 1 is the default, and updateTabSelection sets 3 for the course tab.
     * onSessionTimerUpdate shows the class end alert only on tab 1.
     */
    var currentTabIndex = 1
    /**
     * PARAM_IS_EXISTING_SESSION. "0" marks a new session: readIntentData reads the entity extras,
     * the join handlers set hand raise from the response, and the session store values are reset.
     * A missing value becomes "0" only after the entity branch has run, so the entity extras are
     * not read for it. "1" enables requestSeatRefresh.
     */
    private var sessionToken: String? = null
    private var whoCalled = ""
    private var selectedOptionIndex = -1
    /**
     * Poll last passed to showPoll. Answers are submitted for it, and setPollResult writes the
     * result percentages into its options.
     */
    private var createdPollData: CreatedPollData? = null
    /**
     * Option picked while offline. answerAction submits it once there is a poll, and keeps it
     * until a submit goes through.
     */
    private var pendingOption: OptionData? = null
    /**
     * Cancelled by showMessageCount.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Reused result list. updatePollResults clears and refills it for every result message before
     * calling setPollResult.
     */
    private var pollResults = ArrayList<PollResultData>()
    private var isDestroyed = false
    /**
     * True when the existing session data has isWeb 1.
     */
    private var isWeb: Boolean = false
    private var isChatVisible = true
    /**
     * For a tutor, the local regular video track shown in selfPreview; for a student, the last
     * video track added. releaseVideoResources removes the selfPreview sink from it.
     */
    private var videoTrack: HMSVideoTrack?=null
    /**
     * PARAM_SCREEN_TYPE, forwarded to the end screen.
     */
    private var paramListExtra: String? = null
    /**
     * Parsed from the PARAM_LIST JSON in readIntentData. The default empty ParamList stays when
     * that extra is missing, empty or the text "null".
     */
    private var paramList = ParamList()
    /**
     * Set in readIntentData (empty when the extra is missing) and read by openEndSessionScreen.
     * Reading it before readIntentData throws.
     */
    private lateinit var whoCalledMe: String
    /**
     * When true, onStop and onDestroy skip their pause, mute and leave handling.
     */
    private var skipStopHandling: Boolean = false
    private var isPlayerLocked = false
    /**
     * The Go Live tag's click resets the poll timer only while this is true.
     */
    private var isPollActive = false
    private var pollPresenter: PollPresenter? = null
    private var countDownTimer2: CountDownTimer?=null
    private var isDeviceBusy = false
    private var isResumed = false
    /**
     * Title used for the header, the generated session name and the end screen. It comes from
     * PARAM_TITLE or paramList.entityName.
     */
    private var entityTitle: String = ""
    /**
     * PARAM_CAMERA_TYPE, 0 when missing. disableCameraForFacing pairs 1 with the front camera and
     * 0 with the back camera, and the value is passed to the settings panel.
     */
    private var cameraFacing = -1
    /**
     * The "disconnecting" loader shown by showLoader; dismissNewDialogFragment closes it.
     */
    var newPollDialogFragment: LoaderDialogFragment? = null
    /**
     * Set by onJoin. rejoinHMSSession does nothing until a first join has succeeded, and
     * isSdkInitialized reports this flag to onStart.
     */
    var isHmsSdkReady: Boolean = false
    /**
     * While true, resetPollTimer toggles playback back on before jumping to the live edge.
     */
    var isPollTimerActive = false
    var isPollCreateTimerActive: Boolean = false
    /**
     * When true, updateSessionStatus leaves the tutor card alone.
     */
    private var isAudioOnly: Boolean = false
    private var isTrialClass: Boolean? = false
    lateinit var sessionName: String
    /**
     * Current user's name from dataManager, empty when there is none. Set in setupDependencies and
     * copied to the view model and the local participant entry.
     */
    lateinit var userName: String
    /**
     * When false, a student's back press opens the quit dialog instead of closing the screen. Also
     * passed to the end screen.
     */
    private var canFinishOnBack = false
    var lastUpdatedTime: Long = 0
    /**
     * The options popup built by the last ivDots click.
     */
    var optionsPopupMenu: OptionsPopupMenu? = null
    /**
     * Together with hasPendingJoin, makes onJoin toggle media instead of publishing. onJoin clears
     * both; setRejoinPending sets hasPendingJoin.
     */
    private var isStudentReconnecting: Boolean = false
    private var hasPendingJoin: Boolean = false
    /**
     * The first onResume only starts the network flows. Later ones also restore media and refresh
     * the room.
     */
    private var isFirstResume: Boolean = true

    private val attendeeAdapter by lazy { AttendeeAdapter() }

    private val pollResultsAdapter by lazy { PollResultsAdapter() }

    private val pollOptionsAdapter by lazy { PollOptionsAdapter() }

    private val chatAdapter by lazy { ChatAdapter() }

    /**
     * Lazily made panel fragment. It is shown by the buy course button, the course tab and the
     * promo banner's primary button.
     */
    val preferences: Preferences by lazy {
        Preferences()
    }

    /**
     * Lazily made. The chat header tab puts it in the fragment container, its isAdded decides the
     * tablet back press, and setPollResult turns off its poll loading state.
     */
    val analyticsTracker: AnalyticsTracker by lazy {
        AnalyticsTracker()
    }

    /**
     * The chat panel opened by openLiveChat and, when not broadcasting, the polls panel. While
     * this sheet is visible, observeChatCount clears the unread badge instead of showing it.
     */
    val eventTracker : ChatBottomSheet by lazy { ChatBottomSheet() }

    /**
     * Returned by getPollsApi and shown as the tutor's people panel. Its visibility hides the hand
     * raise text, and its isAdded decides whether the hand raise icon lights up for a new request.
     */
    private val pollResultsLazy: PollsApi by lazy {
        PollsApi()
    }

    /**
     * Returned by getMessageModel; it is the polls panel while broadcasting.
     */
    private val attendeeLazy: MessageModel by lazy {
        MessageModel()
    }

    /**
     * States for setMenuVisibility. MENU_ITEM_COLLAPSE shows the tutor's controls; MENU_ITEM_ENTER
     * hides them for the viewer layout.
     */
    private object MenuState {
        const val MENU_ITEM_COLLAPSE = 0
        const val MENU_ITEM_ENTER = 1
    }


    /**
     * If every required permission is granted, the two network observers start at once. Otherwise
     * all permissions are requested with request code 16; onRequestPermissionsResult matches that
     * code and starts the same observers when everything is granted.
     */
    private fun checkPermissions() {
        AppLogger.d("LiveSessionActivity", "checkPermission: ")
        if (requiredPermissions.all { hasPermission(it) }) {
            observeNetworkChange()
            observeInternetConnection()
        } else {
            ActivityCompat.requestPermissions(
                this,
                requiredPermissions.toTypedArray(),
                16
            )
        }
    }

    /**
     * Tutor prompt raised by monitorSessionPeriodically when at most one attendee is left. It is
     * shown under the no_attendees_warning string as its tag, which is how endLiveSession finds
     * and dismisses it.
     */
    fun showEndSessionDialog() {
        val noAttendeesDisclaimer = ConfirmationDialog.newInstance(
            getString(co.valmera.app.R.string.continue_session),
            getString(co.valmera.app.R.string.end_session),
            getString(co.valmera.app.R.string.no_attendees_warning),
            getString(co.valmera.app.R.string.no_attendees_have_joined_your_live_session)
        )
        noAttendeesDisclaimer.setListener(object : ConfirmationListener {
            override fun onNegativeClick() {
                noAttendeesDisclaimer.dismiss()
            }

            override fun onPositiveClick() {
                // Ending runs performCleanUp after a one second delay, while the dialog is
                // dismissed right away.
                performCleanUp(1000)
                noAttendeesDisclaimer.dismiss()
            }
        })
        noAttendeesDisclaimer.show(supportFragmentManager, getString(co.valmera.app.R.string.no_attendees_warning))
    }

    /**
     * Called once from onCreate, after the view model has loaded its first data. Registers the
     * chat count, error, participant count, event bus, internet dialog and metadata observers;
     * each LiveData observer lives as long as this activity.
     */
    fun initEventListeners() {
        AppLogger.debug("LiveSessionActivity", "initEventListeners: ")
        observeChatCount()
        observeErrors()
        observeParticipantCount()
        observeLiveEvents()
        observeInternetFlowNotWorkingDialog()
        observeLiveDataEvents()
    }

    /**
     * Ends the class. With isHlsActive it goes through endLiveSession. Otherwise it asks the room
     * to stop HLS and finishes the screen from either callback, so a failed stop still closes it.
     */
    fun clearChatState() {
        if (isHlsActive) {
            endLiveSession()
        } else {
            val sdk = HmsSdkHolder.getHmsSdk()
            sdk?.stopHLSStreaming(mLiveSessionViewModel.getRoomId(), object : HMSActionResultListener {
                override fun onSuccess() {
                    finishSession()
                }

                override fun onError(error: HMSException) {
                    AppLogger.error("LiveSessionActivity", "endRoom: Error: $error")
                    finishSession()
                }
            })

            // Runs right after the stop request is sent, before either callback has come back.
            HmsSdkHolder.release()
        }
    }

    /**
     * Called with the join response's hideStudentCount flag.
     */
    fun setSecondaryTextVisibility(visible: Boolean) {
        if (visible) {
            binding?.layoutControls?.tvSecondaryText?.let { StringUtils.show(it) }
        } else {
            binding?.layoutControls?.tvSecondaryText?.let { StringUtils.hide(it) }
        }
    }

    /**
     * Returns early while the controls layout is visible, so the overlay icon and text stay up
     * with the controls.
     */
    fun hideAuxiliaryViews() {
        if (binding?.layoutControls?.root?.visibility == View.VISIBLE) return

        binding?.ivOverlayIcon?.let { StringUtils.hide(it) }
        binding?.tvOverlayText?.let { StringUtils.hide(it) }
    }

    /**
     * Works only in portrait and only while viewOverlay is hidden. It hides the overlay and
     * control views and stops the auto hide, overlay and controls timers.
     */
    fun hideOverlayControls() {
        if (DeviceUtils.isLandscape(resources)) return
        if (binding?.viewOverlay?.visibility == View.VISIBLE) return
        hideAuxiliaryViews()
        binding?.layoutControls?.ivControlIcon?.let { StringUtils.hide(it) }
        binding?.layoutControls?.tvControlLabel?.let { StringUtils.hide(it) }

        autoHideTimer?.cancel()
        stopPlaybackTimer()
    }

    /**
     * The overlay icon and text always show; the control icon and label show only when isHls is
     * true.
     */
    fun showOverlayControls(isHls: Boolean = false) {
        if (isHls) {
            binding?.layoutControls?.ivControlIcon?.let { StringUtils.show(it) }
            binding?.layoutControls?.tvControlLabel?.let { StringUtils.show(it) }
        }

        binding?.ivOverlayIcon?.let { StringUtils.show(it) }
        binding?.tvOverlayText?.let { StringUtils.show(it) }
    }

    /**
     * Shows the surface renderer, hides the player view, then builds and loads a new player. In
     * playback mode it sets up the scrub bar and a rejoin; otherwise it seeks to the saved window
     * and position. restartExoPlayer releases the previous player with stopPlayback before calling
     * this.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun initExoPlayer() {
        AppLogger.debug("LiveSessionActivity", "initExoPlayer: ")
        mLiveSessionViewModel.setLoading(false)
        binding?.surfaceViewRenderer?.let { StringUtils.show(it) }
        binding?.playerView?.let { StringUtils.hide(it) }
        if (isWeb) binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        else binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // Each call builds a new player, with playerUrl as its media URL.
        liveExoPlayer = LiveExoPlayer(this)

        liveExoPlayer.initialize()
        liveExoPlayer.setMediaUrl(playerUrl)
        // The new player plays as soon as it is loaded, so the play/pause button's next tap pauses.
        isPlaying = true
        binding?.playerView?.player = liveExoPlayer.getPlayer()

        if (!isPlayerInitialized) {
            isPlayerInitialized = true
        }

        // Playback mode: the time bar gets its colours and a scrub listener, the player resumes at
        // its own position, and launchRejoinJob rejoins the room on the main thread.
        if (mLiveSessionViewModel.isPlaybackMode()) {
            initTimeBar()
            liveExoPlayer.setPlaybackState(liveExoPlayer.getPlaybackPosition())
            updateTimeBar()
            launchRejoinJob()
        } else {
            liveExoPlayer.seekTo(playbackWindowIndex,playbackPosition)
        }
        // Registered after the player is attached and positioned. This activity's onPlayerError,
        // onRenderedFirstFrame and onVideoSizeChanged are its callbacks.
        liveExoPlayer.setListener(this)
    }

    /**
     * Reads the tutor peer's metadata JSON and posts one event bus event each for the mic, video
     * and chat states it names. Values other than the listed strings post nothing, null or empty
     * metadata is ignored, and unparseable JSON is only logged.
     */
    fun checkTutorMetaData(metaData: String?) {
        AppLogger.debug("LiveSessionActivity", "checkTutorMetaData: ")
        if (metaData?.isNotEmpty() == true) {
            try {
                val gson = Gson()
                val hmsMetaData = gson.fromJson(metaData, HMSMetaData::class.java)
                when (hmsMetaData.micStatus) {
                    "TUTOR_MIC_MUTED" -> {
                        SessionManager.getInstance().getEventBus().post(TutorMicMutedEvent())
                    }
                    "TUTOR_MIC_UNMUTED" -> {
                        SessionManager.getInstance().getEventBus().post(TutorMicUnmutedEvent())
                    }
                }
                when (hmsMetaData.videoStatus) {
                    "TUTOR_VIDEO_ENABLED" -> {
                        SessionManager.getInstance().getEventBus().post(TutorVideoEnabledEvent())
                    }
                    "TUTOR_VIDEO_DISABLED" -> {
                        SessionManager.getInstance().getEventBus().post(TutorVideoDisabledEvent())
                    }
                }
                when (hmsMetaData.chatStatus) {
                    "CHAT_ENABLED" -> {
                        // Chat events are posted only when SessionManager's chatEnabled flag
                        // already matches: CHAT_ENABLED when it is set, CHAT_DISABLED when it is
                        // not.
                        if (SessionManager.getInstance().chatEnabled().get()) {
                            SessionManager.getInstance().getEventBus().post(ChatEnabledEvent())
                        }
                    }
                    "CHAT_DISABLED" -> {
                        if (!SessionManager.getInstance().chatEnabled().get()) {
                            SessionManager.getInstance().getEventBus().post(ChatDisabledEvent())
                        }
                    }
                }
            } catch (exception: Exception) {
                AppLogger.error("LiveSessionActivity", "checkTutorMetaData: ERROR: ${exception.message}")
            }
        }
    }

    /**
     * Called on each timer tick. The text goes to the status view only outside playback mode.
     */
    fun onSessionTimerText(timerText: String) {
        if (!mLiveSessionViewModel.isPlaybackMode()) {
            binding?.layoutControls?.tvStatusText?.text = timerText
        }
        // Only a tutor starts the first monitor, and only until the ViewModel reports monitoring
        // started. The second monitor runs on every tick.
        if (isTutor && !mLiveSessionViewModel.isMonitoringStarted()) {
            monitorSessionPeriodically(timerText)

        }
        hideControlsPeriodically(timerText)

    }

    /**
     * Tears the session down after delayMillis on the main thread; runDelayed skips it once the
     * activity is finishing. Online, it first marks a retry and rejoins; offline, it releases the
     * player. It then leaves the room, dismisses dialogs, releases video, resets session flags,
     * disposes the event subscription and clears session data. Only when offline does it call
     * onCleanUpComplete, which restarts or closes the screen. An exception is logged as
     * cleanup_exception and ends in showCleanUpError.
     */
    fun performCleanUp(delayMillis: Long, isRestart: Boolean = false) {
        AppLogger.debug("LiveSessionActivity", "performCleanUp")
        runDelayed({
            try {
                if (isInternetConnected()) {
                    setRetryingState(true)
                    startRetry()
                }
                if (!isInternetConnected() && ::liveExoPlayer.isInitialized) {
                    liveExoPlayer.setPlayWhenReady(false)
                    liveExoPlayer.release()
                    binding?.playerView?.player = null
                    binding?.playerView?.videoSurfaceView?.setOnClickListener(null)
                }
                HmsSdkHolder.getHmsSdk()?.leave()
                // isCleaningUp and isLeaving make isSessionClosing true. That stops the metadata
                // observer and the tutor-ended event from acting on this session.
                isCleaningUp = true
                monitorJob?.dismiss()
                alertDialog?.dismiss()

                releaseVideoResources()
                isLeaving = true

                mLiveSessionViewModel.setSessionActive(false)
                setRejoinPending(false)

                // Disposing ends observeLiveEvents' subscription; the check avoids disposing
                // twice.
                if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
                mLiveSessionViewModel.setStreamStarted(false)
                mLiveSessionViewModel.clearSessionData()
                if (!isInternetConnected()) {
                    onCleanUpComplete(isRestart)
                }
            } catch (exception: Exception) {
                AppLogger.error("LiveSessionActivity", "cleanup_exception: $exception")
                val bundle = Bundle().apply {
                    putString("liveSessionID", sessionId.toString())
                    putString("methodName", "performCleanUp()")
                    putString("URL", "antMediaURL")
                    putString("userType", mLiveSessionViewModel.getStudentRole().toString())
                    exception.printStackTrace()
                    putString("error", exception.toString())
                }
                mLiveSessionViewModel.logEvent(this@LiveSessionActivity, "cleanup_exception", bundle)
                showCleanUpError()
            } finally {
                // Runs even after an exception. Clearing the ViewModelStore clears every view
                // model this activity owns.
                viewModelStore.clear()
            }
        }, delayMillis)
    }

    /**
     * When the device state has the microphone off, the view model's mic is set to the opposite,
     * which is on. syncDeviceState runs in every case.
     */
    fun checkCameraAndMic() {
        if (!mLiveSessionViewModel.getDeviceState().cam) {
            lifecycleScope.launch(Dispatchers.Main) { }
        }
        if (!mLiveSessionViewModel.getDeviceState().mic) {
            mLiveSessionViewModel.setMicEnabled(!mLiveSessionViewModel.getDeviceState().mic)
            lifecycleScope.launch(Dispatchers.Main) { }
        }
        mLiveSessionViewModel.syncDeviceState()
    }

    /**
     * Reads the blocked package list, stored as a JSON string array under "packages" in the
     * "blocked_packages" preferences, and passes it to onBlockedPackagesFetched. A missing or
     * empty value does nothing, and a parse failure is only logged to Crashlytics.
     */
    fun checkSecurePackages() {
        AppLogger.debug("LiveSessionActivity", "checkSecurePackages: ")
        val sharedPreferences = getSharedPreferences("blocked_packages", MODE_PRIVATE)
        val json = sharedPreferences.getString("packages", null)
        if (StringUtils.isNotEmpty(json)) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {}.type
                val blockedPackages = Gson().fromJson<ArrayList<String>>(json, type)
                onBlockedPackagesFetched(blockedPackages)
            } catch(e:Exception){
                FirebaseCrashlytics.getInstance().log(e.message ?: "Exception while parsing blocked packages in LiveSessionActivity : 3795")
            }
        }
    }

    /**
     * Turns view model state into toasts. First comes a blocked or unblocked notice when the block
     * status changed, after which that flag is cleared. Then action 0 gives the message-pinned
     * notice, and action 1 gives the user-blocked notice, but only when the user is blocked.
     */
    fun applyMetaData(metaData: HMSMetaDataValues) {
        if (mLiveSessionViewModel.isBlockStatusChanged()) {
            if (mLiveSessionViewModel.isUserBlocked())
                launchSessionTask(String.format(getString(co.valmera.app.R.string.blocked_from_the_live_session), mLiveSessionViewModel.getBlockedUserName()), co.valmera.app.R.drawable.ic_new_blocked_user)
            else launchSessionTask(
                String.format(
                    getString(co.valmera.app.R.string.unblocked_from_the_live_session),
                    mLiveSessionViewModel.getBlockedUserName()
                ), co.valmera.app.R.drawable.ic_new_unblocked_user)
            mLiveSessionViewModel.setBlockStatusChanged(false)
        }
        when (mLiveSessionViewModel.getMetaDataAction()) {
            0 -> {
                launchSessionTask(getString(co.valmera.app.R.string.message_pinned_successfully), null)
            }

            1 -> {
                if(mLiveSessionViewModel.isUserBlocked())
                    launchSessionTask(getString(co.valmera.app.R.string.user_blocked_successfully), null)
            }
        }
        lifecycleScope.launch(Dispatchers.Main) { }
    }

    /**
     * Does nothing until initExoPlayer has built a player.
     */
    fun pausePlayer() {
        AppLogger.debug("LiveSessionActivity", "pausePlayer: ")
        if (::liveExoPlayer.isInitialized) liveExoPlayer.setPlayWhenReady(false)
    }

    /**
     * Replaces the held SDK with a new one, prepares this user's role and metadata, then joins
     * with the token; results arrive in onJoin or onError. A tutor sends JSON metadata with chat,
     * mic, video and recording state, and starts the session task when an HLS URL exists. A
     * student shows the starting-soon status. For a tutor with mic on and camera off, the metadata
     * carries TUTOR_MIC_UNMUTED and TUTOR_VIDEO_DISABLED.
     */
    fun joinHmsSession(token: String) {
        AppLogger.d("LiveSessionActivity", "initHmsSdk: ")
        var metaData: HMSMetaData? = null
        // A fresh SDK instance replaces the held one on every join, so the join call below and any
        // later getHmsSdk() callers use this instance.
        HmsSdkHolder.setHmsSdk(HMSSDK.Builder(this).setTrackSettings(buildTrackSettings()).build())

        if (isTutor) {
            val tutorMic =
                if (mLiveSessionViewModel.getMediaState().mic) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED"
            val tutorVideo =
                if (mLiveSessionViewModel.getMediaState().cam) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED"
            val chatToggle =
                if (!HmsSdkHolder.isChatEnabled()) "CHAT_ENABLED" else "CHAT_DISABLED"
            // Stores the muted flags (the negated mic and cam states) with the chat, batch admin
            // and recording flags in HmsSdkHolder before the metadata is built.
            HmsSdkHolder.updateState(
                !mLiveSessionViewModel.getMediaState().mic,
                !mLiveSessionViewModel.getMediaState().cam,
                HmsSdkHolder.isChatEnabled(),
                dataManager.isBatchAdmin(),
                mLiveSessionViewModel.isRecordingEnabled()
            )
            metaData = HMSMetaData(
                chatToggle,
                tutorMic = tutorMic,
                tutorVideo = tutorVideo,
                isHlsRecord = mLiveSessionViewModel.isRecordingEnabled()
            )

            if (hlsUrl.isValid()) {
                lifecycleScope.launch(Dispatchers.Main) { StartSessionResponseCoroutine(this@LiveSessionActivity)() }
            }
        } else {
            showHmsStatus(getString(R.string.your_live_session_is_starting_soon))
            // Students play the HLS URL through startPlayback only while the session is not
            // yet active; an active session shows the placeholder instead.
            if (hlsUrl.isValid() && !mLiveSessionViewModel.isSessionActive()) {
                hlsUrl?.let { startPlayback(it) }
            }
            if (mLiveSessionViewModel.isSessionActive()) {
                binding?.controls?.ivPlaceholder?.show()
            }
        }

        AppLogger.d("LiveSessionActivity", "joinHMSSession: token received")
        // The user id becomes the peer's customer id, which onPeerUpdate matches against
        // participant hmsUniqueID values. Metadata is attached only for tutors.
        val config : HMSConfig = if(metaData!=null) {
            HMSConfig(
                dataManager.getUserId().toString(),
                token,
                Gson().toJson(metaData)

            )
        } else {
            HMSConfig(
                dataManager.getUserId().toString(),
                token

            )
        }
        HmsSdkHolder.getHmsSdk()?.join(
            config,
            this
        )

    }

    /**
     * Online, sends an answer with the user, student, poll and session ids plus the option's index
     * (empty when the index is null). Offline, the option is kept in pendingOption and
     * isPollSubmitted stays false until answerAction resends it.
     */
    fun submitPollAnswer(pollData: CreatedPollData, option: OptionData) {

        if (isInternetConnected()) {
            val submitPollData = SubmitPollData(
                pollId = pollData.pollId,
                sessionId = pollData.sessionId,
                studentId = dataManager.getStudentId().toString(),
                selectedOption = option.index.orEmpty(),
                userId = dataManager.getUserId().toString()
            )

            HmsSdkHolder.submitPoll(submitPollData)
            // The answer is added to the view model's responses only when the view model's own
            // poll flag is off.
            if (!mLiveSessionViewModel.isPollActive) {
	            mLiveSessionViewModel.pollResponses.add(submitPollData)
            }
            isPollSubmitted = true
        } else {
            pendingOption = option
            isPollSubmitted = false
        }
    }

    /**
     * Toggles the side menu. While sideMenu is gone, fragment replaces the container content and
     * the menu shows; otherwise the current fragment is removed, even if a different fragment was
     * passed. commitAllowingStateLoss lets this run after the activity has saved its state. The
     * orientation layout is then reapplied for the current orientation.
     */
    fun showFragment(fragment: Fragment) {
        AppLogger.d("LiveSessionActivity", "showSideMenuFragment: ")
        val showFragment = binding?.sideMenu?.getVisibility() == View.GONE
        if (showFragment) {
            AppLogger.d("LiveSessionActivity", "showSideMenuFragment: showing fragment")
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment).commitAllowingStateLoss()
            binding?.sideMenu?.show()
        } else {
            AppLogger.d("LiveSessionActivity", "showSideMenuFragment: disposing fragment")
            disposeSideMenu()
        }
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        handleOrientationChange(isPortrait)
    }

    /**
     * Submits a hand raise request. It silences the tutor mic view when hand raise is allowed,
     * sends live_class_hand_raise with the student id, shows a toast, and moves the view model to
     * HR_REQ with the request pending.
     */
    fun raiseHand() {
        AppLogger.d("LiveSessionActivity", "onClickBottomMenu: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}")
	    if(mLiveSessionViewModel.isHandRaiseAllowed()) setTutorMicEnabled(false)

        val hashMap = HashMap<String, Any>()
        hashMap["student_id"] = dataManager.getStudentId()
        Analytics.sendEvent("live_class_hand_raise", hashMap, this)

        launchSessionTask(
            getString(R.string.hand_raise_request_has_been_submitted),
            R.drawable.ic_new_hand_raise_message
        )
        mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_REQ)
        mLiveSessionViewModel.setHandRaisePending(true)
        mLiveSessionViewModel.updateHandRaiseState(mLiveSessionViewModel.isHandRaised())
    }

    /**
     * Ignored while isPollLocked. Resets the submitted flag, keeps the poll, gives blank options
     * letters and, when the view model's poll is not active, starts a fresh options list.
     * PollResultCoroutine then shows it on the main thread. A null poll still replaces
     * createdPollData.
     */
    fun showPoll(pollData: CreatedPollData?, isAutoSubmit: Boolean) {
        if (!isPollLocked) {
            isPollSubmitted = false
            createdPollData = pollData
            // Options without text are labelled A, B, C, ... by position
            var ascii = 65
            // ascii rises for every option, not only for blank ones: texts "", "Yes", "" become
            // "A", "Yes", "C".
            pollData?.optionList?.forEach {
                if (it.text == "") it.text = ascii.toChar().toString()
                ascii++
            }

            if(!mLiveSessionViewModel.isPollActive) {
	            mLiveSessionViewModel.pollOptions = ArrayList()
            }
            lifecycleScope.launch(Dispatchers.Main, block = PollResultCoroutine(isAutoSubmit, this))
        }
    }

    /**
     * Broadcasts STUDENT_MIC_MUTED or STUDENT_MIC_UNMUTED as the message type with empty text;
     * tutors turn it into a toast in onMessageReceived. Only a success updates the student's mic
     * state, and unmuting while the tutor is muted also resets the mic icon. Errors are dropped,
     * and nothing is sent when student audio is not allowed.
     */
    fun postStudentAudioStatus(isMute: Boolean) {
        AppLogger.d("LiveSessionActivity", "postStudentAudioStatus: isMute: $isMute")
	    if(mLiveSessionViewModel.isStudentAudioAllowed()) {
            HmsSdkHolder.getHmsSdk()?.sendBroadcastMessage(
                "",
                if (isMute) "STUDENT_MIC_MUTED" else "STUDENT_MIC_UNMUTED",
                object : HMSMessageResultListener {
                    override fun onError(error: HMSException) {}
                    override fun onSuccess(hmsMessage: HMSMessage) {
                        mLiveSessionViewModel.setStudentMicEnabled(!isMute)
                        if(mLiveSessionViewModel.isTutorMuted() && !isMute) muteMic(false)
                    }
                }
            )
	    }
    }

    /**
     * A plain commit, unlike showFragment's commitAllowingStateLoss, throws IllegalStateException
     * when called after the activity saved its state. The side menu's visibility is not touched.
     */
    fun replaceFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment).commit()
    }

    /**
     * Shown when the class timer reaches 0. Back and outside taps cannot cancel it, its positive
     * button only dismisses it, and show is skipped when it is already up.
     */
    fun showTimeExceedDialog() {
        val errorMsg = getString(R.string.time_exceed_warning)
        monitorJob = ErrorDialog(
            this,
            1,
            R.drawable.ic_timeelapse_dialog,
            errorMsg,
            getString(R.string.live_class_ended),
            getString(R.string.end_session),
            object : ErrorDialog.ButtonListener {
                override fun onPositiveClick(type: Int) {
                    monitorJob?.dismiss()
                }

                override fun onNegativeClick(type: Int) {
                }
            },
            false,
            ""
        )
        monitorJob?.setCancelable(false)
        monitorJob?.setCanceledOnTouchOutside(false)
        if (monitorJob?.isShowing == false) monitorJob?.show()
    }

    /**
     * Colours the playback time bar and adds a scrub listener. When a drag stops, the player plays
     * on only if the position is before the end. It then seeks there, refreshes the bar position,
     * runs the seek UI task and releases the scrub lock.
     */
    fun initTimeBar() {
        binding?.controls?.timeBar?.apply {
            setPlayedColor(resources.getColor(R.color.colorPrimary))
            setScrubberColor(resources.getColor(R.color.white))
            setUnplayedColor(resources.getColor(R.color.color_CED5E0))
            this.addListener(object : TimeBar.OnScrubListener {
                override fun onScrubStart(timeBar: TimeBar, position: Long) {
                    setScrubbing(true)
                }

                override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                    setResumeOnSeek(position < liveExoPlayer.getDuration())
                    liveExoPlayer.seekTo(position)
                    updatePosition()
                    seekToTime(position)
                    setScrubbing(false)
                }

                override fun onScrubMove(timeBar: TimeBar, position: Long) {

                }
            })
        }
    }

    /**
     * Sends eventName with screen, session and batch codes, and adds the tutor id only when it is
     * not -1. Any exception is logged instead of thrown.
     */
    fun sendAnalyticsEvent(eventName: String, sessionId: String, batchCode: String) {
        try {
            val hashMap = HashMap<String, Any>()
            hashMap["screen_name"] = "live_class_screen"
            hashMap["session_id"] = sessionId
            hashMap["batch_code"] = batchCode
            if (mLiveSessionViewModel.getSessionInfo().tutorId != -1) {
                hashMap["tutor_id"] = mLiveSessionViewModel.getSessionInfo().tutorId
            }
            Analytics.sendEvent(eventName, hashMap, this)
        } catch (ex: Exception) {
            ErrorUtils.logException(ex)
        }
    }

    /**
     * Shows message as a snackbar in flSnackbarParent and makes the controls visible. When the
     * snackbar is dismissed for any reason other than a newer snackbar replacing it, it re-shows
     * the no internet message if the network is still lost. Otherwise, for a student watching a
     * muted tutor, it shows the indefinite tutor-muted message unless that is the one just
     * dismissed.
     */
    @SuppressLint("WrongConstant")
    fun showRemoteError(message: String, duration: Int, color: Int) {
        lastErrorMessage = message
        binding?.controls?.root?.visibility = View.VISIBLE
        val newSnackbar = Snackbar.make(findViewById<View>(R.id.flSnackbarParent)!!, message, duration)
        snackbar = newSnackbar
        DeviceUtils.setupSnackbar(
            this,
            newSnackbar,
            color,
            lifecycleScope,
            isTutor
        ) { event ->
            if (event != Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE) {
                if (isNetworkLost && !mLiveSessionViewModel.isInternetConnected()) {
                    showSnackbar(getString(R.string.no_internet_error))
                    return@setupSnackbar
                }

                if (mLiveSessionViewModel.isTutorMuted() && lastErrorMessage != getString(R.string.tutor_muted_mic)) {
                    val currentSnackbar = snackbar
                    if (currentSnackbar != null && !currentSnackbar.isShown && shouldShowTutorMutedMessage()) {
                        showRemoteError(getString(R.string.tutor_muted_mic), Snackbar.LENGTH_INDEFINITE, 108)
                    }
                }
            }
        }
    }

    /**
     * Posts v to the main handler after time ms and skips it once the activity is finishing. Even
     * with 0 it runs after the current main-thread work, never inline, so callers can rely on it
     * to defer view changes out of SDK callbacks.
     */
    fun runDelayed(v: () -> Unit, time: Long) {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (!isFinishing) {
                    v()
                }
                mainHandler.removeCallbacks(this)
            }
        }, time)
    }
    /**
     * Starts or resumes the session once sessionId is known (not -1), checking cases in order. A
     * reconnect resumes. With rejoin enabled, a tutor on a rejoin link loads the V3 existing
     * session, and everyone else calls start session. A plain tutor loads the existing session,
     * and its observer then joins the room. A student observes the existing session for a redirect
     * and starts the session.
     */
    fun initSession() {
        AppLogger.d("LiveSessionActivity", "initSession: ")
        if (sessionId != -1) {
            // The session name is the title, a space and the current time in DATE_TIME_FORMAT.
            val sessionName =
                entityTitle.plus(" ").plus(DateUtils.millisToString(Calendar.getInstance().timeInMillis, DateFormatter.DATE_TIME_FORMAT))

            when {
                isReconnecting -> mLiveSessionViewModel.handleResumeSession()
                mLiveSessionViewModel.isRejoinEnabled() -> {
                    if (isTutor) {
                        if (paramList.rejoin) {
                            mLiveSessionViewModel.existingSessionV3.observe(this) {
                                applyExistingSessionData(it.existingData)
                                onExistingSessionLoaded()
                            }

                            mLiveSessionViewModel.fetchExistingSessionV3(
                                paramList.entityType,
                                sessionId,
                                entityId
                            )
                        } else callStartSession()
                    } else {
                        callStartSession()
                    }
                }

                isTutor -> {
                    mLiveSessionViewModel.existingSession.observe(this) {
                        applyExistingSessionData(it.existingData)
                        onExistingSessionLoaded()
                    }
                    mLiveSessionViewModel.fetchExistingSession(sessionId, agoraType)
                }

                else -> {
                    mLiveSessionViewModel.existingSession.observe(this) {
                        lifecycleScope.launch(Dispatchers.Main, block = ExistingSessionRedirectCoroutine(this))
                    }
                    mLiveSessionViewModel.startSession(
                        sessionId = sessionId,
                        isAnswerSubmitAllowed = isTutor,
                        userToken = sessionToken,
                        entityId = entityId,
                        linkId = mLiveSessionViewModel.getLinkId(),
                        sessionName = sessionName,
                        sessionType = agoraType,
                        paramList
                    )
                }
            }
        }
    }

    /**
     * Rejoins the room with the stored HMS token, but only after a first successful join
     * (isHmsSdkReady). A released SDK is rebuilt with the same track settings. Tutors send
     * metadata from the device settings (mic, video, chat, whether the session started) and also
     * store those flags in HmsSdkHolder. Students join without metadata. Results arrive in onJoin
     * or onError.
     */
    fun rejoinHMSSession() {
        Logger.d(TAG, "rejoinHMSSession: ")
       if (isHmsSdkReady) {
         if(HmsSdkHolder.getHmsSdk() ==null){
             HmsSdkHolder.setHmsSdk(
                 HMSSDK.Builder(this).setTrackSettings(buildTrackSettings())
                     .build())
         }
           val hmsMeetingMetaData :HMSMetaData?= if (isTutor) {
               val initialAudioState = if (mLiveSessionViewModel.getDeviceSettings().mic) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED"
               val initialVideoState = if (mLiveSessionViewModel.getDeviceSettings().cam) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED"
               val initialChatState = if (HmsSdkHolder.isChatDisabled()) "CHAT_DISABLED" else "CHAT_ENABLED"
               val isAudioMuted = !mLiveSessionViewModel.getDeviceSettings().mic
               val isVideoMuted = !mLiveSessionViewModel.getDeviceSettings().cam
               val isChatDisabled = HmsSdkHolder.isChatDisabled()
               val isHostOnline = dataManager.isHostOnline()
               val isSessionStarted = mLiveSessionViewModel.isSessionStarted()
               HmsSdkHolder.updateLocalMetaData(
                   isAudioMuted,
                   isVideoMuted,
                   isChatDisabled,
                   isHostOnline,
                   isSessionStarted
               )

                   HMSMetaData(
                       initialChatState,
                       null,
                       initialAudioState,
                       null,
                       null,
                       null,
                       initialVideoState,
                       null,
                       null,
                       null,
                       mLiveSessionViewModel.isSessionStarted()
                   )

           } else
               null
           val config = if (hmsMeetingMetaData != null) {
               HMSConfig(
                   dataManager.getUserId().toString(),
                   mLiveSessionViewModel.getHmsToken(),
                   Gson().toJson(hmsMeetingMetaData)
               )
           } else {
               HMSConfig(
                   dataManager.getUserId().toString(),
                   mLiveSessionViewModel.getHmsToken()
               )
           }
           val hmssdk: HMSSDK? = HmsSdkHolder.getHmsSdk()
           hmssdk?.join(config, this)
       }
    }

    /**
     * Shows the error layout with text and the banner image. Its exit button releases the WebRTC
     * view through disposeWebRtcView, whose task leads out of the screen.
     */
    fun handleErrorView(text: String) {
        binding?.errorLayout?.root?.visible()
        binding?.errorLayout?.titleText?.text = text
        binding?.errorLayout?.bannerImage?.let {
            Glide.with(this).load(dataManager.bannerImage).into(it)
        }
        binding?.errorLayout?.exitClass?.setOnClickListener {
            disposeWebRtcView()
        }
    }

    /**
     * Skipped once the activity has saved its state, since showing a DialogFragment then throws.
     */
    fun showLoader() {
        if (supportFragmentManager.isStateSaved) {
            return
        }
        newPollDialogFragment = LoaderDialogFragment.newInstance(getString(R.string.disconnecting), "")
        newPollDialogFragment?.show(supportFragmentManager, TAG)
    }

    fun initSessionIfNeeded() {
        if (!mLiveSessionViewModel.isSessionInitialized()) {
            mLiveSessionViewModel.initSession()
        }
    }

    /**
     * For each room peer whose metadata says HR_ACC or HR_REQ_ACC_WITHDRAW, forces a role change
     * to the view model's on-stage role. Peers with other or no metadata are left alone. The
     * on-stage role must be set, since it is asserted non-null for each matching peer; failures
     * are only logged.
     */
    fun checkExistingPeersForHandRaise() {
        Logger.d(TAG, "resetHandRaiseOnReconnection")
            Logger.d(TAG, "onJoin: existing session")
        val hmssdk: HMSSDK? = HmsSdkHolder.getHmsSdk()
        val peers = hmssdk?.getPeers()
        val role = mLiveSessionViewModel.getOnStageRole()
        peers?.forEach { peer ->
            Logger.d(TAG, "onJoin: checking for ${peer.name}")
            val metaDataVal: HmsStudentMetaData? =
                GsonBuilder().create().fromJson(peer.metadata, HmsStudentMetaData::class.java)
            if (metaDataVal != null) {
                Logger.d(
                    TAG,
                    "onJoin: metaData for ${peer.name} is ${metaDataVal.handraiseStatus}"
                )
                if (metaDataVal.handraiseStatus == "HR_REQ_ACC_WITHDRAW" || metaDataVal.handraiseStatus == "HR_ACC") {
                    Logger.d(TAG, "onJoin: inside = changing role")
                    val hmssdk: HMSSDK? = HmsSdkHolder.getHmsSdk()
                    hmssdk?.changeRoleOfPeer(
                        peer,
                        role!!,
                        true,
                        object : HMSActionResultListener {
                            override fun onError(error: HMSException) {
                                Logger.d(TAG, "onJoin: Error in changing Role of ${peer.name}| ${error.message}")
                            }

                            override fun onSuccess() = Unit
                        })
                }
            }
        }
    }

    fun dismissNewDialogFragment() {
        Logger.d(TAG, "dismissNewDialogFragment: ")
        newPollDialogFragment?.dismiss()
    }

    /**
     * Prepares the tutor's surface: aspect-fill scaling, mirroring for a tutor whose camera facing
     * is 1, then init with the shared EGL context. Scaling and mirroring are set before init, and
     * the view model is told once it is ready.
     */
    fun initTutorSurfaceView() {
        Logger.d("@@@", "initTutorSurfaceView: ")
        binding?.tutorSurfaceView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        mLiveSessionViewModel.setScalingType("SCALE_ASPECT_FILL")
        // The host's own camera preview is mirrored for facing mode 1
        if (isTutor && mLiveSessionViewModel.getCameraFacing() == 1) {
            binding?.tutorSurfaceView?.setMirror(true)
        }
        binding?.tutorSurfaceView?.init(SharedEglContext.context, null)
        mLiveSessionViewModel.setTutorViewInitialized(true)
    }

    /**
     * Releases the current player, builds a new one from playerUrl, then clears the ended and
     * buffering flags.
     */
    fun restartExoPlayer() {
        Logger.d(TAG, "restartExoPlayer: playerUrl: $playerUrl")
        stopPlayback()
        initExoPlayer()
        isExoPlayerEnded = false
        isExoPlayerBuffering = false
    }

    /**
     * Tablets get the tablet dialog, phones the phone dialog, with the same texts;
     * HandRaiseConfirmListener handles the answer. The exit string is its tag, so getSessionDialog
     * finds it.
     */
    fun showHandRaiseConfirmDialog() {
        val dialog: ConfirmationDialog = if (ScreenUtils.isTablet(resources)) {
            TabletConfirmationDialog.newInstance(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.confirm_raise_hand),
                getString(R.string.hand_raise_alert_msg)
            )
        } else {
            ConfirmationDialog.newInstance(
                getString(R.string.cancel),
                getString(R.string.ok),
                getString(R.string.confirm_raise_hand),
                getString(R.string.hand_raise_alert_msg)
            )
        }
        dialog.setListener(HandRaiseConfirmListener(dialog, this))
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    fun disposeErrorView() {
        lifecycleScope.launch(Dispatchers.Main) {
            binding?.errorLayout?.root?.gone()
        }
    }

    /**
     * Its OK action finishes the screen on the main thread.
     */
    fun initInfoDialog(): AlertDialog {
        return DialogFactory.createDialog(this, R.string.ok, -1, {
            lifecycleScope.launch(Dispatchers.Main) {
                finish()
            }
        }, {})
    }

    /**
     * Clears the flag only; no timer is cancelled here.
     */
    fun resetPollCreateTimerFlag() {
        isPollCreateTimerActive = false
    }

    /**
     * After three seconds, calls setOverlayVisible(false), which shows overlayImage; the ticks do
     * nothing. stopPlaybackTimer cancels it.
     */
    fun startOverlayHideTimer() {
        overlayHideTimer = object : CountDownTimer(3000L, 1000L) {
            override fun onFinish() {
                setOverlayVisible(false)
            }

            override fun onTick(millisUntilFinished: Long) {}
        }.start()
    }

    /**
     * Releases the HLS player on the main thread.
     */
    fun disposeHlsView() {
        Logger.d(TAG, "disposeHlsView")
        lifecycleScope.launch(Dispatchers.Main) {
            stopPlayback()
        }
    }

    /**
     * Retry rejoins the room; cancel leaves the screen at once.
     */
    fun initRetryDialog(): AlertDialog {
        return DialogFactory.createDialog(this, R.string.retry, R.string.cancel, {
            lifecycleScope.launch(Dispatchers.Main) {
                rejoinHMSSession()
            }
        }, {
            exitSession(0L)
        })
    }

    /**
     * Takes a paused poll replay back to live. If the poll timer had paused playback, it restores
     * the pause icon, toggles playback and clears the flag. It then seeks to the live edge,
     * resumes (or rebuilds an ended player) and restarts the controls hide timer. It needs a built
     * player.
     */
    fun resetPollTimer() {
        if (isPollTimerActive) {
            binding?.pollLayout?.resumePause?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_pause_new
                )
            )
            liveExoPlayer.togglePlayback()
            isPollTimerActive = !isPollTimerActive
        }
        liveExoPlayer.seekTo(liveExoPlayer.getLiveEdgePosition())
        resumeOnAvailableStateAfterCompletion()
        invokeTimer()
    }

    /**
     * Students only; the overlay timer is started on the main thread.
     */
    fun startStudentOverlayTimer() {
        if (!isTutor) {
            lifecycleScope.launch(Dispatchers.Main) {
                startOverlayHideTimer()
            }
        }
    }

    /**
     * Removes whatever fragment is in the container and hides the container. With no fragment,
     * nothing changes.
     */
    fun disposeSideMenu() {
        Logger.d(TAG, "disposeSideMenu: ")
        val prev: Fragment? = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        prev?.let {
            supportFragmentManager.beginTransaction()
                .remove(prev)
                .commit()
            binding?.fragmentContainer?.gone()
        }
    }

    /**
     * Retry rejoins the room and exit leaves; both run on the main thread.
     */
    fun initJoinErrorDialog(): AlertDialog {
        return DialogFactory.createDialog(this, R.string.retry, R.string.exit, {
            lifecycleScope.launch(Dispatchers.Main) {
                rejoinHMSSession()
            }
        }, {
            lifecycleScope.launch(Dispatchers.Main) {
                exitSession(0L)
            }
        })
    }

    /**
     * Marks the poll tab selected, clears the other two tab backgrounds, hides the keyboard and
     * hides the info text.
     */
    fun selectPollTab() {
        Logger.d(TAG, "onClick: POLL-PORTRAIT")
        binding?.tabLayout?.let {
            it.firstTab.setBackgroundResource(0)
            it.secondTab.setBackgroundResource(0)
            it.pollTab.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
        }
        hideKeyboard()
        binding?.infoText?.gone()
    }

    /**
     * Stores the URL and builds a player for it on the main thread, so SDK callbacks may call it.
     */
    fun startPlayback(videoUrl:String) {
        Logger.d(TAG, "startPlayback: playerUrl: $videoUrl")
        lifecycleScope.launch(Dispatchers.Main) {
            playerUrl = videoUrl
            initExoPlayer()
        }

    }

    /**
     * Tutors, and students who are on stage or on WebRTC, remove the RTC stats observer. Other
     * students remove the player collector's listener, if the collector was ever made.
     */
    fun disposeStatsObservers() {
        Logger.d(TAG, "disposeStatsObservers: ")
        if (isTutor) {
            HmsSdkHolder.getHmsSdk()?.removeRtcStatsObserver()
        } else {
            // Viewers that are not on an HMS connection report stats through the player collector
            if (!mLiveSessionViewModel.isOnStage() && !mLiveSessionViewModel.isWebRtcSession()) {
                if (::playerEventsCollector.isInitialized) {
                    playerEventsCollector.removeStatsListener()
                }
                return
            }
            HmsSdkHolder.getHmsSdk()?.removeRtcStatsObserver()
        }
    }

    /**
     * Retry rebuilds the player; exit leaves.
     */
    fun initNetworkErrorDialog(): AlertDialog {
        return DialogFactory.createDialog(this, R.string.retry, R.string.exit, {
            lifecycleScope.launch(Dispatchers.Main) {
                restartExoPlayer()
            }
        }, {
            lifecycleScope.launch(Dispatchers.Main) {
                exitSession(0L)
            }
        })
    }

    fun startControlsHideTimer() {
        controlsHideTimer = object : CountDownTimer(3000L, 1000L) {
            override fun onFinish() {
                setControlsVisible(false)
            }

            override fun onTick(millisUntilFinished: Long) {}
        }.start()
    }

    /**
     * Releases the tutor surface, then runs WebRtcViewDisposeTask on the main thread.
     */
    fun disposeWebRtcView() {
        Logger.d(TAG, "disposeWebRtcView: ")
        lifecycleScope.launch(Dispatchers.Main) {
            binding?.tutorSurfaceView?.release()
            WebRtcViewDisposeTask(this@LiveSessionActivity).run()
        }
    }

    /**
     * Ends the class as tutor. The end result observer is installed first, then the V3 or legacy
     * end request goes out. When the result arrives, the dialogs are dismissed,
     * LiveSessionEndEvent (with the recording flag) and any shareability data go on the app's
     * RxBus, and the screen closes after 500 ms.
     */
    fun endLiveSession() {
        AppLogger.d("LiveSessionActivity", "endLiveSession: ")
        dismissNewDialogFragment()
            mLiveSessionViewModel.getEndLiveClassLiveData().observe(this) {
                getSessionDialog()?.dismiss()
                endLiveDialog?.dismiss()
                leaveDialog?.dismiss()
                AppLogger.d("LiveSessionActivity", "insides endLiveSession tutor end: ")
                (this.application as ValmeraApplication).getRxBus().post(LiveSessionEndEvent(isRecording))

                it.data?.shareabilityDialog?.let { it1 -> (this.application as ValmeraApplication).getRxBus().post(it1) }

                exitSession(500L)
            }

        // The V3 request names the entity and session; the legacy one sends the session id and
        // agora type.
        if (mLiveSessionViewModel.isHmsV3() == true) {
            mLiveSessionViewModel.endLiveSessionV3(EndSessionRequest(paramList.entityName, sessionId))
        } else {
            mLiveSessionViewModel.endLiveClass(sessionId, null, agoraType)
        }
    }

    /**
     * True while the live session container is visible.
     */
    fun isLiveSessionShowing(): Boolean {
        var ans = false
        if (binding?.liveSessionContainer?.visibility == View.VISIBLE) {
            ans = true
        }
        AppLogger.d(
            "LiveSessionActivity", "isShowingLiveSessionFragment: $ans"
        )
        return ans
    }

    /**
     * Streams under a minute, unless the user has seeked back, show their current position as the
     * duration, so the bar stays full. For example, duration 45000 and position 30000 give a 30000
     * ms bar with the scrubber at its end. Reads liveExoPlayer, so a player must exist.
     */
    fun updateTimeBar() {
        val player = liveExoPlayer
        val timeBar = binding?.layoutControls?.timeBar
        if (timeBar != null) {
            // Streams shorter than a minute use the current position as their duration
            if (player.getDuration() < 60000L && !isDurationFixed) {
                timeBar.setDuration(player.getCurrentPosition())
            } else {
                timeBar.setDuration(player.getDuration())
            }
            timeBar.setPosition(player.getCurrentPosition())
            timeBar.setBufferedPosition(player.getBufferedPosition())
        }
    }

    /**
     * Calls updateSessionStatus(false) when the live track's camera matches the intent's facing: 1
     * with FRONT, or 0 with BACK. Without an SDK or a track, facing is null and nothing happens.
     */
    fun disableCameraForFacing() {
        val facing = HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.settings?.cameraFacing?.name
        if (cameraFacing == 1 && facing == HMSVideoTrackSettings.CameraFacing.FRONT.name) {
            updateSessionStatus(false)
        } else if (cameraFacing == 0 && facing == HMSVideoTrackSettings.CameraFacing.BACK.name) {
            updateSessionStatus(false)
        }
    }

    /**
     * Called from onDestroy with false. Starts the finish coroutine, posts the end event, releases
     * the SDK, opens the end screen unless isOtherPollingSession, and finishes through
     * closeSession.
     */
    fun leaveSession(isOtherPollingSession: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            FinishActivityCoroutine(this@LiveSessionActivity)()
        }
        (this.application as ValmeraApplication).getRxBus().post(LiveSessionEndEvent(isRecording))
        HmsSdkHolder.release()
        if (!isOtherPollingSession) {
            openEndSessionScreen()
        }
        closeSession()
    }

    /**
     * True only while a snackbar shows one of the three connectivity messages; tutorJoinedSync
     * dismisses it in that case.
     */
    fun isConnectivityMessageShown(): Boolean {
        return snackbar?.isShown == true && (lastErrorMessage == getString(R.string.waiting_for_video) ||
                lastErrorMessage == getString(R.string.no_internet_error) ||
                lastErrorMessage == getString(R.string.tutor_facing_connectivity_issues))
    }

    /**
     * When the participant count is enabled, tutors start with the text for counts 1 and 1.
     */
    fun setDefaultParticipantCountForTutor() {
        if (mLiveSessionViewModel.isParticipantCountEnabled() && isTutor) {
            AppLogger.d("LiveSessionActivity", "setDefaultParticipantCountForTutor: inside if")
            binding?.layoutControls?.tvParticipantCount?.text = mLiveSessionViewModel.getParticipantCountText(1, 1)
        }
    }

    /**
     * Moves a student back to HLS when isZeroLag() is false. The stage views and mic marker reset
     * at once; on the next main loop the speaker icon is restored when audio is on, and the
     * rejoining status shows.
     */
    fun switchStudentToHls() {

        AppLogger.d(
            "LiveSessionActivity",
            "switchStudentToHls: zeroLag?: " + mLiveSessionViewModel.isZeroLag()
        )

        if (mLiveSessionViewModel.isZeroLag() == false) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setOnStage(false)
            mLiveSessionViewModel.getOnStageLiveData().postValue(false)
            resetStageView()
            hideMicStatus()
            this.runDelayed({
                if (mLiveSessionViewModel.isAudioEnabled() == true) {
                    setAudioState(true)
                }
                binding?.layoutControls?.ivStreamIcon?.let { StringUtils.visible(it) }
                binding?.layoutControls?.tvStreamLabel?.let { StringUtils.gone(it) }
                binding?.tvSessionStatus?.let { StringUtils.visible(it) }
                binding?.tvSessionStatus?.text = (getString(R.string.rejoining_the_live_session))
            }, 0)
        }
    }

    /**
     * On the first video frame: hides the status, loaders and overlay, asks a tutor again for
     * missing permissions, and switches to the viewer menu while keeping the local preview.
     */
    override fun onRenderedFirstFrame() {
        AppLogger.d("LiveSessionActivity", "initExoPlayer: onRenderedFirstFrame: ")
        binding?.tvSessionStatus?.let { StringUtils.invisible(it) }
        binding?.loaderView?.visibility = View.GONE
        binding?.overlayView?.visibility = View.GONE
        showPermissionDialog()
        hideLiveClassStudentLoader()
        setMenuVisibility(MenuState.MENU_ITEM_ENTER, true)
    }

    fun isTutorUser(): Boolean = isTutor

    /**
     * Tutors see "end live", students "leave".
     */
    fun updateEndButtonLabel() {
        val buttonText = if (isTutor) getString(R.string.end_live) else getString(R.string.leave)
        binding?.layoutControls?.tvEndSession?.text = buttonText
    }

    /**
     * Students only; zeroLagLiveCoroutine runs on the main thread.
     */
    fun switchStudentViewToZeroLagLive() {
        AppLogger.d("LiveSessionActivity", "switchStudentViewToZeroLagLive: ")
        if (isTutor) return
        lifecycleScope.launch(Dispatchers.Main) {
            this@LiveSessionActivity.zeroLagLiveCoroutine()
        }
    }

    /**
     * Removes this activity as key listener before finishing, so session store changes no longer
     * reach onKeyChanged.
     */
    fun closeSession() {
        mLiveSessionViewModel.getSessionStore()?.removeKeyChangeListener(this)
        this.finish()
    }

    /**
     * Joins through the server. The view model session is initialized, and the V3 or legacy join
     * response is observed: its handler joins the room, and a non-empty HLS URL marks the stream
     * started. The request is then sent with paramList.
     */
    fun joinHmsSession() {
        AppLogger.d("LiveSessionActivity", "call: joinHMSSession: isTutor: $isTutor")
        mLiveSessionViewModel.initSession()
        if (mLiveSessionViewModel.isHmsV3()) {
            val hmsV3Observer = mLiveSessionViewModel.getJoinHmsSessionV3LiveData()
            hmsV3Observer.observe(this) {
                handleJoinHmsResponse(it)
                if (StringUtils.isNotNullOrEmpty(it.data.hms.hlsUrl)) {
                    onHlsUrlAvailable()
                }
            }
        } else {

            val observerParent = mLiveSessionViewModel.getJoinHmsSessionLiveData()
            observerParent.observe(this) {
                it?.let { it1 -> onJoinSessionResponse(it1) }
                if (StringUtils.isNotNullOrEmpty(it.data.hlsUrl)) {
                    onHlsUrlAvailable()
                }
            }
        }

        mLiveSessionViewModel.joinHmsSession(paramList)
    }


    /**
     * Copies the existing session's values. endTime is expectedDuration plus 300 (3600 gives
     * 3900), isWeb and isPollingActive are true for 1, and the header title changes only for a
     * non-empty title. initSession on the view model runs last.
     */
    fun applyExistingSessionData(existingData: ExistingData) {
        expectedDuration = existingData.expectedDuration
        endTime = expectedDuration + 300
        isWeb = existingData.isWeb() == 1
        isPollingActive = existingData.isSchedule() == 1
        entityTitle = existingData.title
        batchCode = existingData.batchCode
        mLiveSessionViewModel.setSessionType(existingData.type)
        mLiveSessionViewModel.setLocalLogEnabled(existingData.isLocalLogEnabled())
        existingData.streamKey?.let {
            mLiveSessionViewModel.setStreamKey(it)
        }

        if (entityTitle != "") binding?.layoutControls?.tvSessionTitle?.text = entityTitle
        mLiveSessionViewModel.initSession()
    }

    /**
     * Stops HLS playback when it is active, then shows the stage, the local preview when the
     * camera is on, and the stream icon.
     */
    fun switchToHandRaiseView() {
        AppLogger.d("LiveSessionActivity", "switchToHandRaiseView: isWebRtc requested:")
        lifecycleScope.launch {
            if (mLiveSessionViewModel.isHlsPlayerActive() == true) {
                stopPlayback()
            }
            showHandRaiseView()
            if (mLiveSessionViewModel.getMediaSettings().cam) {
                binding?.localVideoView?.let { StringUtils.visible(it) }
            }
            binding?.layoutControls?.ivStreamIcon?.let { StringUtils.visible(it) }
            binding?.layoutControls?.tvStreamLabel?.let { StringUtils.gone(it) }
        }
    }

    /**
     * Runs CustomToastCoroutine on the main thread, so callers on SDK threads may use it.
     */
    fun launchSessionTask(action: String, delay: Int?) {
        lifecycleScope.launch(Dispatchers.Main) {
            CustomToastCoroutine(this@LiveSessionActivity, action, delay)()
        }
    }

    /**
     * Toasts the reason, then closes the screen.
     */
    fun showRequiredPermissionMessage() {
        val message =  getString(R.string.required_permission)
        showMessage(message, Toast.LENGTH_LONG)
        closeSession()
    }

    /**
     * Toasts on the main thread with the given length.
     */
    fun showMessage(message: String, type: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            ToastMessageCoroutine(this@LiveSessionActivity, message, type)()
        }
    }

    /**
     * Switches to full screen: sets the view mode, hides the chrome, shows the minimize icon, and
     * constrains the player container to all four edges of videoContainer at full size with no
     * margins on black.
     */
    fun setFullScreenView() {
        AppLogger.d("LiveSessionActivity", "setFullScreenView: ")
        mLiveSessionViewModel.getViewModeController()?.setMode(ViewModeController.ViewMode.FULLSCREEN, mLiveSessionViewModel.getViewModeExtra())
        binding?.rootLayout?.let { StringUtils.hideView(it) }
        binding?.layoutTopBar?.let { StringUtils.hideView(it) }
        setStatusBarVisible()
        binding?.controls?.fullscreenToggle?.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_new_minimize, null
            )
        )
        binding?.controls?.root?.let { StringUtils.hideView(it) }
        binding?.playerContainer?.let { playerContainer ->
            val playerParams = playerContainer.layoutParams as ConstraintLayout.LayoutParams
            playerParams.startToStart = binding?.videoContainer?.id!!
            playerParams.endToEnd = binding?.videoContainer?.id!!
            playerParams.topToTop = binding?.videoContainer?.id!!
            playerParams.bottomToBottom = binding?.videoContainer?.id!!
            // setFitScreenView points endToStart at the root layout id; -1 is ConstraintLayout's unset
            // value, which removes that constraint in full screen.
            playerParams.endToStart = ConstraintLayout.LayoutParams.UNSET
            playerParams.height = MATCH_PARENT
            playerParams.width = MATCH_PARENT
            playerParams.marginStart = 0
            playerParams.marginEnd = 0
            playerParams.topMargin = 0
            playerParams.bottomMargin = 0
            playerContainer.layoutParams = playerParams
        }
        binding?.playerContainer?.let { playerContainer ->
            playerContainer.setBackgroundResource(0)
            playerContainer.setBackgroundColor(resources.getColor(R.color.black))
        }
    }

    /**
     * Returns to fit mode. Chrome and controls show with the maximize icon. The player container
     * runs from videoContainer's start to rootLayout's start with 16 dp margins and a width set by
     * those constraints, on rounded corners. Aspect-fill scaling is stored and applied.
     */
    fun setFitScreenView() {
        AppLogger.d("LiveSessionActivity", "setFitScreenView: ")
        binding?.rootLayout?.let { StringUtils.showView(it) }
        binding?.layoutTopBar?.let { StringUtils.showView(it) }
        hideLocalVideoPreview()
        showOverlayControls(true)
        hideTutorControls(true)
        binding?.controls?.root?.let { StringUtils.showView(it)}
        binding?.controls?.fullscreenToggle?.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_new_maximize, null
            )
        )
        val margin:Int = DisplayUtils.dpToPx(16.toFloat()).toInt()
        binding?.playerContainer?.let { playerContainer ->
            val playerParams = playerContainer.layoutParams as ConstraintLayout.LayoutParams
            playerParams.startToStart = binding?.videoContainer?.id!!
            playerParams.endToStart = binding?.rootLayout?.id!!
            playerParams.topToTop = binding?.videoContainer?.id!!
            playerParams.bottomToBottom = binding?.videoContainer?.id!!
            playerParams.height = MATCH_PARENT
            playerParams.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            playerParams.marginStart = margin
            playerParams.marginEnd = margin
            playerParams.topMargin = margin
            playerParams.bottomMargin = margin
            playerContainer.layoutParams = playerParams
        }
        binding?.playerContainer?.setBackgroundResource(R.drawable.less_rounded_corners)
        val scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL
        mLiveSessionViewModel.setScalingType(scalingType.name)
        binding?.renderer?.setScalingType(scalingType)
    }

    /**
     * Leaves the room and finishes the screen on success or failure; a failure is reported first.
     */
    fun handleEndRoomError() {
        HmsSdkHolder.getHmsSdk()?.leave(object : HMSActionResultListener {
            override fun onError(error: HMSException) {
                reportHmsError(error, AnalyticsErrorCode.HMS_ERR_END_ROOM)
                finishSession()
            }

            override fun onSuccess() {
                finishSession()
            }
        })
    }

    /**
     * Toasts the settings hint, then closes the screen.
     */
    fun showEnablePermissionsMessage() {
        val message =  getString(R.string.enable_permissions_from_settings)
        showMessage(message, Toast.LENGTH_SHORT)
        closeSession()
    }

    /**
     * Sends a live_error event with the error code name, class state, agora type, description, the
     * room's HLS running state when known, and the exception texts when present.
     */
    fun reportLiveError(e: Exception?, errorCode: AnalyticsErrorCode, errorMessage: String) {
        val properties = HashMap<String, Any?>().apply {
            put("errorType", errorCode.name)
            put("classStarted", mLiveSessionViewModel.isClassStarted())
            put("isAgora", agoraType.toString())
            put("description", errorMessage)
            HmsSdkHolder.getHmsSdk()?.room?.hlsStreamingState?.let { put("hmsStreamingState", it.running) }
            e?.localizedMessage?.let { put("message", it) }
            e?.message?.let { put("localisedMsg", it) }
        }
        Analytics.sendEvent("live_error", properties, this)
    }

    /**
     * Like reportLiveError for SDK errors: the code is appended to both messages, and the
     * exception's own analytics properties are merged in.
     */
    fun reportHmsError(e: HMSException, errorCode: AnalyticsErrorCode) {
        val properties = HashMap<String, Any?>().apply {
            put("errorType", errorCode.name)
            put("classStarted", mLiveSessionViewModel.isClassStarted())
            put("isAgora", agoraType.toString())
            HmsSdkHolder.getHmsSdk()?.room?.hlsStreamingState?.let { put("hmsStreamingState", it.running) }
            e.localizedMessage?.let { put("localisedMsg", it + e.code) }
            put("message", e.message + e.code)
            putAll(e.toAnalyticsProperties())
        }
        Analytics.sendEvent("live_error", properties, this)
    }

    /**
     * true hides overlayImage and refetches the session details; false shows it.
     */
    fun setOverlayVisible(showOverlayImage: Boolean) {
        if(showOverlayImage){
            binding?.overlayImage?.let { StringUtils.hideView(it) }
            fetchSessionDetails()
        }
        else binding?.overlayImage?.let { StringUtils.showView(it) }
    }

    /**
     * Handles only ExoPlaybackException errors, and each type ends in
     * liveExoPlayer.handlePlayerError with the class state and the room's HLS running flag (null
     * without an SDK). Source errors first re-prepare the stream URL when the class has started
     * and the view model allows a retry. Renderer errors schedule a check two seconds later that
     * restarts the player when the renderer is not ready and no player is attached.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (error is ExoPlaybackException) {
            val isSdkRunning = HmsSdkHolder.getHmsSdk()?.room?.hlsStreamingState?.running
            when (error.type) {
                TYPE_SOURCE -> {
                    AppLogger.e("LiveSessionActivity","onPlayerError: TYPE_SOURCE: ${error.sourceException.message}")
                    if(mLiveSessionViewModel.isClassStarted() && mLiveSessionViewModel.canRetryStream()) {
                        liveExoPlayer.preparePlayer(
                            lifecycleScope,
                            mLiveSessionViewModel.getStreamUrl(),
                            true
                        )
                    }
                    liveExoPlayer.handlePlayerError(
                        error,
                        false,
                        mLiveSessionViewModel.isClassStarted(),
                        agoraType,
                        isSdkRunning
                    )
                }
                TYPE_RENDERER -> {
                    AppLogger.e("LiveSessionActivity","onPlayerError: TYPE_RENDERER: ${error.rendererException.message}")
                    runDelayed({
                        if(!isRendererReady()&&!isRendererAlive()) {
                            setRendererRetry(true)
                            retryRenderer()
                        }
                    },2000)
                    liveExoPlayer.handlePlayerError(
                        error,
                        false,
                        mLiveSessionViewModel.isClassStarted(),
                        agoraType,
                        isSdkRunning
                    )
                }
                TYPE_UNEXPECTED -> {
                    AppLogger.e("LiveSessionActivity","onPlayerError: TYPE_UNEXPECTED: ${error.unexpectedException.message}")
                    liveExoPlayer.handlePlayerError(
                        error,
                        false,
                        mLiveSessionViewModel.isClassStarted(),
                        agoraType,
                        isSdkRunning
                    )
                }
                TYPE_REMOTE -> {
                    AppLogger.e("LiveSessionActivity","onPlayerError: TYPE_REMOTE: ${error.message}")
                    liveExoPlayer.handlePlayerError(
                        error,
                        false,
                        mLiveSessionViewModel.isClassStarted(),
                        agoraType,
                        isSdkRunning
                    )
                }
            }
        }
    }

    /**
     * Passes an audio codec failure to the player with the same class and room state as
     * onPlayerError.
     */
    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
        val isSdkRunning = HmsSdkHolder.getHmsSdk()?.room?.hlsStreamingState?.running
        liveExoPlayer.handleAudioCodecError(
            audioCodecError,
            false,
            mLiveSessionViewModel.isClassStarted(),
            agoraType,
            isSdkRunning
        )
    }

    // Parses an "mm:ss" timer and checks the attendees every five seconds.
    fun monitorSessionPeriodically(sessionTime: String) {
        try {
            val time = sessionTime.split(":")
            val minutes = time[0].trim().toInt()
            val seconds = time[1].trim().toInt()
            // "12:35" gives 755 seconds, a multiple of 5 with nonzero seconds, so it is checked;
            // "12:00" is skipped because its seconds are 0.
            val actualTime = (minutes * 60) + seconds
            if (seconds != 0 && actualTime % 5 == 0) {
                // Several ticks can carry the same time, so each second value is checked once.
                if (mLiveSessionViewModel.getLastCheckedTime() != actualTime) {
                    mLiveSessionViewModel.setLastCheckedTime(actualTime)
                    val manager = SessionManager.getInstance()
                    // With at most one attendee left, the tutor is asked to end the class.
                    if (manager.getAttendees().size <= 1) {
                        AppLogger.d(
                            "LiveSessionActivity",
                            "monitorSessionPeriodically: no-attendees"
                        )
                        showEndSessionDialog()
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.e("LiveSessionActivity", "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    /**
     * V3 version of applyExistingSessionData. It sets the same fields and the same endTime of 300
     * plus expectedDuration, parses the type through LiveSessionType, puts the title on the
     * controls title view, and calls onSessionDataLoaded instead of initSession.
     */
    fun applyExistingSessionData(v4: ExistingDataV3) {
        expectedDuration = v4.expectedDuration
        endTime = 300 + expectedDuration
        isWeb = v4.isWeb == 1
        isPollingActive = v4.isSchedule == 1
        entityTitle = v4.title
        batchCode = v4.batchCode
        v4.type?.let { mLiveSessionViewModel.setSessionType(LiveSessionType.getInstance().parseType(it)) }
        mLiveSessionViewModel.setLocalLogEnabled(v4.isLocalLogEnabled)
        if(v4.streamKey != null) mLiveSessionViewModel.setStreamKey(v4.streamKey)
        if (entityTitle != "") binding?.controls?.titleView?.setText(entityTitle)
        mLiveSessionViewModel.onSessionDataLoaded()
    }

    /**
     * MENU_ITEM_ENTER hides the hand raise and tutor status views, and the local preview unless
     * preserveLocalPreview; it shows the live tag or the promo state. MENU_ITEM_COLLAPSE shows the
     * tutor's controls. After either, an HMS connection overrides the status texts: only a tutor
     * keeps the mic text, and the camera and student texts hide.
     */
    fun setMenuVisibility(state: Int, preserveLocalPreview: Boolean = false) {
        AppLogger.d(TAG, "setMenuVisibility: $state")
        when (state) {
            MenuState.MENU_ITEM_ENTER -> {
                AppLogger.d(TAG, "setMenuVisibility: hiding handraise icons")
                binding?.handRaiseView?.visibility = View.GONE
                binding?.controls?.ivVideoStatus?.hide()
                binding?.controls?.ivMicStatus?.hide()
                if (!preserveLocalPreview)
                    hideLocalVideoPreview()
                binding?.controls?.ivAspectRatio?.show()
                binding?.controls?.tvAspectRatio?.makeInvisible()
                binding?.tvTutorMic?.hide()
                binding?.tvTutorCam?.hide()
                binding?.tvStudentStatus?.show()
                if (mLiveSessionViewModel.isRecordedSession()) {
                    binding?.controls?.ivVideoQuality?.hide()
                    binding?.controls?.tvLiveTag?.show()
                } else {
                    // An undismissed promo turns the tutor mic view on and runs the seek UI task
                    // instead of showing the live tag.
                    if (mLiveSessionViewModel.hasPromo() && !mLiveSessionViewModel.isPromoDismissed()) {
                        binding?.controls?.let {
                            setTutorMicEnabled(true)
                            seekToTime()
                        }
                    }
                    else {
                        binding?.controls?.tvLiveTag?.show()
                        setTutorMicEnabled(false)
                    }
                }
                hideMicStatus()
                binding?.controls?.tvWifiQuality?.makeInvisible()
                if (DeviceUtils.isTablet(resources))
                    binding?.controls?.ivDots?.hide()
            }
            MenuState.MENU_ITEM_COLLAPSE -> {
                binding?.tvTutorMic?.show()
                binding?.tvTutorCam?.show()
                resetHandRaiseView()
                binding?.tvStudentStatus?.hide()
                binding?.localVideoRenderer?.show()
                binding?.controls?.apply {
                    this.ivAspectRatio.hide()
                    this.tvAspectRatio.hide()
                    this.ivVideoQuality.hide()
                    this.ivMuteStatus.show()
                    this.ivVideoStatus.show()
                    this.tvWifiQuality.show()
                    this.tvLiveTag.hide()
                    this.ivDots.show()
                }
                setTutorMicEnabled(false)
                binding?.statusBanner?.hide()
            }
        }
        if (mLiveSessionViewModel.isHmsConnected()) {
            if (isTutor) {
                binding?.tvTutorMic?.show()
            }
            else {
                binding?.tvTutorMic?.hide()
            }
            binding?.tvTutorCam?.hide()
            binding?.tvStudentStatus?.hide()
        }

    }

    fun setHandRaiseVisibility(show: Boolean) {
        if (show)
            binding?.ivHandRaise?.hide()
        else
            binding?.ivHandRaise?.show()
    }


    /**
     * After the base class has handled the list, the installed apps are checked on a main scope.
     * Any harmful ones stop the class through stopForBlockedApps.
     */
    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        AppLogger.d(TAG,"onBlockedPackagesFetched")
        super.onBlockedPackagesFetched(blockedPackages)
        MainScope().launch {
            BlockedPackagesChecker(this@LiveSessionActivity).check(blockedPackages, object : BlockedPackagesCallBack {
                override fun onHarmfulPackages(harmfulPackageNames: List<String>) = stopForBlockedApps(harmfulPackageNames)
            })
        }
    }

    /**
     * Parses the local peer's metadata JSON. Returns null without an SDK, a local peer or
     * metadata.
     */
    fun getStudentMetaData(): HmsStudentMetaData? {
        val hmssdk = HmsSdkHolder.getHmsSdk()
        val jsonString: String? = hmssdk?.localPeer?.metadata
        val gson = GsonBuilder().create()
        return if (jsonString != null) gson.fromJson(
            jsonString,
            HmsStudentMetaData::class.java
        ) else null
    }

    /**
     * Reads the third colon-separated field of timerText as seconds, so "10:42:35" gives 35. A
     * missing field or a non-numeric value throws, and the catch below only logs it.
     */
    fun hideControlsPeriodically(timerText: String) {
        try {
            val secs: String = timerText.split(":")[2].trim()

            val value = secs.toInt()

            // Every fifth second the controls hide, unless the view model's lastMonitorMinute
            // equals that second. "10:42:35" hides them; "10:42:36" does not.
            if (value % 5 == 0) {
                if (mLiveSessionViewModel.lastMonitorMinute() != value) {
                    binding?.controls?.root?.hide()
                }
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "monitorSessionPeriodically: ERROR: ${e.message}")
        }
    }

    /**
     * Sets the status text for the camera state and shows the tutor card when the camera is off.
     */
    fun updateCamStatus(status: HMSMetaDataValues) {
        setStatusText(formatStatus(status.cam, true))
        Log.i("##", "3")
        updateTutorAudioVideoVisibility(!status.cam)

    }

    /**
     * Acts only when a microphone is available. A tutor's isMuted goes to SessionManager when
     * connected to HMS, otherwise to the view model. A student's tap ignores isMuted and toggles:
     * the current muted state is inverted and broadcast.
     */
    fun setMuteStatus(isMuted: Boolean) {
        if (mLiveSessionViewModel.isMicAvailable()) {
            AppLogger.d(TAG, "setMuteStatus onClick: MUTE STATUS $isMuted")
            if (isTutor) {
                if (mLiveSessionViewModel.isHmsConnected())
                    SessionManager.getInstance().setAudioMuted(isMuted)
                else
                    mLiveSessionViewModel.setMuted(isMuted)
            }
            else
                postStudentAudioStatus(!mLiveSessionViewModel.isMuted())

        }
    }


    /**
     * Skipped for audio-only sessions; the tutor card update runs on the main thread.
     */
    fun updateSessionStatus(isAudioOn: Boolean) {
        if (!isAudioOnly)
            lifecycleScope.launch(context = Dispatchers.Main) {
                updateTutorAudioVideoVisibility(isAudioOn)
            }
    }

    /**
     * An unread count above 0 with the chat sheet hidden shows the badge, capped at "99+": 150
     * shows "99+", 42 shows "42". With the sheet visible, the badge is cleared instead. A count of
     * 0 or less hides the badge and shows the microphone button.
     */
    fun observeChatCount() {
        AppLogger.d(TAG, "observeChatCount: ")
        SessionManager.getInstance().chatCount().observe(this, Observer {
            if (it > 0) {
                if (!eventTracker.isVisible) {
                    binding?.chatCount?.show()
                    if (it > 99) {
                        binding?.chatCount?.text = "99+"
                        showMessageCount("99+")
                    } else {
                        binding?.chatCount?.text = it.toString()
                        showMessageCount(it.toString())
                    }
                } else SessionManager.getInstance().clearChatBadge()
            } else {
                if (it > 99) binding?.chatCount?.text = "99+" else binding?.chatCount?.text =
                    it.toString()
                binding?.chatCount?.hide()
                toggleMicrophone(true)
            }
        })
    }


    /**
     * Registers the view model observers. Observer mode skips the option, answer and metadata
     * ones. The metadata observer applies the blocked list, mic, camera, hand raise and chat
     * state; the rest handle fragment changes, grid size, course details, session end, course
     * info, tutor camera and mic, and loading. initChatView runs last. onResume calls this method
     * again after the first resume.
     */
    fun setObservers() {
        AppLogger.d("LiveSessionActivity", "setObservers: ")
        if (!mLiveSessionViewModel.isObserverMode()) {
            mLiveSessionViewModel.getOptionData().observe(this, { optionData: OptionData ->
                optionSelectionUpdate(optionData)
            })

            mLiveSessionViewModel.getAnswerAction().observe(this, { actionType ->
                answerAction(actionType)
            })

            mLiveSessionViewModel.getMetaDataValues().observe(this, { hmsMetaDataValues: HMSMetaDataValues? ->
                // Set when the current user is in the room's blocked list
                var isBlocked = false
                // Blocked users lose hand raise. Unblocked users get the button back when hand
                // raise is enabled and its layout shows, or lose it when hand raise is off.
                // Nothing changes while the session is closing.
                if (hmsMetaDataValues != null && hmsMetaDataValues.blocked != null) {
                    isBlocked =
                        hmsMetaDataValues.blocked.contains(dataManager.getUserId().toString())

                    if (!isSessionClosing()) {
                        if (isBlocked) {
                            withdrawHandRaise()
                            setHandRaiseBlocked(true)
                        } else {
                            if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                                if (binding?.handRaiseLayout?.visibility == View.VISIBLE)
                                    binding?.ivHandRaise?.show()
                            } else {
                                withdrawHandRaise()
                                setHandRaiseBlocked(true)
                            }
                        }
                    }
                }

                val micStatus = hmsMetaDataValues!!.mic
                AppLogger.d("LiveSessionActivity", "micStatus : $micStatus")
                updateMicStatus(!micStatus)
                setStatusText(formatStatus(hmsMetaDataValues.cam, isTutor))


                val cameraStatus = hmsMetaDataValues.cam
                AppLogger.d("LiveSessionActivity", "camStatus : $cameraStatus")
                updateCameraStatus(cameraStatus)
                setStatusText(formatStatus(cameraStatus, isTutor))
                if (mLiveSessionViewModel.isTutorVideoPinned()) {
                    refreshVideoLayout()
                } else {
                    Log.i("##", "1")
                    showTutorPlaceholder(!cameraStatus)
                }
                AppLogger.d(
                    "LiveSessionActivity",
                    "setObservers: calling tutorCameraStatusUpdateToStudentSite(): 1"
                )
                tutorCameraStatusUpdateToStudentSite(cameraStatus)


                // With the room's hand raise on, the hand counts as raised; otherwise the view
                // model's current value is kept.
                var handRaised = true
                if (!hmsMetaDataValues.hr) {
                    handRaised = mLiveSessionViewModel.isHandRaised()
                }
                mLiveSessionViewModel.setHandRaised(handRaised)
                // isBlocked stays false when the metadata has no blocked list, so only the
                // visibility and enabled checks decide here.
                if (hmsMetaDataValues.hr) {
                    if (isBlocked) {
                        resetHandRaiseView()
                    } else if (binding?.handRaiseLayout?.visibility == View.VISIBLE) {
                        if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                            binding?.ivHandRaise?.show()
                        } else {
                            resetHandRaiseView()
                        }
                    } else {
                        resetHandRaiseView()
                    }
                } else {
                    resetHandRaiseView()
                }

                // Chat events follow the room's chat flag unless the session is closing.
                val roomChatStatus = hmsMetaDataValues.chat
                if (!isSessionClosing()) {
                    if (roomChatStatus)
                        SessionManager.getInstance().getEventBus().post(ChatEnabledEvent())
                    else
                        SessionManager.getInstance().getEventBus().post(ChatDisabledEvent())
                }

            })
        }

        mLiveSessionViewModel.getRoomStatus().observe(this, { })

        // ChatFragment hides the progress view and RoomFragment hides the room icon; every
        // fragment change recalculates the controls.
        mLiveSessionViewModel.getFragmentChangeEvent().observe(this, {
            if (it == "ChatFragment") {
                hideProgress()
            } else if (it == "RoomFragment") {
                binding?.ivRoomIcon?.hide()
            }
            onFragmentChanged()
        })

        mLiveSessionViewModel.getHideControlsEvent().observe(this, {
            binding?.controlsBinding?.root?.hide()
        })

        mLiveSessionViewModel.getGridSize().observe(this, { viewMode: Int ->
            setGridSizeUI(viewMode)
            refreshGrid()
        })

        // A course id other than -1 opens the COURSE_DETAILS deep link with the id as paramOne and
        // "1" as paramFive, then logs the opening.
        mLiveSessionViewModel.getCourseDetailsEvent().observe(this, { data: LiveCourseDetails? ->
            val id = data?.metaData?.id ?: -1
            if (id != -1) {
                val model =
                    DeeplinkModel()
                model.screen = "COURSE_DETAILS"
                model.paramOne = id.toString()
                model.paramFive = "1"
                DeeplinkHelper.openDeeplink(this, model, null)
                onCourseDetailsOpened()
            }
        })

        mLiveSessionViewModel.getEndSessionEvent().observe(this, {
            endSession()
        })

        // Stores the course, and shows its name only when a course is attached and its info is not
        // hidden.
        mLiveSessionViewModel.getLiveSessionCourseDetails().observe(this, {
            mLiveSessionViewModel.setCourse(it.data.course)
            if (mLiveSessionViewModel.isCourseAttached() && !mLiveSessionViewModel.isCourseInfoHidden()) {
                binding?.tvCourseInfo?.show()
                binding?.courseInfoBinding?.tvCourseName?.show()
                binding?.courseInfoBinding?.tvCourseName?.text = it.data.course?.details?.name
            }
        })

        mLiveSessionViewModel.getTutorCameraEnabled().observe(this, {
            it?.let {
                AppLogger.d("LiveSessionActivity", "updateUiOnTutorCameraEnabled")
                updateUiOnTutorCameraEnabled(it)
            }
        })

        mLiveSessionViewModel.getTutorMicEnabled().observe(this, {
            it?.let {
                AppLogger.d("LiveSessionActivity", "updateUiOnTutorMicEnabled")
                updateMicState(it)
            }
        })

        // null values are ignored.
        mLiveSessionViewModel.getLoadingState().observe(this, {
            if (it != null) {
                if (it) {
                    showProgress()
                } else {
                    hideProgress()
                }
            }
        })
        initChatView()
    }

    // Asks for the seats from 0 up to the current peer count
    fun requestSeatRefresh() {
        // Existing sessions only, and not in observer mode.
        if (sessionToken == "1" && !mLiveSessionViewModel.isObserverMode()) {
            SessionManager.getInstance().getEventBus().post(SeatRangeEvent(0, SessionManager.getInstance().peers.size))
        }
    }

    /**
     * Builds the three alert dialogs before observing, so each observer finds its dialog.
     * Connection errors use the message, or a fallback when it is null or empty: online in the
     * join error dialog, offline as a toast. Generic errors always go to the retry dialog.
     */
    fun observeErrors() {
        AppLogger.d(TAG, "observeError: ")
        activeDialog = createActiveDialog()
        errorDialog = createErrorDialog()
        dialog = createDialog()
        mLiveSessionViewModel.getConnectionError().observe(this) { message ->
            if (isInternetConnected()) {
                activeDialog?.let {
                    AlertHelper.showMessage(
                        it, if (message != null && message.isNotEmpty())
                            message
                        else
                            getString(R.string.something_went_wrong_try_again)
                    )
                }
            } else showError(
                if (message != null && message.isNotEmpty()) {
                    message
                } else {
                    getString(R.string.something_went_wrong_try_again)
                }
            )
        }
        mLiveSessionViewModel.getGenericError().observe(this) { message ->
            dialog?.let {
                AlertHelper.showMessage(
                    it, if (message != null && message.isNotEmpty())
                        message
                    else
                        getString(R.string.something_went_wrong_try_again)
                )
            }
        }
        // Failed requests. Online, the matching dialog shows the message or a fallback, and the
        // screen closes through exitSession(0L). Offline, showSessionError shows a snackbar. A
        // failed join also clears the joining state.
        mLiveSessionViewModel.getErrorResponses().observe(this) { responses ->
            // 0: joining failed, 1: starting failed, 2: ending failed
            when (responses.code) {
                1 -> {
                    if (isInternetConnected()) {
                        activeDialog?.let { ad ->
                            AlertHelper.showMessage(
                                ad,
                                if (responses.message.isValid())
                                    responses.message
                                else
                                    getString(R.string.failed_to_start_the_live_session)
                            )
                        }
                        exitSession(0L)
                    } else showSessionError(
                        responses.code,
                        if (responses.message.isValid())
                            responses.message
                        else
                            getString(R.string.failed_to_start_the_live_session)
                    )
                }

                2 -> {
                    if (isInternetConnected()) {
                        errorDialog?.let { ed ->
                            AlertHelper.showMessage(
                                ed,
                                if (responses.message.isValid())
                                    responses.message
                                else
                                    getString(R.string.failed_to_end_the_live_session)
                            )
                        }
                        exitSession(0L)
                    } else showSessionError(
                        responses.code,
                        if (responses.message.isValid())
                            responses.message
                        else
                            getString(R.string.failed_to_start_the_live_session)
                    )
                }

                0 -> {
                    setJoinFailed(true)

                    if (isInternetConnected()) {
                        activeDialog?.let { ad ->
                            AlertHelper.showMessage(
                                ad,
                                if (responses.message.isValid())
                                    responses.message
                                else
                                    getString(R.string.failed_to_join_the_live_session)
                            )
                        }
                        exitSession(0L)
                    } else showSessionError(
                        responses.code,
                        if (responses.message.isValid())
                            responses.message
                        else
                            getString(R.string.failed_to_start_the_live_session)
                    )
                }
            }
        }
    }

    /**
     * Rebuilds pollResults from the HMS result (index, percent and selection for each option) and
     * passes it to setPollResult.
     */
    fun updatePollResults(it: PollResultDataHMS) {
        if(pollResults.size > 0){
            pollResults.clear()
        }
        for(value in it.options){
            pollResults.add(PollResultData(value.index,value.percent,value.selection))
        }
        setPollResult(pollResults)
    }

    /**
     * HR_REQ shows the raised student icon through Glide, and HR_ACC the cancel icon. Any other
     * state shows the default icon and, when the room's hand raise is off, also clears the raised
     * flag and hides the button.
     */
    fun updateHandRaiseIcon(handRaiseState: HandRaiseState) {
        when  (handRaiseState) {
            HandRaiseState.HR_REQ -> {
                binding?.ivHandRaise?.let {
                    Glide.with(this)
                        .load(R.drawable.ic_new_hand_raise_student)
                        .into(it)
                }
            }
            HandRaiseState.HR_ACC -> {
                binding?.ivHandRaise?.let {
                    it.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ic_new_hand_raise_cancel,
                            theme
                        )
                    )
                }
            }
            else -> {
                if(!mLiveSessionViewModel.getMetaDataValues().hr) {
                    mLiveSessionViewModel.setHandRaised(false)
                    resetHandRaiseView()
                }
                binding?.ivHandRaise?.let {
                    it.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ic_new_hand_raise,
                            theme
                        )
                    )
                }
            }
        }
    }

    // Tutors get audio with optional hardware echo cancelling and video; others get audio only
    fun buildTrackSettings(): HMSTrackSettings {
        return if(isTutor) {
            HMSTrackSettings.Builder()
                .audio(HMSAudioTrackSettings.Builder().setUseHardwareAcousticEchoCanceler(isTutor && mLiveSessionViewModel.isEchoCancellationEnabled()).build())
                .video(HMSVideoTrackSettings.Builder().disableAutoResize(true).build())
                .build()
        } else {
            HMSTrackSettings.Builder()
                .audio(HMSAudioTrackSettings.Builder().setUseHardwareAcousticEchoCanceler(false).build())
                .build()
        }
    }

    /**
     * Listens to the store keys that onKeyChanged handles; a key missing from this list never
     * reaches it. Skipped when the view model disables the session store. The result callbacks do
     * nothing.
     */
    fun registerKeyChangeListener() {
        if (!mLiveSessionViewModel.isSessionStoreDisabled()) {
            mLiveSessionViewModel.getSessionStore()?.addKeyChangeListener(
                arrayListOf(
                    "pin",
                    "pc",
                    "blocked",
                    "hr",
                    "mic",
                    "cam",
                    "chat",
                    "dualVideos",
                    "screenshare",
                    "pollLeaderboardResult"
                ), this, object : HMSActionResultListener {
                    override fun onError(error: HMSException) {
                    }

                    override fun onSuccess() {
                    }
                }
            )
        }
    }

    /**
     * Writes results into the current poll's options. With an empty list, it first adds a zero row
     * per option with indexes "0", "1", and so on. Each option is named "A.", "B." and so on, and
     * takes percent and selection from the row whose index equals its own; options without a
     * matching row keep their values. Without a poll, nothing is stored.
     */
    fun setPollResult(resultList : ArrayList<PollResultData>) {

        if (resultList.size == 0 && createdPollData != null) {
            var i=0
            createdPollData?.optionList?.forEach { _ ->
                resultList.add(PollResultData(i.toString(),0f,0))
                i++
            }
        }

        var alphabet = 65

        createdPollData?.optionList?.let { optionList ->
            optionList.forEach {
                it.name = alphabet.toChar().toString() + "."
                val matchResult = resultList.firstOrNull { pollResult ->
                    pollResult.index == it.index
                }
                matchResult?.let { pollRes ->
                    it.percent = pollRes.percent
                    it.selection = pollRes.selection
                }
                alphabet++
            }

            analyticsTracker.setPollLoading(false)
            mLiveSessionViewModel.updatePollData(createdPollData, true)

            Log.i(TAG, "setPollResult: Poll Result Data ==> $createdPollData")
        }
    }

    /**
     * Withdraws according to the local metadata: HR_ACC becomes HR_REQ_ACC_WITHDRAW, and HR_REQ
     * becomes HR_REQ_WITHDRAW. Any other status sends nothing and leaves the request flag.
     */
    fun withdrawHandRaise() {
        when  (getStudentMetaData()?.handraiseStatus) {
            "HR_ACC" -> HandRaiseState.HR_REQ_ACC_WITHDRAW
            "HR_REQ" -> HandRaiseState.HR_REQ_WITHDRAW
            else -> null
        }?.let {
            mLiveSessionViewModel.sendHandRaiseState(it)
            mLiveSessionViewModel.setHandRaiseRequested(false)
        }
    }

    /**
     * Reads the launch extras. The SDK instance comes from the view model. LIVE_SESSION_ID is used
     * unless it is empty or the text "null". Camera and mic default to on. A valid PARAM_LIST
     * overrides the session id (when it has one), the entity id (from its first entity, -1 without
     * one) and the title.
     */
    fun readIntentData() {
        AppLogger.d(TAG, "getIntentData: ")
        mLiveSessionViewModel.setPcSession(intent.getBooleanExtra("PARAM_PC_SESSION", false))
        mLiveSessionViewModel.applySessionConfig(mLiveSessionViewModel.getSessionConfig())

        sessionToken = intent.getStringExtra("PARAM_IS_EXISTING_SESSION")
        whoCalledMe = intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""
        isTrialClass = intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false)
        agoraType = intent.getIntExtra("PARAM_IS_AGORA", -1)

        mLiveSessionViewModel.setAgoraType(agoraType)
        HmsSdkHolder.setHmsSdk(mLiveSessionViewModel.getHmsSdk())
        if (sessionToken.equals("0")) {
            entityId = intent.extras?.getInt("PARAM_ENTITY_ID")?: 0
            mLiveSessionViewModel.setEntityType(intent.extras?.getInt("PARAM_TYPE")?: 0)
            entityTitle = intent.extras?.getString("PARAM_TITLE") ?: ""
        } else {
            if (sessionToken == null) {
                sessionToken = "0"
            }
        }
        if (intent.getStringExtra("LIVE_SESSION_ID")
                .isValid() && intent.getStringExtra("LIVE_SESSION_ID") != "null"
        ) {
            sessionId = intent.getStringExtra("LIVE_SESSION_ID")?.toInt() ?: -1
        }

        mLiveSessionViewModel.getMetaDataValues().cam = intent.getBooleanExtra("PARAM_VIDEO_TYPE", true)
        mLiveSessionViewModel.getMetaDataValues().mic = intent.getBooleanExtra("PARAM_MIC_TYPE", true)
        cameraFacing = intent.extras?.getInt("PARAM_CAMERA_TYPE") ?: 0
        playerUrl = "${dataManager.getProfileId()}"

        paramListExtra = intent.getStringExtra("PARAM_SCREEN_TYPE")

        if (intent.getStringExtra("PARAM_LIST") != null && "${intent.getStringExtra("PARAM_LIST")}" != "null" && "${intent.getStringExtra("PARAM_LIST")}".isNotEmpty()) {

            val paramList: String = "${intent.getStringExtra("PARAM_LIST")}"
            this.paramList =
                Gson().fromJson(paramList, ParamList::class.java)
            sessionId = this.paramList.sessionId ?: this.sessionId
            entityId = Integer.parseInt(this.paramList.entityIds?.get(0) ?: (-1).toString())
            entityTitle = "${this.paramList.entityName}"
        }

    }

    /**
     * Connects the HMS player stats collector to the current ExoPlayer and forwards each stats
     * update to the view model. Does nothing without an SDK, and needs a built player.
     */
    fun setupPlayerEventsCollector() {
        val initConfig = InitConfig(2000)
        if (HmsSdkHolder.getHmsSdk() == null) return
        playerEventsCollector = PlayerEventsCollector(HmsSdkHolder.getHmsSdk(), initConfig)
        playerEventsCollector.setExoPlayer(liveExoPlayer.getPlayer())
        playerEventsCollector.addStatsListener(object : PlayerStatsListener {
            override fun onError(error: HMSException) {
                AppLogger.d(TAG, "onError: ${error.message}")
            }

            override fun onEventUpdate(playerStatsModel: PlayerStatsModel) {
                AppLogger.d(TAG, "onEventUpdate: $playerStatsModel")
                mLiveSessionViewModel.updatePlayerStats(playerStatsModel)
            }
        })
    }

    /**
     * After a join, restores the poll from the tutor peer, whose role name is tutor in any case.
     * Its metadata's poll is shown without auto submit, and its results are applied unless polls
     * are locked. No tutor or no metadata does nothing; bad JSON is logged.
     */
    private fun setPollResultOnReJoin() {
        AppLogger.d(TAG, "setPollResultOnReJoin: called")

        val tutorPeer = HmsSdkHolder.getHmsSdk()?.peers?.find {
            it.hmsRole.name.equals("tutor", ignoreCase = true)
        }

        AppLogger.d(TAG, "Peer Name: ${tutorPeer?.name} || Peer Role: ${tutorPeer?.hmsRole?.name} || metaData: ${tutorPeer?.metadata}")

        val metadata = tutorPeer?.metadata
        if (!metadata.isNullOrEmpty()) {
            try {
                val data = Gson().fromJson(metadata, HMSMetaData::class.java)

                showPoll(data.poll, false)

                data.pollResults?.let {
                    if (isPollLocked) return@let
                    updatePollResults(it)
                }

            } catch (e: Exception) {
                AppLogger.e(TAG, "setPollResultOnReJoin: ERROR: ${e.message}")
            }
        }
    }


    /**
     * Runs SeekUiUpdateTask on the main thread. seekTo and isPlay default to null and false.
     */
    private fun seekToTime(seekTo: Long? = null, isPlay: Boolean = false) {
        lifecycleScope.launch(Dispatchers.Main) {
            val value = SeekUiUpdateTask(this@LiveSessionActivity,seekTo, isPlay)
            value.run()
        }
    }

    fun getMessageModel(): MessageModel {
        return attendeeLazy
    }

    /**
     * On each network status of false, posts InternetRetryCallback at once. It then marks the
     * internet lost when isInternetConnected() still says connected, or shows the network dialog
     * otherwise. Started only after the permissions are granted.
     */
    private fun observeInternetConnection() {
        AppLogger.d(TAG, "observeInternetConnection: ")
        mLiveSessionViewModel.internetConnection?.networkStatus?.observe(this@LiveSessionActivity) {
            mLiveSessionViewModel.setNetworkAvailable(mLiveSessionViewModel.internetConnection?.isNetworkAvailable == true)

            if (it == false) {
                postDelayedTask(InternetRetryCallback(this@LiveSessionActivity), 0L)

                if (isInternetConnected()) {
                    this@LiveSessionActivity.setInternetLost(true)
                    mLiveSessionViewModel.onInternetLost(true)
                } else {
                    this@LiveSessionActivity.showInternetDialog(true)
                }
            }
        }
    }


    /**
     * Volume slider from 0 to 10, starting at the view model's volume. 0 is not allowed and is
     * moved back to 1. The value goes to the remote HMS audio track as is and to the player
     * divided by 10, so 7 gives 7.0 and 0.7.
     */
    private fun setSeekBar() {
        AppLogger.d(TAG, "setSeekBar: ")
        binding?.seekBarLayout?.seekBar?.max = 10
        binding?.seekBarLayout?.seekBar?.progress = mLiveSessionViewModel.getVolume().toInt()
        binding?.seekBarLayout?.seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
                AppLogger.d(TAG, "seek value: $value")

                if (value == 0) {
                    // Setting progress here calls this listener again with 1.
                    binding?.seekBarLayout?.seekBar?.progress = 1
                    mLiveSessionViewModel.setVolume(1.0)
                } else {
                    mLiveSessionViewModel.setVolume(value.toDouble())
                }

                (mLiveSessionViewModel.getAudioTrack() as? HMSRemoteAudioTrack)
                    ?.setVolume(mLiveSessionViewModel.getVolume())
                // The HLS player's volume runs from 0 to 1: 10 is full.
                if (::liveExoPlayer.isInitialized) liveExoPlayer.getPlayer()?.volume = (mLiveSessionViewModel.getVolume() / 10).toFloat()

                updateSeekPosition(mLiveSessionViewModel.getVolume().toInt())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Returns text only when isVideoOn is false; null or true give "". For the tutor or for the
     * student, the wording says whether the tutor's mic is off too.
     */
    private fun formatStatus(
        isVideoOn: Boolean?,
        forTutor: Boolean
    ): String {
        var statusMsg = ""
        if (isVideoOn != null && !isVideoOn) {
            statusMsg = when (forTutor) {
                true -> {
                    if (mLiveSessionViewModel.getTutorMediaStatus().mic) getString(R.string.you_has_turned_off_their_video) else getString(R.string.you_have_turned_off_their_mic_and_video)
                }

                false -> {
                    if (mLiveSessionViewModel.getTutorMediaStatus().mic) getString(R.string.tutor_has_turned_off_their_video) else getString(
                        R.string.tutor_have_turned_off_their_mic_and_video
                    )
                }
            }

        }
        return statusMsg
    }

    /**
     * The dialog is built once. Each true from the view model shows it; false and null do nothing.
     */
    private fun observeInternetFlowNotWorkingDialog() {
        AppLogger.d(TAG, "observeInternetFlowNotWorkingDialog: ")
        if (internetDialog == null) {
            internetDialog = this@LiveSessionActivity.createInternetDialog()
        }

        mLiveSessionViewModel.getInternetFlowNotWorking().observe(this@LiveSessionActivity) {
            if (it != null) {
                if (it) {
                    internetDialog
                        ?.apply {
                            show()
                        }
                }
            }
        }
    }

    /**
     * Runs TutorMicUpdateTask on the main thread.
     */
    fun setTutorMicEnabled(isMicOn: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            TutorMicUpdateTask(this@LiveSessionActivity, isMicOn).run()
        }
    }

    /**
     * When the view model does not use SessionManager, observes the hand raise text, hand raise
     * clicks and metadata. The hand raise text shows unless the people panel is visible, and the
     * remote text is toggled the other way. Online, metadata is applied and saved; it always goes
     * to updateMetaData. The tutor camera state is observed in every case.
     */
    private fun observeLiveDataEvents() {
        if (mLiveSessionViewModel.isUsingSessionManager().not()) {
            mLiveSessionViewModel.getShowHandRaiseText().observe(this@LiveSessionActivity) {
                if (isTrue(it) && !getPollsApi().isVisible) {
                    binding?.tvHandRaiseStatus?.show()
                    setRemoteTextVisible(false)
                } else {
                    binding?.tvHandRaiseStatus?.hide()
                    setRemoteTextVisible(true)
                }
            }

            mLiveSessionViewModel.getActivityHandRaiseClicked().observe(this@LiveSessionActivity) {
                AppLogger.d(TAG, "observeLiveDataEvents: isActivityHandRaiseClicked: $it")
                onActivityHandRaiseClicked(it)
            }

            mLiveSessionViewModel.getMetaDataValues().observe(this@LiveSessionActivity) {
                if (isInternetConnected()) {
                    applyMetaData(it)
                    mLiveSessionViewModel.saveMetaData(it)
                }
                mLiveSessionViewModel.updateMetaData(it)
            }
            mLiveSessionViewModel.getRoomMetaDataValues()
                .observe(this@LiveSessionActivity) { applyMetaData(it) }
        }

        mLiveSessionViewModel.getTutorCameraState().observe(this@LiveSessionActivity) {
            AppLogger.d(TAG, "observeLiveDataEvents: ")
            setTutorCameraState(it)
        }

    }




    /**
     * Tutors only, and only when video control is enabled: the camera goes through SessionManager
     * or the view model.
     */
    private fun setTutorVideo(isVideoOn: Boolean) {
        if (isTutor) {
            if (mLiveSessionViewModel.isVideoControlEnabled()) {
                AppLogger.d(TAG, "setTutorVideo onClick: VIDEO STATUS $isVideoOn")
                if (mLiveSessionViewModel.isUsingSessionManager()) {
                    SessionManager.getInstance().setCameraEnabled(isVideoOn)
                } else {
                    mLiveSessionViewModel.setVideoEnabled(isVideoOn)
                }
            }
        }
    }




    /**
     * Class timer thresholds. At expectedDuration minus 5, and at 295, the end alert shows on tab
     * 1 and hides elsewhere. At 300 it hides and a five-second end snackbar shows. At 0 the
     * session is ended, a waiting student screen is brought back, the time exceeded dialog shows,
     * and six seconds later the session finishes. The first test wins: with expectedDuration 305,
     * tick 300 takes the first branch and no snackbar shows.
     */
    fun onSessionTimerUpdate(timerCount: Long) {
        if (timerCount == expectedDuration - 5) {
            if (currentTabIndex != 1) {
                binding?.layoutControls?.tvClassEndAlert?.visibility = View.GONE
            }else {
                binding?.layoutControls?.tvClassEndAlert?.visibility = View.VISIBLE
            }

        }else if (timerCount == 300L) {
            binding?.layoutControls?.tvClassEndAlert?.visibility = View.GONE
            // TimerEventType's ordinal is passed as the colour argument.
            showRemoteError(getString(R.string.live_class_end), 5000, TimerEventType.SESSION_TIMER_UPDATE.ordinal)
        } else if (timerCount == 295L) {
            if (currentTabIndex != 1) {
                binding?.layoutControls?.tvClassEndAlert?.visibility = View.GONE
            }else {
                binding?.layoutControls?.tvClassEndAlert?.visibility = View.VISIBLE
            }
        } else if (timerCount == 0L) {
            binding?.layoutControls?.tvClassEndAlert?.visibility = View.GONE
            mLiveSessionViewModel.setSessionEnded(true)
            try {
                if (isResumePending) {
                    val restartIntent = Intent(this@LiveSessionActivity, LiveSessionActivity::class.java)
                    restartIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(restartIntent)
                }
                showTimeExceedDialog()
                runDelayed({
                    setLiveEnded(true)
                    onRemoteSessionEnded()
                }, 6000)

            }catch (e: Exception) {
                FileUtils.logException(e)
            }
        }
    }


    fun getPollsApi(): PollsApi {
        return pollResultsLazy
    }

    /**
     * Reads the tutor's hand raise setting. HANDRAISE_DISABLED turns hand raise off, shows a toast
     * and withdraws any raised hand. HANDRAISE_ENABLED turns it on with state HR_NONE. Other
     * values do nothing, and parse errors are logged.
     */
    private fun updateStudentRaiseHandStatus(json: String?) {
        AppLogger.d(TAG, "updateStudentRaiseHandStatus: ")
        try {
            val data = Gson().fromJson(json, HMSMetaData::class.java).isHandraiseEnable()

            if (data == "HANDRAISE_DISABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(false)
                launchSessionTask(getString(R.string.tutor_has_disabled_handraise), R.drawable.ic_new_hand_raise_message)
                handleHandRaiseUi()
            } else if (data == "HANDRAISE_ENABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(true)
                mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
            }
        } catch (e: Exception) {
            AppLogger.d(TAG, "updateStudentRaiseHandStatus: ERROR: " + e.message)
        }
    }

    /**
     * Subscribes to SessionManager's event bus on the io scheduler, with delivery on the main
     * thread, and handles the class, tutor media, tutor connection, participant and poll events.
     * The subscription lives in compositeDisposable until performCleanUp disposes it. An error
     * only prints its stack trace; as with any RxJava subscriber, the stream ends after it.
     */
    fun observeLiveEvents(){
        AppLogger.d("LiveSessionActivity", "observeLiveEvents()")
        compositeDisposable.add(
            SessionManager.getInstance().getEventBus().observe()
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.mainThread())
                .subscribe({
                    // Participant updates are frequent, so they are not logged
                    if(it !is ParticipantCountUpdate)
                        AppLogger.d("LiveSessionActivity", "observeLiveEvents $it")

                    when(it){
                        is ClassStarted -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnClassStarted")
                            mLiveSessionViewModel.setTutorConnected(true)
                            mLiveSessionViewModel.setStreamId(it.streamId)
                            // A stream id of 42 gives <serverUrl>/streams/42_adaptive.m3u8.
                            playerUrl = "${it.serverUrl}/streams/${it.streamId}_adaptive.m3u8"
                            AppLogger.d("LiveSessionActivity", "Player URL: $playerUrl")
                            initExoPlayer()
                            runDelayed({ AlertDialogOptionCoroutine(this@LiveSessionActivity)() }, 0L)
                            updateTutorView()
                        }
                        is StartSessionEvent -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnStartSession")
                            if (isInternetConnected()) {
                                AppLogger.d("LiveSessionActivity", "observeLiveEvents: startSession response received")
                                // The start session call runs 100 ms later, and only when online.
                                runDelayed({ callStartSession() }, 100L)
                            }
                        }

                        is TutorVideoEnabled -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnTutorVideoEnabled")
                            // Writes the view model's camera value through isTutorVideoOn.
                            isTutorVideoOn = true
                            updateTutorView()
                            if (mLiveSessionViewModel.isSessionLive()) {
                                startLiveTimer()
                            } else {
                                Log.i("##", "4")
                                showTutorPlaceholder(false)
                            }
                            Log.i("LiveSessionActivity","setObservers: calling tutorCameraStatusUpdateToStudentSite(): 2")
                            tutorCameraStatusUpdateToStudentSite(true)
                        }
                        is TutorVideoDisabled -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnTutorVideoDisabled")
                            isTutorVideoOn = false
                            if (mLiveSessionViewModel.isTutorJoined()) {
                                setStatusText(formatStatus(false, false))
                                if (mLiveSessionViewModel.isSessionLive()) {
                                    startLiveTimer()
                                } else {
                                    Log.i("##", "5")
                                    showTutorPlaceholder(true)
                                }
                                Log.i("LiveSessionActivity","setObservers: calling tutorCameraStatusUpdateToStudentSite(): 3")
                                tutorCameraStatusUpdateToStudentSite(false)
                            }
                        }
                        is TutorAudioEnabled -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnTutorAudioEnabled")
                            if (isInternetConnected()) {
                                val message = getString(R.string.tutor_unmuted_mic)
                                // The delayed task is scheduled only when connected, after
                                // toastDelay. The launchSessionTask below runs either way.
                                runDelayed({ launchSessionTask(message, -1) }, toastDelay)
                            }
                            launchSessionTask(getString(R.string.tutor_mic_is_unmuted),
                                R.drawable.ic_new_microphone_toast_on)
                            // The status text changes only once the tutor has joined.
                            if (mLiveSessionViewModel.isTutorJoined()) {
                                setStatusText(formatStatus(true, false))
                                tutorMicStatusUpdateToStudentSite(true)
                            }
                        }
                        is TutorAudioDisabled -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnTutorAudioDisabled")
                            if (isInternetConnected()) {
                                val message = getString(R.string.tutor_muted_mic)
                                runDelayed({ launchSessionTask(message, -2) }, toastDelay)
                            }
                            launchSessionTask(getString(R.string.tutor_mic_is_muted),
                                R.drawable.ic_new_microphone_toast_off)
                            if (mLiveSessionViewModel.isTutorJoined()) {
                                setStatusText(formatStatus(false, false))
                                tutorMicStatusUpdateToStudentSite(false)
                            }
                        }
                        is TutorDisconnected -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnTutorDisconnected")
                            mLiveSessionViewModel.setTutorConnected(false)
                            runDelayed({ showTutorDisconnectedViews() }, 0L)
                        }
                        is TutorEndedSession -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnTutorEndedSession")
                            // Handled only while no leave or close has begun, the end was not
                            // handled before, and isInternetConnected() is false. It shows the
                            // ended view and sends the entity or classic end request; the result
                            // closes the screen through onSessionEndResult.
                            if (!isLeaving && !isInternetConnected() && !isSessionEndHandled && !isSessionClosing()) {
                                lifecycleScope.launch(Dispatchers.Main) {
                                    showSessionEndedState()
                                }
                                if (mLiveSessionViewModel.isEntitySession()) {
                                    val id = entityId
                                    val entityName = paramList.entityName
                                    mLiveSessionViewModel.endEntitySession(
                                        EntityInfo(
                                            entityName,
                                            id
                                        )
                                    )
                                } else {
                                    mLiveSessionViewModel.endLiveSession(
                                        entityId,
                                        null,
                                        parentEntityId
                                    )
                                }
                                mLiveSessionViewModel.getSessionEndLiveData()
                                    .observe(this@LiveSessionActivity) { result ->
                                        onSessionEndResult(result)
                                    }
                            }
                        }
                        is ParticipantCountUpdate -> {
                            // Online, each update lowers the count by one for users whose role is
                            // not 4. The participant list is notified in every case.
                            if (isInternetConnected()) {
                                if (mLiveSessionViewModel.getUserRole() != 4) {
                                    participantCount = participantCount - 1L
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        updateParticipantCount()
                                    }
                                }
                            }
                            onParticipantUpdate(it.participantId)
                        }

                        is PollCreated -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnPollCreated")
                            showPoll(it.pollData, it.isLive)
                            // When the poll panel is not added and the keyboard is hidden, a click
                            // is simulated to open it: the tablet banner's close button in
                            // landscape, the phone promo button otherwise.
                            if (!pollFragment.isAdded) {
                                if (!DeviceUtils.isKeyboardVisible(
                                        window, this@LiveSessionActivity
                                    )
                                ) {
                                    if (DeviceUtils.isLandscape(resources)) {
                                        binding?.tabletPromoBanner?.closeButton?.performClick()
                                    } else {
                                        binding?.phonePromoButton?.performClick()
                                    }
                                }
                            }
                        }
                        is PollEndedWithResult -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnPollEndedWithResult")
                            // The result JSON is parsed and applied like any other poll result.
                            val pollResultData = Gson().fromJson(
                                it.resultJson, PollResultDataHMS::class.java
                            )
                            updatePollResults(pollResultData)
                        }
                    }
                },
                    { throwable -> throwable.printStackTrace() }
                )
        )

        lifecycleScope.launch(Dispatchers.Main) {
        }
    }

    /**
     * Writes the status bar text, which can be empty.
     */
    fun setStatusText(statusText: String) {
        binding?.statusBar?.statusText?.text = statusText
    }

    /**
     * Sets up the volume slider and rounds the video corners.
     */
    fun initViews() {
        AppLogger.d("LiveSessionActivity", "initViews: ")
        setSeekBar()
        setVideoRoundCorners(true)
    }

    /**
     * Runs after readIntentData, so the session id and title are final.
     */
    fun syncViewModelData() {
        AppLogger.d("LiveSessionActivity", "setVMData: ")
        mLiveSessionViewModel.setUserName(userName)
        mLiveSessionViewModel.setMenuState(menuState)
        mLiveSessionViewModel.setSessionId(sessionId.toString())
        mLiveSessionViewModel.setEntityTitle(entityTitle)
    }

    /**
     * For tutors: the camera icon, a toast, the status text, the tutor card (shown when the camera
     * is off) and the SDK camera state. For everyone, the video overlay hides when the camera is
     * on and shows when it is off.
     */
    fun updateVideoState(value: Boolean) {
        if (isTutor){
            if (value) {
                binding?.controls?.videoIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video, theme))
                launchSessionTask(getString(R.string.video_resumed), R.drawable.ic_new_video_on)
                binding?.statusBar?.root?.hide()
            } else {
                binding?.controls?.videoIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video_of, theme))
                launchSessionTask(getString(R.string.video_paused), R.drawable.ic_new_video_off)
            }
            setStatusText(formatStatus(value, true))
            Log.i("##","2")
            updateTutorAudioVideoVisibility(!value)
            HmsSdkHolder.setVideoEnabled(value)
        }
        if (value) binding?.videoOverlay?.hide()
        else binding?.videoOverlay?.show()
    }

    /**
     * Tutor side of a mic change: icon, toast, and status text for the current camera, then the
     * SDK and the view model. For everyone, the mic overlay hides when the mic is on.
     */
    fun updateMicState(value: Boolean) {
        if (isTutor){
            if (value) {
                binding?.controls?.micIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic, theme))
                launchSessionTask(getString(R.string.mic_enabled), R.drawable.ic_new_microphone_toast_on)
            } else {
                binding?.controls?.micIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic_off, theme))
                launchSessionTask(getString(R.string.mic_disabled), R.drawable.ic_new_microphone_toast_off)
            }
            setStatusText(formatStatus(mLiveSessionViewModel.getTutorState().cam, true))
            HmsSdkHolder.setMicEnabled(value)
            mLiveSessionViewModel.setMicEnabled(value)
        }
        if (value) binding?.micOverlay?.hide()
        else binding?.micOverlay?.show()
    }

    /**
     * Clipping to the outline gives the snackbar parent its rounded corners.
     */
    fun setVideoRoundCorners(add: Boolean) {
        AppLogger.d("LiveSessionActivity", "setVideoRoundCorners: ")
        findViewById<FrameLayout>(R.id.flSnackbarParent)?.clipToOutline = add
    }

    // Observe if internet drops during a live session
    fun observeNetworkChange() {
        AppLogger.d("LiveSessionActivity", "observeNetworkChange: ")
        // On loss, the monitor's connection status becomes false and its connected flag is
        // cleared. If isInternetConnected() still holds, the session reconnects and WebRTC init is
        // sent; otherwise the network dialog offers retry or leave. The no internet snackbar
        // follows either way.
        mLiveSessionViewModel.getNetworkMonitor().let { context ->
            context?.networkStatus?.observe(this) { isInternetConnected ->
                if (!isInternetConnected) {
                    mLiveSessionViewModel.getNetworkMonitor()?.connectionStatus?.postValue(false)
                    mLiveSessionViewModel.getNetworkMonitor()?.isConnected = false
                    if (this@LiveSessionActivity.isInternetConnected()) {
                        reconnectSession(true)
                        mLiveSessionViewModel.sendInitWebRtcEvents(true)
                    } else {
                        requestForceEndSession(true)
                    }

                    onNetworkLost()
                }
            }
        }
    }

    // The root's tag records whether the volume control is currently shown
    fun setVolumeControl() {
        AppLogger.d("LiveSessionActivity", "setVolumeControl: ")
        binding?.layoutVolumeControl?.root?.apply {
            // A new view has no tag, so the first tap shows the control.
            if (tag == true) {
                binding?.layoutVolumeControl?.root?.tag = false
                binding?.layoutVolumeControl?.root?.let { ViewUtils.hide(it) }
            } else {
                binding?.layoutVolumeControl?.root?.tag = true
                binding?.layoutVolumeControl?.root?.let { ViewUtils.show(it) }
            }
        }
    }

    /**
     * Each count is applied two seconds later through handlePlayerParticipantCount.
     */
    fun observeParticipantCount() {
        AppLogger.d("LiveSessionActivity", "observeParticipantCount: ")

        mLiveSessionViewModel.getParticipantCount().observe(this@LiveSessionActivity) { it ->
            AppLogger.d("LiveSessionActivity", "observeParticipantCount: $it")

            runDelayed({ handlePlayerParticipantCount(it) }, 2000L)
        }
    }

    /**
     * Anchors the player view to anchorView at full size, then flips the WebRTC renderer between
     * aspect fit and aspect fill. Any other stored scaling leaves the renderer as it is.
     */
    fun setWebRtcScalingType() {
        AppLogger.d("LiveSessionActivity", "setWebRtcScalingType: current scaling: ${mLiveSessionViewModel.getScalingType()}")

        binding?.playerView?.updateLayoutParams<ConstraintLayout.LayoutParams> {
            startToStart = binding?.anchorView?.id!!
            endToEnd = binding?.anchorView?.id!!
            topToTop = ConstraintLayout.LayoutParams.UNSET
            bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            endToStart = ConstraintLayout.LayoutParams.UNSET
            height = ConstraintLayout.LayoutParams.MATCH_PARENT
            width = ConstraintLayout.LayoutParams.MATCH_PARENT
        }

        if(mLiveSessionViewModel.getScalingType() == RendererCommon.ScalingType.SCALE_ASPECT_FIT.name) {
            mLiveSessionViewModel.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL.name)
            binding?.webRtcRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            AppLogger.d("LiveSessionActivity", "setWebRtcScalingType: now set to: ${mLiveSessionViewModel.getScalingType()}")
            binding?.webRtcRenderer?.requestLayout()
        } else if (mLiveSessionViewModel.getScalingType() == RendererCommon.ScalingType.SCALE_ASPECT_FILL.name) {
            mLiveSessionViewModel.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT.name)
            binding?.webRtcRenderer?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            AppLogger.d("LiveSessionActivity", "setWebRtcScalingType: now set to: ${mLiveSessionViewModel.getScalingType()}")
            binding?.webRtcRenderer?.requestLayout()
        }
    }

    /**
     * Tutors, and students on an RTC stream or connection, register the SDK stats observer; other
     * students use the player stats collector.
     */
    fun observeStats() {
        AppLogger.d("LiveSessionActivity", "observeStats: ")

        if(isTutor) {
            registerRtcStatsObserver()
        } else {
            if(mLiveSessionViewModel.isRtcStreaming() || mLiveSessionViewModel.isRtcConnected())
                registerRtcStatsObserver()
            else
                setupPlayerEventsCollector()
        }
    }

    /**
     * Must run first in onCreate. It injects this activity's fields, then sets the role, name and
     * menu state and builds the permission list. Tutors also need the camera.
     * StoragePermissionHelper can swap write storage for read storage or drop storage, and API 31
     * and up add BLUETOOTH_CONNECT. For example, a student on API 31 where read storage is used
     * and not skipped ends with RECORD_AUDIO, READ_PHONE_STATE, READ_EXTERNAL_STORAGE and
     * BLUETOOTH_CONNECT.
     */
    fun setupDependencies() {
        AppLogger.d("LiveSessionActivity", "setupDependencies: ")
        getActivityComponent().inject(this)
        isTutor = dataManager.getUserType() == ApiConstants.UserType.TUTOR.value
        userName = dataManager.getCurrentUserName().orEmpty()
        menuState = if (isTutor) 0 else 1
        requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (dataManager.getUserType() == ApiConstants.UserType.TUTOR.value) {
                listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE).toMutableList()
            } else {
                listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE).toMutableList()
            }
        } else {
            if (dataManager.getUserType() == ApiConstants.UserType.TUTOR.value) {
                listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE).toMutableList()
            } else {
                listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE).toMutableList()
            }
        }

        if(StoragePermissionHelper.shouldUseReadStorage()) {
            requiredPermissions.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if(StoragePermissionHelper.shouldSkipReadStorage()) {
            requiredPermissions.remove(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            requiredPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        
    }

    // After a short delay, sets the player height to a fixed ratio of its width
    fun handleExoViewAspectRatio(widthValue: Int, heightValue: Int) {
        runDelayed({
            AppLogger.d("LiveSessionActivity", "handleExoViewAspectRatio: ")

            // Only when the player view shows. A width of 1080 px gives a height of 604 (1080 ×
            // 0.56, cut to an int).
            if(isPlayerView()) {
                val currentWidth = binding?.playerView?.width
                AppLogger.d("LiveSessionActivity", "handleExoViewAspectRatio: currentWidth: $currentWidth")

                if(currentWidth != null) {
                    AppLogger.d("LiveSessionActivity", "handleExoViewAspectRatio: setting ht to: ${(currentWidth * RESOLUTION_PERCENT_COEFF).toInt()}")
                    binding?.playerView?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                        height = (currentWidth * RESOLUTION_PERCENT_COEFF).toInt()
                    }
                }
            }
        }, DELAY_DURATION)
    }

    /**
     * Observes the local video tracks for screenshare
     * and regular video track.
     */

    fun observeTrackVariables() {
        // A new screen share track takes the remote render from the regular track when the render
        // is ready; a removed one gives it back to the regular track. The view model's screen
        // track is updated either way.
        mLiveSessionViewModel.getScreenTrackLiveData()
            .observe(this) { track: HMSVideoTrack? ->
                if (track != null) {
                    Log.i("##", "observeTrackVariables: SCREEN ADDED")

                    /**
                     * Checking if render view is ready to perform operations.
                     */
                    if (mLiveSessionViewModel.isRenderReady()) {
                        Log.i("##", "observeTrackVariables: SCREEN ADDED; adding sink")
                        binding?.remoteRender?.let { render ->
                            mLiveSessionViewModel.getRegTrack()?.removeSink(render)
                            track.addSink(render)
                            StringUtils.showView(render)
                        }
                    }
                    mLiveSessionViewModel.setScreenTrack(track)
                } else {
                    Log.i("##", "observeTrackVariables: SCREEN REMOVED")

                    /**
                     * Checking if render view is ready to perform operations.
                     */
                    if (mLiveSessionViewModel.isRenderReady()) {
                        Log.i("##", "observeTrackVariables: SCREEN REMOVED; removing sink")
                        binding?.remoteRender?.let { render ->
                            mLiveSessionViewModel.getScreenTrack()?.removeSink(render)
                            mLiveSessionViewModel.getRegTrack()?.addSink(render)
                            StringUtils.showView(render)
                        }
                    }
                    mLiveSessionViewModel.setScreenTrack(null)
                }
            }
        // A new regular track is shown only when no screen share holds the render; the view model
        // keeps it either way.
        mLiveSessionViewModel.getRegTrackLiveData()
            .observe(this) { track: HMSVideoTrack? ->
                if (track != null) {
                    Log.i("##", "observeTrackVariables: REG ADDED")

                    /**
                     * Checking if render view is ready to perform operations.
                     */
                    if (mLiveSessionViewModel.isRenderReady() && mLiveSessionViewModel.getScreenTrack() == null) {
                        resetRegTrack()
                        Log.i("##", "observeTrackVariables: REG ADDED; adding sink")
                        binding?.remoteRender?.let { render ->
                            StringUtils.showView(render)
                            mLiveSessionViewModel.getRegTrack()?.removeSink(render)
                            track.addSink(render)
                        }
                    }

                    mLiveSessionViewModel.setRegTrack(track)
                } else {
                    Log.i("##", "observeTrackVariables: REG RMEOVED")

                    mLiveSessionViewModel.setRegTrack(null)
                }
            }

        // When WebRTC turns on, the render shows the screen share if there is one, and the regular
        // track otherwise.
        mLiveSessionViewModel.getWebRtcFlagLiveData()
            .observe(this) { isWebRtc: Boolean ->
                Log.i("##", "observeTrackVariables: IS_WEBRTC: $isWebRtc")
                if (isWebRtc) {
                    binding?.remoteRender?.let { render ->
                        StringUtils.showView(render)
                        when {
                            mLiveSessionViewModel.getScreenTrack() != null -> {
                                Log.i("##", "observeTrackVariables: IS_WEBRTC: adding SCREEN")
                                mLiveSessionViewModel.getScreenTrack()?.addSink(render)
                            }
                            mLiveSessionViewModel.getRegTrack() != null -> {
                                Log.i("##", "observeTrackVariables: IS_WEBRTC: adding REG")
                                mLiveSessionViewModel.getRegTrack()?.addSink(render)
                            }
                            else -> {
                                Log.i("##", "observeTrackVariables: TODO")
                            }
                        }
                    }
                }
            }
    }

    /**
     * Tablets get the tablet dialog. Yes cancels the request in the view model, cancels its
     * permission job and sends the HAND_RAISE_CANCELLED local broadcast; No dismisses.
     */
    fun showCancelHandRaiseDialog(isDismissible: Boolean) {
        val dialog = if (DeviceUtils.isTablet(resources))
            TabletConfirmDialog.create(
                getString(R.string.cancel), getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message), null
            )
        else
            ConfirmDialog.create(
                getString(R.string.cancel), getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message), null
            )

        val listener = object : ConfirmDialog.Listener() {
            override fun onClickOfNo() {
                dialog.dismiss()
            }

            override fun onClickOfYes() {
                mLiveSessionViewModel.cancelHandRaise()
                mLiveSessionViewModel.handRaisePermissionJob?.cancel()
                val intent = Intent(HAND_RAISE_CANCELLED)
                LocalBroadcastManager.getInstance(this@LiveSessionActivity).sendBroadcast(intent)
            }
        }
        dialog.setListener(listener)
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    /**
     * An open settings panel closes first: on tablets when analyticsTracker is added, followed by
     * a state update, and on phones together with the fit layout. Otherwise tutors, and students
     * who may not finish on back, get the quit dialog; only the rest leave the default way.
     */
    override fun onBackPressed() {
        AppLogger.d("LiveSessionActivity", "onBackPressed: ")
        if (binding?.settingsFragment?.visibility == View.VISIBLE) {
            if (DeviceUtils.isTablet(resources)) {
                if (analyticsTracker.isAdded)
                    openSettingsPanel()
                mLiveSessionViewModel.updateSettingsState(false)
            } else {
                openSettingsPanel()
                setFitScreenView()
            }
        } else if (isTutor || !canFinishOnBack) {
            showQuitSessionDialog()
        } else
            super.onBackPressed()
    }

    /**
     * Routes taps from the layout's views. Several ids share a branch, and some only log.
     */
    override fun onClick(view: View?) {
        AppLogger.d(TAG, "onClick: ")
        when (view?.id) {
            R.id.tvLiveSessionChat, R.id.tvNewMessageCount -> {
                AppLogger.d(TAG, "onClick: CHAT")
                mLiveSessionViewModel.analyticsTracker()?.track(
                    AnalyticsTracker.Category.CHAT, mLiveSessionViewModel.trackingData()
                )
                openLiveChat()
            }

            R.id.ivChatNotifier, R.id.tvMessageCountNotifier, R.id.ivChatSignifier, R.id.tvMessageCount -> {
                AppLogger.d(TAG, "onClick: CHAT")
                updateControlsVisibility()
                openLiveChat()
            }

            // Tutors open the people panel unless the session is restricted.
            R.id.tvPeople, R.id.ivPeople, R.id.tvTotalParticipantCount -> {
                if (isTutor) {
                    if (!mLiveSessionViewModel.isSessionRestricted()) {
                        AppLogger.d(TAG, "onClick: ROOM")
                        showFragment(getPollsApi())
                        binding?.ivPeople?.show()
                    }
                }
            }

            R.id.tvSettings -> {
                AppLogger.d(TAG, "onClick: SETTINGS")
                Analytics.trackEvent("live_class_settings_click", hashMapOf(), this)
                // The settings panel is built from the room's chat and poll permissions, the
                // recording and screen share state, the viewer permission, the camera facing and
                // the restriction.
                val openChatEnabled = mLiveSessionViewModel.roomPermissions().isChatEnabled()
                val openPollsEnabled = mLiveSessionViewModel.roomPermissions().isPollsEnabled()
                val recordingStarted = mLiveSessionViewModel.isRecording()
                val isScreenSharing = !mLiveSessionViewModel.isScreenSharing()
                val isViewerAllowed = dataManager.isViewerAllowed()
                val settings = LiveSettingsFactory.newSettings(
                    openChatEnabled,
                    openPollsEnabled,
                    recordingStarted,
                    false,
                    isScreenSharing,
                    isViewerAllowed,
                    cameraFacing,
                    mLiveSessionViewModel.isSessionRestricted()
                )
                showFragment(settings)
            }

            R.id.ivBackButton -> {
                AppLogger.d(TAG, "onClick: BACK")
                onBackPressed()
            }

            R.id.localGLSurfaceView -> {
                AppLogger.d(TAG, "onClick: VIDEO (surface view)")
            }

            R.id.ivSpeaker -> {
                AppLogger.d(TAG, "onClick: VOLUME")
                setVolumeControl()
            }

            R.id.tvWifiQuality -> {
                AppLogger.d(TAG, "onClick: WIFI_QUALITY")
            }

            // In landscape the controls hide and any side panel fragment is removed; in portrait
            // the settings panel is toggled. The chat icon is updated in both cases.
            R.id.ivAspectRatio, R.id.tvAspectRatio -> {
                AppLogger.d(TAG, "onClick: FIT-FULL SCREEN")
                if (DeviceUtils.isLandscape(resources)) {
                    mLiveSessionViewModel.setSessionControlsVisible(false)
                    // Drop the side panel fragment, if one is showing
                    val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                    if (fragment != null) {
                        supportFragmentManager.beginTransaction().remove(fragment).commit()
                        binding?.fragmentContainer?.show()
                    }
                } else {
                    openSettingsPanel()
                }
                updateControlsVisibility()
            }

            R.id.ivVideoQuality -> {
                mLiveSessionViewModel.analyticsTracker()?.track(
                    AnalyticsTracker.Category.QUALITY, mLiveSessionViewModel.trackingData()
                )
                AppLogger.d(TAG, "onClick: QUALITY OPTIONS")
                // Measuring with no limits gives the popup's height before it shows. A y offset of
                // minus (button height plus popup height) places it above the button.
                bitratePopupMenu.popupWindow.contentView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                AppLogger.d(
                    TAG,
                    "onClick: ${bitratePopupMenu.popupWindow.contentView.measuredHeight}"
                )
                bitratePopupMenu.popupWindow.showAsDropDown(
                    view,
                    0,
                    -view!!.height - bitratePopupMenu.popupWindow.contentView.measuredHeight,
                    Gravity.TOP
                )
            }

            R.id.ivVideoStatus -> {
                view?.isClickable = false
                setTutorVideo(!mLiveSessionViewModel.getMediaState().cam)
                view?.isClickable = true
            }

            R.id.ivMuteStatus -> {
                view?.isClickable = false
                setMuteStatus(mLiveSessionViewModel.getMediaState().mic)
                view?.isClickable = true
            }

            R.id.ivHandRaise -> {
                AppLogger.d(
                    TAG,
                    "onClick: HR: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}"
                )
                // With a valid hand raise status, the tap is tracked and triggered for analytics;
                // otherwise it goes to handleHandRaise.
                if (mLiveSessionViewModel.handRaiseStatus().isValid()) {
                    mLiveSessionViewModel.analyticsTracker()?.track(
                        AnalyticsTracker.Category.HANDRAISE, mLiveSessionViewModel.trackingData()
                    )
                    mLiveSessionViewModel.analyticsTracker()?.trigger(
                        AnalyticsTracker.Trigger.HANDRAISE, mLiveSessionViewModel.trackingData()
                    )
                    Delayer.post(this, 100L)
                    mLiveSessionViewModel.setPendingAction(false)
                } else {
                    handleHandRaise(true)
                }
            }

            // Sets isEndingCall and opens the quit dialog. The controls hide first when the end
            // call prompt is on.
            R.id.ivNewEndCall -> {
                AppLogger.d(TAG, "onClick: END CALL")
                if (mLiveSessionViewModel.endCallPrompt().value == true) {
                    mLiveSessionViewModel.setSessionControlsVisible(false)
                }
                isEndingCall = true
                showQuitSessionDialog()
            }

            // Hides the tutor card, then switches the camera through TutorCameraSwitchTask.
            R.id.ivRotateCamera -> {
                AppLogger.d(TAG, "onClick: ROTATE CAM")
                view?.isClickable = false
                updateSessionStatus(true)
                TutorCameraSwitchTask(this, false).run()
                view?.isClickable = true
            }

            R.id.tvPolls -> {
                AppLogger.d(TAG, "onClick: POLL")
                mLiveSessionViewModel.analyticsTracker()?.track(
                    AnalyticsTracker.Category.POLL, mLiveSessionViewModel.trackingData()
                )
                binding?.tvPollNotifier?.show()
                showFragment(
                    if (isBroadcasting) getMessageModel() else eventTracker
                )
            }

            R.id.ivPollNotifier, R.id.tvPollNotifier, R.id.ivPollSignifier, R.id.tvPollSignifier -> {
                AppLogger.d(TAG, "onClick: POLL notifier/signifier")
                showOverlayControls(true)
                updateControlsVisibility()
                binding?.tvPollNotifier?.show()
                showFragment(eventTracker)
            }

            R.id.ivLiveSessionPortraitClose -> {
                mLiveSessionViewModel.setSessionControlsVisible(false)
                mLiveSessionViewModel.closeFragment("ChatFragment")
            }

            R.id.tvLiveSessionChatHeader -> {
                AppLogger.d(TAG, "onClick: CHAT-PORTRAIT")
                binding?.liveSessionTabs?.chatTab?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                binding?.liveSessionTabs?.pollsTab?.setBackgroundResource(0)
                binding?.liveSessionTabs?.courseTab?.setBackgroundResource(0)

                replaceFragment(analyticsTracker)
            }

            R.id.tvLiveSessionChatPolls -> {
                clearPollResults()
                replaceFragment(
                    if (isBroadcasting) getMessageModel() else eventTracker
                )
            }

            R.id.tvBuyCourse -> {
                AppLogger.d(TAG, "onClick: Buy Course")
                showFragment(preferences)
            }

            R.id.tvLiveSessionCourse -> {
                AppLogger.d(TAG, "onClick: POLL-PORTRAIT")
                binding?.liveSessionTabs?.chatTab?.setBackgroundResource(0)
                binding?.liveSessionTabs?.pollsTab?.setBackgroundResource(0)
                binding?.liveSessionTabs?.courseTab?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                updateTabSelection()
                binding?.tvPollNotifier?.show()

                replaceFragment(preferences)
            }

            // Toggles the settings panel, fits the screen, then shows the stats-for-nerds popup on
            // the options button.
            R.id.ivDots -> {
                AppLogger.d(TAG, "onClick: OPTIONS POPUP")
                openSettingsPanel()
                setFitScreenView()
                val anchorView = binding?.liveSessionControls?.optionsButton
                val popupMenu = OptionsPopupMenu(
                    R.layout.popup_layout_stats_for_nerds,
                    anchorView!!,
                    object : OptionsPopupMenu.Listener {
                        override fun onClick(itemId: Int) {
                            if (itemId == R.id.tvStateNerds) {
                                toggleStatsOverlay(this@LiveSessionActivity)
                                StatsForNerdsDialog.newInstance()
                                    .show(supportFragmentManager, getString(R.string.stats_for_nerds))
                            }
                        }

                        override fun onDismiss() {
                        }
                    })
                optionsPopupMenu = popupMenu
                popupMenu.showAt(100f, 50f)
            }

            R.id.ivShareLiveClass -> {
                AppLogger.d(TAG, "onClick: ivShareLiveClass")
                mLiveSessionViewModel.analyticsTracker()?.track(
                    AnalyticsTracker.Category.SHARE, mLiveSessionViewModel.trackingData()
                )
                ShareUtils.instance().share(this, mLiveSessionViewModel.shareLink())
            }

            // Pauses or plays the player, updates the icon and the seek UI, then flips isPlaying.
            R.id.ivPlayPause -> {
                if (isPlaying) {
                    binding?.liveSessionControls?.playPauseView?.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pause_new)
                    )
                    liveExoPlayer.pause()
                    seekToTime()
                } else {
                    binding?.liveSessionControls?.playPauseView?.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_live_play)
                    )
                    liveExoPlayer.play()
                    seekToTime(seekTo = null, true)
                }
                isPlaying = !isPlaying
            }

            // Seeking back fixes the duration, so updateTimeBar uses the real length from then on.
            R.id.ivBack -> {
                liveExoPlayer.seekBack()
                isDurationFixed = true
                updateTimeBar()
                seekToTime()
            }

            R.id.ivForward -> {
                liveExoPlayer.seekForward()
                updateTimeBar()
                seekToTime()
            }

            R.id.btn_purchase -> {
                mLiveSessionViewModel.analyticsTracker()?.trigger(
                    AnalyticsTracker.Trigger.MANUAL_CLICK, mLiveSessionViewModel.trackingData()
                )
                Delayer.post(this, 100L)
                mLiveSessionViewModel.setPendingAction(false)
            }

            // Only while a poll is active.
            R.id.tvGoLiveTag -> {
                if (isPollActive) {
                    resetPollTimer()
                }
            }
        }
    }

    /**
     * Start order. No title bar and FLAG_SECURE (no screenshots or captures) come before super,
     * and the screen is kept on. setupDependencies (injection) runs before the binding, and the
     * view model is created before readIntentData, observers, views and clicks. Data loading,
     * event listeners, device tracking and initSession follow. Last, a stored poll result for this
     * session id marks the visit as a rejoin.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppLogger.d("LiveSessionActivity", "onCreate: ")
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        setupDependencies()
        binding = DataBindingUtil.setContentView(this, R.layout.activity_live_session)

        mLiveSessionViewModel = ViewModelProvider(this, vmFactory)[LiveSessionViewModel::class.java]
        // PARAM_TYPE, -1 when absent.
        mLiveSessionViewModel.setSessionType(intent.extras?.getInt("PARAM_TYPE") ?: -1)
        mLiveSessionViewModel.setNewServicesEnabled(intent.extras?.getBoolean("PARAM_NEW_SERVICES_ENABLED") ?: false)
        binding?.setViewModel(mLiveSessionViewModel)
        binding?.lifecycleOwner = this
        readIntentData()
        setObservers()
        initViews()
        setClickListeners()
        syncViewModelData()
        mLiveSessionViewModel.prepareSession()
        checkInternetConnection()
        mLiveSessionViewModel.loadInitialData()
        initEventListeners()

        DeviceUtils.start(
            window, lifecycleScope
        )
        initSession()

        // A stored student poll result whose session id equals this one, ignoring case, marks a
        // rejoin.
        val pollSessionId = dataManager.getStudentPollResults()?.sessionId
        mLiveSessionViewModel.setRejoinSession(
            pollSessionId.equals(
                mLiveSessionViewModel.getSessionId(), true
            )
        )
        AppLogger.d("LiveSessionActivity", "isRejoinSession 1: ${mLiveSessionViewModel.isRejoinSession()}")
    }


    /**
     * Stops DeviceUtils tracking, leaves the session unless held back, and marks the view model
     * destroyed before the base class runs.
     */
    override fun onDestroy() {
        DeviceUtils.stop()
        // The session is left only when stop handling is not skipped and no hand raise is showing.
        when {
            skipStopHandling || isHandRaiseVisible -> {
                // no-op
            }

            else -> leaveSession(false)
        }

        mLiveSessionViewModel.setActivityDestroyed(true)
        super.onDestroy()
    }


    /**
     * SDK errors are logged, then handled by SessionErrorTask on the main thread.
     */
    @SuppressLint("StringFormatMatches")
    override fun onError(error: HMSException) {
        AppLogger.error(
            "LiveSessionActivity",
            "onError: HMSException: name: ${error.name}; desc: ${error.description}; code: ${error.code}; msg: ${error.message}"
        )

        lifecycleScope.launch(Dispatchers.Main) {
            SessionErrorTask(error, this@LiveSessionActivity).run()
        }
    }

    /**
     * First join or rejoin. Marks the SDK ready and reapplies media when sessionToken is
     * non-empty. A tutor starts HLS streaming of the meeting URL with the recording options from
     * the join response, then toggles media on a reconnect or publishes otherwise, and is marked
     * joined. A student reads the tutor's metadata and, after a WebRTC disconnect, falls back to
     * HLS. Both roles restore the poll at the end.
     */
    override fun onJoin(room: HMSRoom) {
        AppLogger.d("LiveSessionActivity", "onJoin: ")
        isHmsSdkReady = true
        isHlsActive = false
        if (!StringUtils.isNullOrEmpty(sessionToken)) {
            mLiveSessionViewModel.setCamEnabled(mLiveSessionViewModel.getMediaSettings().cam)
            mLiveSessionViewModel.setMicEnabled(mLiveSessionViewModel.getMediaSettings().mic)
        }

        if (isTutor) {
            val meetingUrl = mLiveSessionViewModel.getMeetingUrl()

            val hasVideoRecording =
                mLiveSessionViewModel.getJoinSessionResponse().value?.data?.hasRecording?.video == true
            val hasHlsRecording =
                mLiveSessionViewModel.getJoinSessionResponse().value?.data?.hasRecording?.hls == true
            // Video recording gives one file per layer; HLS recording gives video on demand.
            val config = HMSHlsRecordingConfig(
                singleFilePerLayer = hasVideoRecording,
                videoOnDemand = hasHlsRecording
            )
            val outputs = listOf(HMSHLSMeetingURLVariant(meetingUrl = meetingUrl))
            mLiveSessionViewModel.setHlsConfig(HMSHLSConfig(outputs, config))
            HmsSdkHolder.getHmsSdk()?.startHLSStreaming(
                mLiveSessionViewModel.getHlsConfig(),
                object :
                    HMSActionResultListener {
                    override fun onError(error: HMSException) {
                        AppLogger.error(
                            "LiveSessionActivity",
                            "onJoin: startHLSStreaming; error: " + error.message + " "
                        )
                        SessionErrorTask(error, this@LiveSessionActivity).run()
                    }

                    override fun onSuccess() {
                        AppLogger.d("LiveSessionActivity", "onJoin: startHLSStreaming onSuccess: ")
                        showHmsStatus(getString(R.string.your_live_session_is_starting_soon))
                        val roomId = HmsSdkHolder.getHmsSdk()?.room?.roomId
                        AppLogger.d("LiveSessionActivity", "onSuccess: roomId: $roomId")
                    }
                })

            // On a reconnect or a pending join, media is toggled instead of publishing again.
            if ((isTutor && isReconnecting) ||
                (!isTutor && isStudentReconnecting) ||
                hasPendingJoin
            ) {
                toggleMediaState()
            } else {
                onPublishStarted(room.roomId)
            }
            isReconnecting = false
            hasPendingJoin = false
            onTutorJoined()
        } else {
            isStudentReconnecting = false
            hasPendingJoin = false
            // The first peer not named student and the first not named studentwebrtc are both
            // checked; they may be the same peer.
            HmsSdkHolder.getHmsSdk()?.peers
                ?.filter { !it.hmsRole.name.equals("student", true) }?.getOrNull(0)
                ?.let {
                    checkTutorMetaData(it.metadata)
                }
            HmsSdkHolder.getHmsSdk()?.peers
                ?.filter { !it.hmsRole.name.equals("studentwebrtc", true) }?.getOrNull(0)
                ?.let {
                    checkTutorMetaData(it.metadata)
                }
            if (mLiveSessionViewModel.isWebRtcStudentDisconnected()) {  // Case: when a student was disconnected from webRTC and it becomes hls
                AppLogger.d(
                    "LiveSessionActivity",
                    "onJoin: student disconnect case on webrtc; pid: ${HmsSdkHolder.getHmsSdk()?.localPeer?.peerID}"
                )
                switchStudentToHls()
                // The hand raise reset and the WebRTC flag are scheduled through runDelayed
                // instead of being set inline after the switch to HLS.
                runDelayed({
                    mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                    mLiveSessionViewModel.setStudentOnWebRtc(false)
                }, 0L)
            }
        }
        setPollResultOnReJoin()
    }


    /**
     * Routes the store keys registered in registerKeyChangeListener to the view model. A null
     * value does nothing, except for "pin", where it clears the pinned chat.
     */
    override fun onKeyChanged(key: String, value: JsonElement?) {
        AppLogger.d("TAGGG", "Session Store: Data updated for key $key with value: $value")

        when (key) {
            "hr" -> {
                value?.let {
                    mLiveSessionViewModel.setHandRaiseEnabled(value.asBoolean)
                    mLiveSessionViewModel.fetchSessionStoreValues()
                }
            }

            "chat" -> {
                value?.let {
                    mLiveSessionViewModel.setChatEnabled(value.asBoolean)
                }
            }

            "dualVideos" -> {
                Log.i("@@@", "onKeyChanged: DUAL_VIDEOS_ENABLED: ${value?.asBoolean}")
                value?.let {
                    mLiveSessionViewModel.setDualVideos(
                        value.asBoolean
                    )
                }
            }

            "cam" -> {
                Log.i("@@@", "onKeyChanged: CAM: ${value?.asBoolean}")
                value?.let { mLiveSessionViewModel.updateCamPermission(value.asBoolean) }
            }

            "mic" -> {
                Log.i("@@@", "onKeyChanged: MIC")
                value?.let { mLiveSessionViewModel.updateMicPermission(value.asBoolean) }
            }

            "pin" -> {
                value?.let {
                    val data: PinnedChatData? =
                        Gson().fromJson(value, PinnedChatData::class.java)
                    data?.let {
                        mLiveSessionViewModel.setPinnedChat(it)
                    }
                }
                if(value == null){
                    mLiveSessionViewModel.setPinnedChat(PinnedChatData("", ""))
                }
            }

            "pc" -> {
                value?.let {
                    mLiveSessionViewModel.setPermittedToChat(value.asBoolean)
                }
            }

            "blocked" -> {
                // "blocked" holds a JSON array of blocked users.
                value?.let {
                    val listType: Type = object :
                        TypeToken<ArrayList<BlockedData?>?>() {}.type
                    val otherData: ArrayList<BlockedData>? =
                        Gson().fromJson(value, listType)
                    otherData?.let {
                        mLiveSessionViewModel.setBlockedList(otherData)
                    }
                }
            }

            "pollLeaderboardResult" -> {
                lifecycleScope.launch(Dispatchers.Main) {
                    displayPollLeaderboardResult(value)
                }
            }

            "screenshare" -> {
                Log.i("@@@", "onKeyChanged: SS: ${value?.asBoolean}")
                value?.let {
                    mLiveSessionViewModel.setScreenShareEnabled(value.asBoolean)
                    lifecycleScope.launch(Dispatchers.Main) {
                        onScreenShareUpdated()
                    }
                }
            }
        }
    }

    // Routes chat, poll, hand-raise and microphone events received in the session
    override fun onMessageReceived(message: HMSMessage) {
        when(message.type) {
            "chat".uppercase() -> {
                // Chat from other peers. When the view model does not send to tutors and the
                // private chat flag is on, only the tutor's messages pass. Accepted ones get the
                // receive time and go to the view model and to SessionManager as incoming, flagged
                // when the sender is the tutor.
                if (!StringUtils.checkBoolean(message.sender?.isLocal)) {
                    val time: String = DateFormatter.getTime(Date().time, DateFormatter.TIME_FORMAT) ?: ""
                    val newMessage: SendNewMessage = Gson().fromJson(message.message, SendNewMessage::class.java)
                    if (!mLiveSessionViewModel.isSendToTutors() && mLiveSessionViewModel.getSessionData().pc
                        && message.sender?.hmsRole?.name != "tutor")
                        return
                    mLiveSessionViewModel.handleReceivedMessage(newMessage)
                    SessionManager.getInstance().chatMsgReceived(Messages(newMessage.user.name, newMessage.message, time,
                        ChatType.INCOMING_MESSAGE.ordinal, newMessage.user.id.toString(), false, newMessage.user.imageUrl,
                        message.sender?.hmsRole?.name == "tutor"))
                }
            }
            "poll_created".uppercase(Locale.getDefault()) -> {
                // Poll messages become PollCreated events marked live, which observeLiveEvents
                // shows.
                val createdPollData = Gson().fromJson(message.message, CreatedPollData::class.java)
                SessionManager.getInstance().getEventBus().post(PollCreated(createdPollData, true))
            }
            "END_LIVE_SESSION" -> {
                if (!isTutor) {
                    SessionManager.getInstance().getEventBus().post(SessionEventEndLiveSession())
                }
            }
            "HR_REQ_REJ" -> {
                // A rejected hand raise mutes a student whose mic is on. Only the student it names
                // gets the denial toast and the state reset.
                AppLogger.d("LiveSessionActivity", "messageReceived: HR_REQ_REJ: msg: ${message.message}; type: ${message.type}")
                val hrMsg = Gson().fromJson(message.message, HandRaiseMessage::class.java)
                if (!isTutor) {
                    AppLogger.d("LiveSessionActivity", "Constants.HR_REQ_REJ: ${hrMsg.userId},   " + dataManager.getUserId())

                    if (mLiveSessionViewModel.isMicrophoneOn())
                        muteThisPeer(true)

                    if (hrMsg.userId!!.toInt() == dataManager.getUserId()) {
                        runDelayed({
                            launchSessionTask(
                                    getString(R.string.handraise_denied),
                                R.drawable.ic_new_hand_raise_message
                                    )
                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                            mLiveSessionViewModel.changeHRState(false)
                        }, 0L)
                        mLiveSessionViewModel.updateHandRaiseState(HandRaiseState.HR_NONE)
                    }
                }
            }

            "STUDENT_MIC_UNMUTED" -> {
                if(isTutor) launchSessionTask(getString(R.string.student_unmuted_the_mic), R.drawable.ic_new_microphone_toast_on)
            }
            "STUDENT_MIC_MUTED" -> {
                if(isTutor) launchSessionTask(getString(R.string.student_muted_the_mic), R.drawable.ic_new_microphone_toast_off)
            }
        }
    }

    /**
     * Peers without a customer user id are ignored for joins and departures. Joins sync the
     * tutor's presence for students and add participants; departures remove them and, for a
     * student on stage, withdraw the hand raise when the tutor leaves. Metadata changes bring hand
     * raise traffic to the tutor and hand raise settings and poll results to students. Role
     * changes move a student on or off stage.
     */
    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {
        when (type) {
            HMSPeerUpdate.PEER_JOINED -> {
                if (!StringUtils.isNotNullOrEmpty(peer.customerUserID)) {
                    return
                }
                // 1 for any peer other than the tutor or the beam, 0 otherwise
                val userTypeEvent = if (peer.hmsRole.name != "tutor" && peer.hmsRole.name != "beam") 1 else 0

                fetchSessionDetails()
                if( userTypeEvent == 0 && !isTutor) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        tutorJoinedSync()
                    }
                }

                // Tutors record only other peers; students record every peer.
                if (isTutor && userTypeEvent == 1 || !isTutor) {
                    onPeerJoined(userTypeEvent,peer)
                }
                // For a student, a tutor with valid metadata sets the media, chat and hand raise
                // state, unless the view model checks the tutor's hand raise another way.
                if (userTypeEvent == 0 && !isTutor && StringUtils.isHmsMetaDataValid(peer.metadata)) {
                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_JOINED: tutor; meta: ${peer.metadata}")
                    if(mLiveSessionViewModel.shouldCheckForTutorHandraise().not()) {
                        checkTutorMetaData(peer.metadata)
                        updateStudentRaiseHandStatus(peer.metadata)
                    }
                }
            }

            HMSPeerUpdate.PEER_LEFT -> {
                AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; name: ${peer.name}; cid: ${peer.customerUserID}; pid: ${peer.peerID}")
                if (!StringUtils.isNotNullOrEmpty(peer.customerUserID)) {
                    return
                }
                val userTypeEvent = if (peer.hmsRole.name != "tutor" && peer.hmsRole.name != "beam") 1 else 0
                AppLogger.d("LiveSessionActivity", "onPeerUpdate: : PEER_LEFT: userTypeEvent: $userTypeEvent")
                if( isTutor && userTypeEvent == 1 || !isTutor ) {
                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; calling leftSession; 2")
                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; ${peer.customerUserID}; ${peer.peerID};")
                    val participants = SessionManager.getInstance().getParticipants().filter {
                        it.hmsPeer?.peerID == peer.peerID
                    }.firstOrNull()
                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT: peerToBeRemoved: ${participants?.name}")
                    // A tutor removes only known participants. An accepted hand raise is reset
                    // first.
                    if(isTutor && participants != null || !isTutor){
                        // Reset an accepted hand raise before reporting the peer as left
                        if(participants?.studentMetaData?.handraiseStatus == "HR_ACC") {
                            getPollsApi().setHandRaiseAccepted(false)
                        }
                        SessionManager.getInstance().leftSession(
                            Events(peer.customerUserID.toString(),
                                peer.peerID, "", 0,
                                false, userTypeEvent, peer.name, "",
                            )
                        )
                    }
                }
                if( userTypeEvent == 0 && !isTutor ) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        tutorLeftSync()
                    }
                }
                AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; checking tutor disconnection case")
                // For tutor disconnection cases
                if(!isTutor){
                    // current is student
                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; current is student; peer role: ${peer.hmsRole.name}")
                    if (peer.hmsRole.name == "tutor") {
                        AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is tutor; ${peer.name}")
                        //Get a local Instance of the sdk
                        val hmsSdkInstance = HmsSdkHolder.getHmsSdk()

                        //Check the role of the current student
                        val hmsRole = hmsSdkInstance?.localPeer?.hmsRole?.name
                        // A student on stage when the tutor leaves is withdrawn from hand raise.
                        if(hmsRole == "studenthandraise"){
                            AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; handraise session & tutor disconnection")
                            mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_REQ_ACC_WITHDRAW)
                            mLiveSessionViewModel.setHandRaised(false)
                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                        }
                    }
                } else {
                    // current is tutor
                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; isTutor")
                    if (peer.hmsRole.name == "studenthandraise"){
                        AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is student; ${peer.name}")

                    }
                }
            }

            HMSPeerUpdate.METADATA_CHANGED -> {

                val metaData = peer.metadata
                AppLogger.d("LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED; metaData: $metaData")

                // Tutor side: the student's metadata is stored on the matching participant.
                // HR_REQ_ACC_WITHDRAW moves the peer back to the student role. HR_REQ shows a
                // toast, lights the icon when the people panel is not added, and plays a sound
                // when sound is enabled and the session is active. HR_REQ_WITHDRAW hides the icon.
                if (isTutor) {
                    val data = GsonBuilder().create().fromJson(
                        metaData,
                        HmsStudentMetaData::class.java
                    )
                    data?.let {
                        val participants = SessionManager.getInstance().getParticipants()
                        AppLogger.d("LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED: participantsSize: ${participants.size}")

                        if (participants.size > 0) {
                            for(participant in participants) {
                                AppLogger.d("LiveSessionActivity", "onPeerUpdate: metaDataChanged  participant: ${participant.name}")
                                if (peer.customerUserID == participant.hmsUniqueID)  {
                                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participant.name}; ${data.handraiseStatus}")

                                    participant.studentMetaData = data
                                    if(data.handraiseStatus == "HR_REQ_ACC_WITHDRAW") {
                                        val newRoleOfPeer = mLiveSessionViewModel.getStudentRole()
                                        HmsSdkHolder.getHmsSdk()?.changeRoleOfPeer(
                                            peer,
                                            newRoleOfPeer!!,
                                            true,
                                            roleChangeListener(participant, this)
                                        )
                                    } else if(data.handraiseStatus == "HR_REQ") {
                                        if (isTutor) {
                                            val sendHandRaiseMsg = String.format(getString(R.string.has_sent_hand_raise),peer.name)
                                            launchSessionTask(sendHandRaiseMsg,R.drawable.ic_new_hand_raise_message)
                                            if(!getPollsApi().isAdded){
                                                runDelayed({
                                                    binding?.ivHandRaise?.let {
                                                        Glide.with(this).load(R.drawable.ic_new_hand_raise_yellow).into(it)
                                                    }
                                                    binding?.ivHandRaise?.let { StringUtils.makeVisible(it) }
                                                },0L)
                                            }
                                            if (mLiveSessionViewModel.isHandRaiseSoundEnabled()) {
                                                if(mLiveSessionViewModel.isSessionActive()) {
                                                    val mediaPlayer = MediaPlayer.create(this, R.raw.hand_raise_notication_sound)
                                                    mediaPlayer.start()
                                                }
                                            }
                                        }
                                    } else if(data.handraiseStatus == "HR_REQ_WITHDRAW") {
                                        runDelayed({
                                            binding?.ivHandRaise?.let { StringUtils.makeGone(it) }
                                        },0L)
                                    }
                                    mLiveSessionViewModel.updateParticipant(participant)
                                }
                            }
                        }
                    }
                } else {
                    //STUDENT METADATA SHOULD CHANGE ONLY WHEN; THIS PEER IS TUTOR
                    if (peer.hmsRole.name == "tutor") {
                        val metaDataTutor = GsonBuilder().create().fromJson(
                            metaData,
                            HMSMetaData::class.java
                        )
                        // Students react only to changes: a disable shows a toast only when hand
                        // raise was on, and an enable acts only when it was off.
                        if ((metaDataTutor.isHandraiseEnable() == "HANDRAISE_DISABLED")) {
                            /**IF hand raise was already enabled AND tutor disables handraise then we have to show toast to student**/
                            if(mLiveSessionViewModel.isHandRaiseEnabled()) {
                                mLiveSessionViewModel.setHandRaiseEnabled(false)
                                mLiveSessionViewModel.setHandRaiseButtonEnabled(false)
                                val tutorDisabledHandraiseMsg = getString(R.string.tutor_has_disabled_handraise)
                                launchSessionTask(tutorDisabledHandraiseMsg,R.drawable.ic_new_hand_raise_message)
                            }
                        } else {
                            if ((metaDataTutor.isHandraiseEnable() == "HANDRAISE_ENABLED")) {
                                /**IF hand raise was already disabled AND tutor enables handraise then we have to show toast to student**/
                                if(mLiveSessionViewModel.isHandRaiseEnabled().not()) {
                                    mLiveSessionViewModel.setHandRaiseEnabled(true)
                                    mLiveSessionViewModel.setHandRaiseButtonEnabled(true)
                                    if(!mLiveSessionViewModel.isCurrentUser(dataManager.getUserId().toString())) {
                                        if(mLiveSessionViewModel.isSessionActive()) {
                                            mLiveSessionViewModel.isHandRaiseEnabled()
                                        }
                                    }
                                }
                            }
                        }

                        // Poll results carried in the tutor's metadata are applied.
                        metaDataTutor.pollResults?.let {
                            updatePollResults(it)
                       }
                    }
                }
            }

            HMSPeerUpdate.ROLE_CHANGED -> {
                AppLogger.d("LiveSessionActivity", "onPeerUpdate: role changed to : ${peer.hmsRole.name}; pid: ${peer.peerID}")

                val meta = peer.metadata

                val metaData = GsonBuilder().create().fromJson(
                    meta,
                    HmsStudentMetaData::class.java
                )

                // A local student moved back to the student or studentwebrtc role loses hand raise
                // state and returns to zero lag live or HLS. A local peer moved to
                // studenthandraise is accepted and shown on stage.
                if (isTutor.not()) {
                    if ((peer.hmsRole.name == "student" || peer.hmsRole.name == "studentwebrtc") && peer.isLocal) {

                        when(metaData?.handraiseStatus) {
                            "HR_REQ_REJ" -> {
                                val tutorRejectHandRaise = getString(R.string.tutor_reject_your_handraise)
                                launchSessionTask(tutorRejectHandRaise,R.drawable.ic_new_hand_raise_message)
                                mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_NONE)
                            }

                            "HR_REQ_WITHDRAW",
                            "HR_REQ",
                            "HR_REQ_ACC_WITHDRAW",
                            "HR_ACC"-> {
                                mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_NONE)
                            }
                        }
                        mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                        mLiveSessionViewModel.setHandRaised(false)
                        if(mLiveSessionViewModel.isZeroLagLive()) {
                            switchStudentViewToZeroLagLive()
                        } else {
                            mLiveSessionViewModel.setHandRaiseSession(null)
                            switchStudentToHls()
                        }
                        mLiveSessionViewModel.setInHandRaise(false)
                        mLiveSessionViewModel.getHandRaiseModeLiveData().postValue(false)
                    } else {
                        if (peer.isLocal && peer.hmsRole.name == "studenthandraise") {
                            mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_ACC)
                            val tutorAcceptHandRaise = getString(R.string.tutor_accepted_your_handraise)
                            launchSessionTask(tutorAcceptHandRaise,R.drawable.ic_new_hand_raise_message)
                            mLiveSessionViewModel.setInHandRaise(true)
                            mLiveSessionViewModel.getHandRaiseModeLiveData().postValue(true)
                            switchToHandRaiseView()
                        } else {
                            AppLogger.d("LiveSessionActivity", "onPeerUpdate: ROLE_CHANGED: peer isn't local; pid: ${peer.peerID}")
                        }
                    }
                }
            }

            else -> {}
        }
    }

    override fun onPermissionsRequested(permissions: List<String>) {
        super.onPermissionsRequested(permissions)
    }

    /**
     * After the SDK reconnects: the chat panel opens, details are refetched, the no internet
     * snackbar is dismissed, and a tutor's camera and mic states are sent again.
     */
    override fun onReconnected() {
        super.onReconnected()
        AppLogger.d("LiveSessionActivity", "onReconnected: ")
        openChatPanel()
        fetchSessionDetails()
        if (snackbar != null) {
            if (snackbar?.isShown == true && (lastErrorMessage == getString(
                    R.string.no_internet_error
                ))
            ) {
                snackbar?.dismiss()
            }
        }
        if (isTutor) {
            mLiveSessionViewModel.updateCamState(mLiveSessionViewModel.getMediaState().cam)
            mLiveSessionViewModel.updateMicState(mLiveSessionViewModel.getMediaState().mic)
        }
    }

    /**
     * Reported as HMS_ERR_EVENT_RECONN.
     */
    override fun onReconnecting(error: HMSException) {
        AppLogger.d("LiveSessionActivity", "onReconnecting: ")
        super.onReconnecting(error)
        AppLogger.e("LiveSessionActivity", "onReconnecting: error: ${error.description}")
        reportHmsError(error, AnalyticsErrorCode.HMS_ERR_EVENT_RECONN)
    }

    /**
     * Logs the reason and who removed the peer, then ends and closes on the main thread.
     */
    override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {
        super.onRemovedFromRoom(notification)
        val reason = notification.reason
        val peerWhoRemoved = notification.peerWhoRemoved
        val roomWasEnded = notification.roomWasEnded
        AppLogger.d("onRemovedFromRoom","$reason $peerWhoRemoved $roomWasEnded")
        lifecycleScope.launch(Dispatchers.Main) {
            removedFromRoomSync()
        }
    }

    /**
     * For request code 16, the first denied permission that still needs a rationale shows a toast
     * and closes the screen, and the first other missing one toasts the settings hint and closes.
     * Only when every permission passes do the network observers start. An empty result, as from a
     * cancelled request, starts nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            16 -> {
                var allPermissionsGranted = false
                for (permission in permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        showRequiredPermissionMessage()
                        allPermissionsGranted = false
                        break
                    } else if (!hasPermission(permission)) {
                        showEnablePermissionsMessage()
                        allPermissionsGranted = false
                        break
                    }
                    allPermissionsGranted = true
                }

                if (allPermissionsGranted) {
                    observeNetworkChange()
                    observeInternetConnection()
                }
            }
        }
    }

    /**
     * Each resume starts two network flows on networkScope, which onPause cancels. Each posts to
     * the view model's UI state until it is marked handled or the session has ended. The first
     * resume stops there. Later ones restore a joined tutor's camera and mic saved in onStop, or
     * refresh a student's room view, then register observers again and clear isResumePending.
     */
    override fun onResume() {
        AppLogger.d("LiveSessionActivity", "onResume: ")
        NetworkMonitor().observeNetworkState().onEach { isConnected ->
            mLiveSessionViewModel.setNetworkCallbackReceived(true)
            val baseUIStateLiveData = mLiveSessionViewModel.getUiState()
            if (baseUIStateLiveData?.networkStateHandled == false && !mLiveSessionViewModel.isSessionEnded()) {
                // The handled flag is set before posting, so the network state is posted once.
                mLiveSessionViewModel.setNetworkStateHandled(true)
                mLiveSessionViewModel.getUiState()?.networkAvailable?.postValue(isConnected)
            }
        }.launchIn(networkScope)
        NetworkMonitor().observeInternetState(applicationContext).onEach {
            val baseUIStateLiveData = mLiveSessionViewModel.getUiState()
            if (baseUIStateLiveData?.internetStateHandled == false && !mLiveSessionViewModel.isSessionEnded()) {
                mLiveSessionViewModel.getUiState()?.internetAvailable?.postValue(it.isAvailable())
            }
        }.launchIn(networkScope)
        // super.onResume is still called before returning, as Android requires.
        if (isFirstResume) {
            isFirstResume = false
            super.onResume()
            return
        }
        if (mLiveSessionViewModel.isSessionJoined()) {
            if (isTutor) {
                binding?.clAntMediaControls?.root?.visibility = View.VISIBLE
                binding?.clAntMediaControls?.root?.invalidate()
                AppLogger.d("LiveSessionActivity", "OnResume Cam: $camEnabled")
                AppLogger.d("LiveSessionActivity", "OnResume Mic: $micEnabled")
                if (camEnabled) {
                    setTutorVideo(true)
                }
                if (micEnabled) {
                    setMuteStatus(true)
                }
            } else {
                if (!mLiveSessionViewModel.isHmsViewUpdated()) {
                    runDelayed({
                        RoomUpdateTask(this).run()
                    }, 0)
                }
            }
        }
        setObservers()
        isResumePending = false
        super.onResume()
    }


    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {
        AppLogger.d("LiveSessionActivity", "onRoleChangeRequest: ")

    }

    /**
     * Reacts only to HLS state updates while no HLS URL is known, taking the room's first variant
     * URL. Students without zero lag store it as the playback URL and watch room data; with zero
     * lag they switch to WebRTC. A failure plays the URL directly and reports an API error. The
     * starting-soon status is cleared afterwards.
     */
    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {
        AppLogger.d(
            "LiveSessionActivity",
            "onRoomUpdate: roomName: ${hmsRoom.name} type: $type; isExistingSession: $sessionToken"
        )
        when (type) {
            HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED -> {
                if (hlsUrl.isNullOrEmpty()) {
                    val url: String? =
                        HmsSdkHolder.getHmsSdk()?.room?.hlsStreamingState?.variants?.getOrNull(0)?.hlsStreamUrl
                    AppLogger.d("LiveSessionActivity", "onRoomUpdate: url: $url")
                    if (url != null) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            mLiveSessionViewModel.getRoomData()?.roomDetails?.message?.apply {
                                roomId = mLiveSessionViewModel.getSessionDetails()?.sessionId.toString()
                            }
                        }
                        if (!isTutor) {
                            if (!mLiveSessionViewModel.isZeroLagLiveAvailable()) {
                                try {
                                    var participants: List<RoomParticipants>? = null
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        participants = SessionManager.getInstance().getParticipants()
                                        SessionManager.getInstance().selectedSession.roomPlaybackUrl = url
                                    }
                                    mLiveSessionViewModel.updateStreamUrl(sessionId.toString(), url)
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        RoomDataObserverTask(this@LiveSessionActivity, Ref.ObjectRef<String>(), url).run()
                                    }
                                } catch (e: Exception) {
                                    startPlayback(url)
                                    reportLiveError(
                                        e,
                                        AnalyticsErrorCode.API_ERR,
                                        "streamUrl api error"
                                    )
                                }
                            } else {
                                mLiveSessionViewModel.setZeroLagLiveEnabled(true)
                                switchStudentViewToZeroLagLive()
                            }
                            showEndPollDialog()
                        }
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Keeps the store, listens to its keys, resets values for a new session and fetches the
     * current values.
     */
    override fun onSessionStoreAvailable(sessionStore: HmsSessionStore) {
        AppLogger.d("LiveSessionActivity", "onSessionStoreAvailable Invoked!!")
        mLiveSessionViewModel.setSessionStore(sessionStore)
        registerKeyChangeListener()

        if (sessionToken == "0")
            mLiveSessionViewModel.resetSessionStoreValues()
        mLiveSessionViewModel.fetchSessionStoreValues()
        super.onSessionStoreAvailable(sessionStore)
    }

    /**
     * When already in the room, students check blocked apps again. Otherwise tutors check
     * permissions and students check blocked apps.
     */
    override fun onStart() {
        AppLogger.d("LiveSessionActivity", "onStart")
        super.onStart()
        if (isSdkInitialized()) {
            onSdkInitializationSuccess()
        } else {
            if (isTutor) {
                checkPermissions()
            } else {
                checkSecurePackages()
            }

        }
    }

    /**
     * Unless skipped: a tutor, when isAntMediaSession() is false, saves the camera and mic state
     * and turns both off; a student pauses and waits to resume.
     */
    override fun onStop() {
        AppLogger.d("LiveSessionActivity", "onStop")
        if (!skipStopHandling) {
            if (isTutor) {
                if (!mLiveSessionViewModel.isAntMediaSession()) {
                    AppLogger.d("LiveSessionActivity", "onStop isAMS")
                    camEnabled = mLiveSessionViewModel.getTutorMediaState().cam
                    micEnabled = mLiveSessionViewModel.getTutorMediaState().mic
                    HmsSdkHolder.setVideoEnabled(false)
                    HmsSdkHolder.setMicEnabled(false)
                }
            } else {
                showConnectionLost()
            }
        }

        super.onStop()

    }

    /**
     * For tutors, a local regular track is sinked into selfPreview on the next main loop, and mute
     * changes update the matching participant. For students, video tracks are kept, and
     * TrackUpdateCoroutine handles every update on the main thread.
     */
    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
        if (isTutor) {
            var roomParticipants: RoomParticipants?  = null

            if (SessionManager.getInstance().getParticipants().size > 0) {
                roomParticipants = SessionManager.getInstance().getParticipants().find { it.hmsUniqueID == peer.customerUserID }
            }

            when (type) {
                HMSTrackUpdate.TRACK_ADDED -> {
                    AppLogger.d("LiveSessionActivity", "onTrackUpdate: Track_Added for Tutor")
                    if (peer is HMSLocalPeer && track.source == "regular") {
                        runDelayed({
                            videoTrack = peer.videoTrack
                            binding?.selfPreview?.let { videoRender ->
                                videoTrack?.addSink(videoRender)
                            }
                        }, 0)
                    }
                }

                HMSTrackUpdate.TRACK_MUTED -> {
                    roomParticipants?.muted = true
                    roomParticipants?.let { mLiveSessionViewModel.updateParticipant(it) }
                }

                HMSTrackUpdate.TRACK_UNMUTED -> {
                    roomParticipants?.muted = false
                    roomParticipants?.let { mLiveSessionViewModel.updateParticipant(it) }

                }

                else -> {}
            }
        } else {
            lifecycleScope.launch(Dispatchers.Main) {
                AppLogger.d("LiveSessionActivity", "onTrackUpdate: $type for ${peer.name}")
                if (type == HMSTrackUpdate.TRACK_ADDED && track is HMSVideoTrack) {
                    videoTrack = track
                }
                TrackUpdateCoroutine(type, this@LiveSessionActivity, track, peer)()
            }
        }
    }

    /**
     * On each size change until the resolution button shows, rebuilds the quality menu from the
     * player's tracks; choosing a quality saves it and prepares the stream again. The current
     * resolution is stored as the height, so 1280 × 720 gives "720". The button shows once
     * qualities exist.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        AppLogger.d(
            "LiveSessionActivity",
            "onVideoSizeChanged: width :" + videoSize.width + " height :" + videoSize.height
        )
        val hashMap = HashMap<String, String>()
        val resolution = " width :" + videoSize.width + " height :" + videoSize.height
        hashMap["Video resolution"] = resolution

        val isQualityLayoutVisible = binding?.clAntMediaControls?.ivResolution?.isVisible == true
        if (!isQualityLayoutVisible) {
            mLiveSessionViewModel.setVideoTracks(liveExoPlayer.getVideoTracks())
            bitratePopupMenu = BitratePopupMenu(dataManager.getLastSelectedQuality()) { isSelected, selectedQuality ->
                if (isSelected) {
                    AppLogger.d(
                        "LiveSessionActivity",
                        "onVideoSizeChanged: saving lastSelectedQuality: $selectedQuality"
                    )
                    dataManager.setLastSelectedQuality(selectedQuality)
                    liveExoPlayer.preparePlayer(lifecycleScope, mLiveSessionViewModel.getStreamUrl(), true)
                }
            }
            mLiveSessionViewModel.setCurrentResolution("${videoSize.height}")
            val list: ArrayList<VideoQuality> = mLiveSessionViewModel.getVideoQualities()
            bitratePopupMenu.setupQualities(this, liveExoPlayer.getVideoTracks(), list)
            if (mLiveSessionViewModel.getVideoQualities().isNotEmpty()) {
                binding?.clAntMediaControls?.ivResolution?.show()
            }

        }

    }

    /**
     * 0 shows the speaker-off icon; any other value shows the speaker-on icon.
     */
    fun setSpeakerIcon(isAudioFloating: Int) {
        if (isAudioFloating == 0) {
            binding?.controlsLayout?.ivSpeaker?.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_new_speaker_off))
        } else {
            binding?.controlsLayout?.ivSpeaker?.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_new_speaker_on))
        }
    }

    /**
     * Registers an SDK stats observer that logs each report and forwards local audio, the first
     * local video, RTC and remote stats to the view model, each behind an isInternetConnected()
     * check.
     */
    fun registerRtcStatsObserver() {
        HmsSdkHolder.getHmsSdk()?.addRtcStatsObserver(object : HMSStatsObserver {
            override fun onLocalAudioStats(
                audioStats: HMSLocalAudioStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("LiveSessionActivity", "onLocalAudioStats: $audioStats")
                if (isInternetConnected()) {
                    mLiveSessionViewModel.updateLocalAudioStats(audioStats)
                }

            }

            override fun onLocalVideoStats(
                videoStats: List<HMSLocalVideoStats>,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("LiveSessionActivity", "onLocalVideoStats: $videoStats")
                if (isInternetConnected()) {
                    if (videoStats.isNotEmpty()) {
                        mLiveSessionViewModel.updateLocalVideoStats(videoStats[0])
                    }
                }

            }

            override fun onRTCStats(rtcStats: HMSRTCStatsReport) {
                AppLogger.d("LiveSessionActivity", "onRTCStats: $rtcStats")
                if (isInternetConnected()) {
                    mLiveSessionViewModel.updateRtcStats(rtcStats)
                }

            }

            override fun onRemoteAudioStats(
                audioStats: HMSRemoteAudioStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("LiveSessionActivity", "onRemoteAudioStats: $audioStats")
                if (!isInternetConnected()) {
                    mLiveSessionViewModel.updateRemoteAudioStats(audioStats)
                }

            }

            override fun onRemoteVideoStats(
                videoStats: HMSRemoteVideoStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("LiveSessionActivity", "onRemoteVideoStats: $videoStats")
                if (!isInternetConnected()) {
                    mLiveSessionViewModel.updateRemoteVideoStats(videoStats)
                }
            }

        })
    }

    /**
     * Shows taskName as a toast through runLaunchTask on the main thread.
     */
    fun launchTask(taskName: String){
        lifecycleScope.launch(Dispatchers.Main) {
            runLaunchTask(this@LiveSessionActivity,taskName)
        }
    }

    /**
     * Locks the orientation and lays out for it. In portrait, the first tab is selected, the video
     * is full width at 40% of the height (800 px on a 2000 px screen), the content sits below the
     * tabs, and the floating view sits at the bottom. In landscape, the video has 13 dp margins up
     * to the side panel, the content is 40% wide at the end, and the floating view sits between
     * the anchors. Both then resize the player and refresh the preview.
     */
    fun handleOrientationChange(isPortraitRequested: Boolean) {
        AppLogger.d("LiveSessionActivity", "handleOrientationChanges: isPortraitRequested: $isPortraitRequested")
        if (isPortraitRequested) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            binding?.tabsLayout?.tabFirst?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
            binding?.tabsLayout?.tabSecond?.setBackgroundResource(0)
            if (mLiveSessionViewModel.shouldHideSecondTab()) {
                binding?.tabsLayout?.tabSecond?.hide()
            }
            binding?.landscapeLayout?.hide()
            // Video takes the full width and 40% of the height at the top
            binding?.videoContainer?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                startToStart = binding?.mainContainer?.id!!
                topToTop = binding?.mainContainer?.id!!
                bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                endToStart = ConstraintLayout.LayoutParams.UNSET
                height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                width = ViewGroup.LayoutParams.MATCH_PARENT
                matchConstraintPercentHeight = 0.4f
                marginStart = 0
                marginEnd = 0
                topMargin = 0
                bottomMargin = 0

            }
            binding?.tabsLayout?.root?.visibility = View.VISIBLE
            // Content fills the space below the tabs
            binding?.contentContainer?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                bottomToBottom = binding?.mainContainer?.id!!
                endToEnd = binding?.mainContainer?.id!!
                startToStart = binding?.mainContainer?.id!!
                topToBottom = binding?.tabsLayout?.root?.id!!
                topToTop = ConstraintLayout.LayoutParams.UNSET
                height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            if (mLiveSessionViewModel.isFloatingViewEnabled()) {
                binding?.controlsLayout?.floatingView?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                    endToStart = ConstraintLayout.LayoutParams.UNSET
                    startToEnd = ConstraintLayout.LayoutParams.UNSET
                    topToTop = ConstraintLayout.LayoutParams.UNSET
                    startToStart = binding?.controlsLayout?.root?.id!!
                    endToEnd = binding?.controlsLayout?.root?.id!!
                    bottomToBottom = binding?.controlsLayout?.root?.id!!
                    marginEnd = 0
                }
            }
            setVideoRoundCorners(false)
            binding?.controlsLayout?.ivLandscapeAction?.hide()
            mLiveSessionViewModel.setPortraitMode(true)
        } else {
            hideKeyboard()
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            binding?.tabsLayout?.root?.visibility = View.GONE
            val px = ScreenUtils.convertDpToPixel(13f, this).toInt()
            binding?.landscapeLayout?.show()
            // Video fills the height up to the side panel

            binding?.videoContainer?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                startToStart = binding?.mainContainer?.id!!
                topToTop = binding?.mainContainer?.id!!
                bottomToBottom = binding?.mainContainer?.id!!
                endToStart = binding?.sidePanel?.id!!
                height = ViewGroup.LayoutParams.MATCH_PARENT
                width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                marginStart = px
                marginEnd = px
                topMargin = px
                bottomMargin = px
            }
            // Content takes 40% of the width at the end
            binding?.contentContainer?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                bottomToBottom = binding?.mainContainer?.id!!
                endToEnd = binding?.mainContainer?.id!!
                startToStart = ConstraintLayout.LayoutParams.UNSET
                topToBottom = ConstraintLayout.LayoutParams.UNSET
                topToTop = binding?.mainContainer?.id!!
                height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
                matchConstraintPercentWidth = 0.4f
                width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            }
            if (mLiveSessionViewModel.isFloatingViewEnabled()) {
                binding?.controlsLayout?.floatingView?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                    startToStart = ConstraintLayout.LayoutParams.UNSET
                    endToEnd = ConstraintLayout.LayoutParams.UNSET
                    endToStart = binding?.controlsLayout?.rightAnchorView?.id!!
                    startToEnd = binding?.controlsLayout?.leftAnchorView?.id!!
                    bottomToBottom = binding?.controlsLayout?.leftAnchorView?.id!!
                    topToTop = binding?.controlsLayout?.leftAnchorView?.id!!
                    marginEnd = resources.getDimenPx(R.dimen._12sdp).roundToInt()
                }
            }
            setVideoRoundCorners(true)
            binding?.controlsLayout?.ivLandscapeAction?.show()
        }
        handleExoViewAspectRatio(0, 0)
        hideLocalVideoPreview()
    }

    /**
     * For HLS, toggles the player between fixed width and fit; for WebRTC, toggles the renderer's
     * scaling.
     */
    fun toggleAspectRatio() {
        AppLogger.d("LiveSessionActivity", "onAspectRatioChangeCalled: ")
        if (!mLiveSessionViewModel.isWebRtcPlayback()) {
            if(binding?.playerView?.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH){
                binding?.playerView?.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
            }else{
                binding?.playerView?.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH)

            }
        }else{
            setWebRtcScalingType()
        }
    }

    /**
     * Confirm shows progress and observes the end result, which finishes the screen. It then sends
     * the entity or classic end request with the session state and dismisses the dialog at once.
     * Cancel clears the exit flag.
     */
    fun showQuitSessionDialog() {
        sendAnalyticsEvent("batch_live_class_end_click", "", batchCode)
        var confirmationDialog: ConfirmationDialog = ConfirmationDialog.newInstance(
            getString(R.string.no_cancel),
            getString(R.string.yes_quite),
            getString(R.string.are_you_sure_you_want_to_quit),
            if (isTutor) getString(R.string.student_will_not_be_able_to_join_again) else ""
        )

        confirmationDialog.setListener(object : ConfirmationDialogListener {
            override fun onConfirm() {
                showProgress()
                mLiveSessionViewModel.getEndSessionResult().observe(this@LiveSessionActivity) {
                    confirmationDialog.dismiss()
                    finish()
                }

                if (mLiveSessionViewModel.isEntitySession()) {
                    val sessionId = this@LiveSessionActivity.sessionId
                    val entityName = paramList.entityName
                    val request = EndSessionRequest(entityName, sessionId)
                    mLiveSessionViewModel.endEntitySession(request)
                } else {
                    mLiveSessionViewModel.endSession(sessionId, null, getSessionState())
                }
                confirmationDialog.dismiss()
            }

            override fun onCancel() {
                setExitDialogShowing(false)
                confirmationDialog.dismiss()
            }
        })
        confirmationDialog.show(supportFragmentManager, getString(R.string.exit))
    }

    /**
     * Applies the session metadata from the join response, two seconds after the response. Nothing
     * happens while rejoining, and without a session only the no-metadata flag is set. Otherwise
     * it stores the session state, a tutor's camera and mic (off when missing) and the peer's
     * private chat flag.
     */
    fun handleJoinSessionMetaData(data: MetaDataStateFromDB?) {
        Log.i("LiveSessionActivity", "handleSessionMetaDataFromJoinApi invoked with metadata: $data")
        if (mLiveSessionViewModel.isRejoining()) {
            return
        }
        if (data?.session == null) {
            mLiveSessionViewModel.setHasSessionMetaData(false)
            return
        }

        mLiveSessionViewModel.setHasSessionMetaData(true)
        mLiveSessionViewModel.setSessionMetaData(data.session)
        mLiveSessionViewModel.setInitialSessionMetaData(data.session)

        if (isTutor) {
            mLiveSessionViewModel.setCamEnabled(data.session?.cam ?: false)
            mLiveSessionViewModel.setMicEnabled(data.session?.mic ?: false)
        }

        data.peer?.let {
            val pcSession = it.pcSession
            mLiveSessionViewModel.setPcSession(pcSession)
            mLiveSessionViewModel.setPeerPcSession(pcSession)
        }
    }


    /**
     * Logs the chat opening, toggles the chat sheet and tells SessionManager that chat was opened.
     */
    fun openLiveChat() {
        val map = HashMap<String, Any>()
        map["status"] = true
        Analytics.logEvent("live_class_chat", map, this)
        showFragment(eventTracker)
        SessionManager.getInstance().onChatOpened()
    }


    /**
     * An off-stage student with a raised or pending hand, stage enabled and the preview showing
     * gets the raised-hand marker and keeps the preview. Everyone else has the preview's
     * visibility recomputed by visible().
     */
    fun hideLocalVideoPreview() {
        if (!isTutor) {
            if (!mLiveSessionViewModel.isUserOnStage(dataManager.getUserId().toString()) &&
                mLiveSessionViewModel.isStageEnabled() &&
                binding?.localVideoContainer?.visibility == View.VISIBLE &&
                (isHandRaised || mLiveSessionViewModel.isHandRaisePending())
            ) {
                binding?.ivHandRaised?.show()
                return
            }
            visible()
        } else visible()
    }

    /**
     * Mic icon and toast for the new state.
     */
    fun updateMicStatus(isMute: Boolean) {
        if (isMute) {
            binding?.sessionControls?.ivMic?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_new_mic_off,
                    theme
                )
            )
            launchSessionTask(
                getString(R.string.mic_disabled),
                R.drawable.ic_new_microphone_toast_off
            )
        } else {
            binding?.sessionControls?.ivMic?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_new_mic,
                    theme
                )
            )
            launchSessionTask(
                getString(R.string.mic_enabled),
                R.drawable.ic_new_microphone_toast_on
            )
        }
    }

    /**
     * Legacy join response: stores the URL, tokens and flags in the view model, then joins. Hybrid
     * sessions force zero lag and hand raise off, and a new session also sets hand raise from the
     * response. On a rejoin, tutors join the room, students play the HLS URL, and the media state
     * is sent again. Otherwise everyone joins. The metadata follows two seconds later.
     */
    fun onJoinSessionResponse(response: JoinHMSSessionResponseModel) {
        hlsUrl = response.data.hlsUrl
        AppLogger.d("LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")
        if (isTutor)
            runDelayed({
                setSessionMessage(getString(R.string.joining_the_live_session))
                handleAndUpdateParticipantCountView()
            }, 0L)
        AppLogger.d("LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")
        AppLogger.d("LiveSessionActivity", "joinHMSSession: token received")
        mLiveSessionViewModel.setStreamKey(response.data.streamKey)
        mLiveSessionViewModel.setToken(response.data.token)
        mLiveSessionViewModel.setMeetingUrl(response.data.meetingUrl)
        mLiveSessionViewModel.setRejoinDelay(response.data.rejoinDelay)
        mLiveSessionViewModel.setSeekbar(response.data.seekbar)
        SeekUiVisibilityCoroutine(this, response.data.seekbar)()
        entityType = response.data.entityType
        if (response.data.screenMirroring) {
            mLiveSessionViewModel.setScreenMirroring(1)
        }
        mLiveSessionViewModel.setEchoCancellation(response.data.echoCancellation)
        mLiveSessionViewModel.setDoubleStudentCount(response.data.doubleStudentCount)
        setDefaultParticipantCountForTutor()
        mLiveSessionViewModel.setHideStudentCount(response.data.hideStudentCount)
        setSecondaryTextVisibility(response.data.hideStudentCount)
        response.data.metadata?.session?.let {
            mLiveSessionViewModel.setNoChats(it.noChats)
        }
        val isHybridSession = response.data.hybridSession
        mLiveSessionViewModel.setHybridSession(isHybridSession)
        if (isHybridSession) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setAllowHandraise(false)
        } else {
            mLiveSessionViewModel.setZeroLag(response.data.zeroLag)
            val allowHandraise = response.data.allowHandraise
            mLiveSessionViewModel.setAllowHandraise(allowHandraise)
            if(sessionToken == "0"){
                mLiveSessionViewModel.setHandRaiseEnabled(allowHandraise)
                mLiveSessionViewModel.setHandraiseVisible(allowHandraise)
            }
        }
        if (mLiveSessionViewModel.isRejoining() || mLiveSessionViewModel.isReconnecting()) {
            if (isTutor) {
                joinHmsSession(response.data.token)
            } else {
                hlsUrl?.let { startPlayback(it) }
            }
            SessionManager.getInstance().updateMediaState(
                mLiveSessionViewModel.getMediaState().mic,
                mLiveSessionViewModel.getMediaState().cam
            )
        } else {
            joinHmsSession(response.data.token)
        }
        mLiveSessionViewModel.setJoining(false)
        updateEndButtonLabel()
        resetRaisedHand()
        mLiveSessionViewModel.setDualVideos(response.data.dualVideos)

        runDelayed({
            handleJoinSessionMetaData(response.data.metadata)
        }, 2000L)
    }

    /**
     * Hides or shows the session controls together with their info text; hiding also hides the
     * volume bar.
     */
    fun toggleSessionControls() {
        AppLogger.d("LiveSessionActivity", "showHideSessionControls: ")
        if (binding?.sessionControls?.root?.visibility == View.VISIBLE) {
            binding?.sessionControls?.root?.hide()
            binding?.sessionControls?.tvSessionInfo?.invisible()
            binding?.seekBarLayout?.root?.hide()
        } else {
            binding?.sessionControls?.root?.show()
            binding?.sessionControls?.tvSessionInfo?.show()
            if (binding?.seekBarLayout?.root?.visibility == View.VISIBLE) binding?.seekBarLayout?.root?.show()
        }
    }

    /**
     * Shows the tutor card with the profile image only when asked and while the tutor's video is
     * off; otherwise hides it.
     */
    fun updateTutorAudioVideoVisibility(isVisible: Boolean) {
        Log.i("##", "handleTutorAudioVideoStatusVisibility: $isVisible")
        if (isVisible && !mLiveSessionViewModel.isTutorVideoOn()) {
            binding?.tutorStatus?.root?.show()
            binding?.tutorStatus?.ivTutorImage?.let {
                Glide.with(this@LiveSessionActivity).load(dataManager.getProfileImageUrl())
                    .into(it)
            }
        } else binding?.tutorStatus?.root?.hide()
    }

    /**
     * V3 join response, handled like onJoinSessionResponse but with the title and the token from
     * hms. When joining is restricted, only tutors join. Reconnecting is cleared afterwards.
     */
    fun handleJoinHmsResponse(response: JoinHmsSessionResponseV3) {
        hlsUrl = response.data.hms.hlsUrl
        AppLogger.d("LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")

        runDelayed({
            if (isTutor) {
                showLoaderMessage(getString(R.string.joining_the_live_session))
                dismissNewDialogFragment()
            }
            binding?.liveSessionControls?.titleText?.text = response.data.title
        }, 0)

        AppLogger.d("LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")
        AppLogger.d("LiveSessionActivity", "joinHMSSession: token received")
        mLiveSessionViewModel.setStreamKey(response.data.hms.streamKey)
        mLiveSessionViewModel.setSeekbar(response.data.hms.seekbar)
        SeekUiVisibilityCoroutine(this, response.data.hms.seekbar)()
        mLiveSessionViewModel.setHmsToken(response.data.hms.token)
        mLiveSessionViewModel.setMeetingUrl(response.data.hms.meetingUrl ?: "")
        mLiveSessionViewModel.setRejoinDelay(response.data.hms.rejoinDelay)
        mLiveSessionViewModel.setSessionTitle(response.data.title)
        if (response.data.hms.screenMirroring)
            mLiveSessionViewModel.setScreenMirroring(1)
        mLiveSessionViewModel.setEchoCancellation(response.data.hms.echoCancellation)
        
        mLiveSessionViewModel.setDoubleStudentCount(response.data.hms.doubleStudentCount)

        entityType = response.data.entityType
        setDefaultParticipantCountForTutor()

        mLiveSessionViewModel.setHideStudentCount(response.data.hms.hideStudentCount)
        setSecondaryTextVisibility(response.data.hms.hideStudentCount)

        val hybridSession = response.data.hms.hybridSession
        mLiveSessionViewModel.setHybridSession(hybridSession)
        if (hybridSession) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setAllowHandraise(false)
        } else {
            mLiveSessionViewModel.setZeroLag(response.data.hms.zeroLag)
            val allowHandraise = response.data.hms.allowHandraise
            mLiveSessionViewModel.setAllowHandraise(allowHandraise)

            if (sessionToken == "0") {
                mLiveSessionViewModel.setHandraiseButtonVisible(allowHandraise)
                mLiveSessionViewModel.setHandRaiseEnabled(allowHandraise)
            }
        }

        if (mLiveSessionViewModel.isJoinRestricted()) {
            if (isTutor)
                joinHmsSession(response.data.hms.token)
        } else
            joinHmsSession(response.data.hms.token)
        mLiveSessionViewModel.setReconnecting(false)
        updateEndButtonLabel()
        resetRaisedHand()
        mLiveSessionViewModel.setDualVideos(response.data.dualVideos)
        runDelayed({ handleJoinSessionMetaData(response.data.metadata) }, 2000)
    }

    /**
     * Runs on the next main loop, and only while the stream is not active. A tutor sees message in
     * a PollFragment, created once and updated after that; a student sees the placeholder with the
     * org logo. Errors while showing the fragment are swallowed.
     */
    fun showHmsStatus(message: String) {
        AppLogger.d("LiveSessionActivity", "showHmsStatus: $message")
        runDelayed({
            if (!mLiveSessionViewModel.isStreamActive()){
                binding?.statusText?.text = message
                binding?.statusText?.hide()
                binding?.statusContainer?.hide()
                var title = ""
                if (isTutor) {
                    title = getString(R.string.interact_with_your_students_live_in_the_chat)
                }
                if (isTutor) {
                    try {
                        if (pollDialog == null) {
                            pollDialog = PollFragment.newInstance(message, title)
                            pollDialog?.show(supportFragmentManager, "LiveSessionActivity")
                        } else {
                            pollDialog?.updateStatus(message, title)
                        }
                    } catch (e: Exception) {
                    }
                } else
                {
                    binding?.placeholderLayout?.root?.show()
                    binding?. placeholderLayout?.placeholderText?.text = message
                    binding?.placeholderLayout?.placeholderImage?.let {
                        Glide.with(this)
                            .load(dataManager.getOrgLogo())
                            .into(it)
                    }
                }
            }

        }, 0)
    }

    /**
     * Immediate cleanup marked as a restart.
     */
    override fun finishLiveSessionFromBuyPopup() {
        println("finishLiveSessionFromBuyPopup")
        performCleanUp(0, true)
    }

    /**
     * Drops any participant entry with the same customer id as the new peer, as for a rejoining
     * user, and clears an accepted hand raise that entry carried. Then the peer is added.
     */
    fun onPeerJoined(eventCode: Int, peer: HMSPeer) {
        SessionManager.getInstance().getParticipants().forEach {
            AppLogger.d(
                "LiveSessionActivity",
                "onPeerUpdate: PEER_JOINED: connid: " + it.connectionID + "; cid: " + peer.customerUserID + "; pid: " + peer.peerID
            )
            if (it.hmsUniqueID == peer.customerUserID) {
                AppLogger.d(
                    "LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: removing duplicate student: peer: " + it.name + "; pid: " + it.hmsPeer?.peerID
                )
                AppLogger.d(
                    "LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: connID: ${it.connectionID}; huid: ${it.hmsUniqueID}; uid: ${it.uniqueID}"
                )
                SessionManager.getInstance().removeParticipant(
                    Events(
                        it.connectionID.toString(),
                        it.uniqueID.toString(),
                        "",
                        0,
                        false,
                        eventCode,
                        it.name.toString(),
                        ""
                    )
                )
                AppLogger.d(
                    "LiveSessionActivity",
                    "participantJoinedSession: metaData: ${peer.metadata}: previous meta:${it.studentMetaData}"
                )
                it.studentMetaData?.let { studentMetaData ->
                    if (studentMetaData.handraiseStatus == "HR_ACC")
                        mLiveSessionViewModel.setHandRaiseAccepted(false)
                }
            }
        }
        SessionManager.getInstance().addParticipant(
            JoinSession(
                peer.peerID,
                peer.hmsRole.name == "tutor",
                peer.customerUserID.toString(),
                peer.name,
                "",
                "",
                "",
                peer.customerUserID.toString()
            ), peer
        )
    }

    /**
     * With hideMuteIcons, the mute icon and raise hand label hide too.
     */
    fun hideTutorControls(hideMuteIcons : Boolean) {
        if (hideMuteIcons) {
            binding?.liveSessionControls?.muteIcon?.hide()
            binding?.liveSessionControls?.raiseHandLabel?.hide()
        }
        binding?.bottomIcon?.hide()
        binding?.bottomLabel?.hide()
    }

    /**
     * Once the poll time is over, a toast takes the place of the answer.
     */
    fun onPollOptionSelected(option: OptionData) {
        if (!mLiveSessionViewModel.isPollTimeOver()) {
            createdPollData?.let { submitPollAnswer(it, option) }
        } else showToast(getString(R.string.time_over_poll))
    }

    /**
     * Sets the title, logo and button actions; the secondary button hides the banner.
     */
    fun setupPromoBanner(bannerId: Int, bannerTitle: String) {
        binding?.promoLayout?.root?.show()
        binding?.promoLayout?.promoTitle?.text = bannerTitle
        binding?.promoLayout?.promoImage?.let {
            Glide.with(this)
                .load(dataManager.getOrgLogo())
                .into(it)
        }
        binding?.promoLayout?.promoPrimaryButton?.setOnClickListener {
            onPromoPrimaryClick(it)
        }
        binding?.promoLayout?.promoSecondaryButton?.setOnClickListener {
            onPromoSecondaryClick(bannerId, it)
        }
    }

    /**
     * Opens the end screen with the session, role, end state, back rule, title, caller and course
     * details.
     */
    fun openEndSessionScreen() {
        val titleText = binding?.liveSessionControls?.sessionTitleText?.text.toString()
        val courseName = mLiveSessionViewModel.getLiveCourseDetails()?.details?.name ?: ""
        val courseDescription = mLiveSessionViewModel.getLiveCourseDetails()?.details?.description ?: ""
        val courseImage = mLiveSessionViewModel.getLiveCourseDetails()?.details?.imageUrl ?: ""
        startActivity(
            EndSessionActivity.createIntent(
                    this@LiveSessionActivity,
                    mLiveSessionViewModel.getLiveSessionId(),
                    isTutor,
                    mLiveSessionViewModel.isSessionEnded(),
                    canFinishOnBack,
                    titleText,
                    sessionId,
                    whoCalledMe,
                    agoraType,
                    intent.getStringExtra("PARAM_LIST").toString(),
                    paramListExtra,
                    entityType,
                    dataManager.getOrgLogo(),
                    mLiveSessionViewModel.isFeedbackEnabled(),
                    courseName,
                    courseDescription,
                    courseImage,
                    mLiveSessionViewModel.isCourseLinked(),
                    mLiveSessionViewModel.getCourseId()
            )
        )
    }

    fun setChatEnabled(enableChat: Boolean) {
        if (enableChat) binding?.chatIcon?.hide()
        else if (mLiveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_REQ || mLiveSessionViewModel.getHandRaiseState().value == HandRaiseState.HR_ACC) {
            if (binding?.handRaiseContainer?.visibility == View.GONE)
                binding?.chatIcon?.hide()
        } else binding?.chatIcon?.hide()
    }

    /**
     * Tutor after publishing. While the view model reports the room not yet joined, it adds the
     * tutor's own entry at the top of the participant list and updates the count; otherwise
     * launchTask shows streamId as a toast. A background check then finishes a session that has
     * already ended.
     */
    private fun onPublishStarted(streamId: String) {
        AppLogger.d("LiveSessionActivity", "onPublishStarted: ")
        if (!mLiveSessionViewModel.hasJoinedRoom()) {
            AppLogger.d("LiveSessionActivity", "onPublishStarted: creating participant")
            val participants = RoomParticipants(
                userName,
                SessionManager.getInstance().getLocalPeerId(),
                android.R.drawable.sym_contact_card,
                false,
                false,
                RequestStatus.REJECTED.ordinal,
                menuState,
                dataManager.getLoggedInUserImage(),
                "",
                false,
                null,
                null
            )
            SessionManager.getInstance().getParticipants().add(0, participants)
            SessionManager.getInstance().getParticipants().size
            SessionManager.getInstance().notifyParticipantsChanged()
            SessionManager.getInstance().getEventBus().post(ParticipantListUpdatedEvent())
            notifyParticipants()
        } else {
            lifecycleScope.launch(Dispatchers.Main) {
                launchTask(streamId)
            }
        }
        CoroutineScope(Dispatchers.Default).launch {
            if (mLiveSessionViewModel.isSessionEnded()) {
                finishSession()
            } else if (dataManager.getLoggedInUserId() == sessionId.toString()) {
                if (!mLiveSessionViewModel.hasSessionStarted()) {
                    delay(getRetryDelayMs())
                }
            }
        }
    }

    /**
     * Observers first, then the pre-recorded or normal start request. A "success" response starts
     * the session UI and a timer counting to the class duration, or to the default when that is
     * not above 0; a null class duration creates no timer. Time left starts a countdown on the
     * timer view, and time over shows LiveClassTimeOverDialog.
     */
    private fun callStartSession() {
        AppLogger.d("LiveSessionActivity", "callStartSession: ")
        mLiveSessionViewModel.getStartSessionResponse().observe(this) { res ->
            AppLogger.d("LiveSessionActivity", "callStartSession: startSessionResponse")
            if (res.equals("success")) {
                onStartSessionResponse()
                resetRaisedHand()
                val sessionLimit = mLiveSessionViewModel.getClassDuration()
                if (sessionLimit != null) {
                    val upToNSeconds = if (sessionLimit.isGreaterThan(0)) {
                        sessionLimit.toString()
                    } else {
                        mLiveSessionViewModel.getDefaultClassDuration().toString()
                    }
                    val sessionTimer = SessionTimer(
                        this@LiveSessionActivity,
                        sessionId.toString(),
                        upToNSeconds,
                        isInternetConnected(),
                        isEnabled(mLiveSessionViewModel.isTimerVisible())
                    )
                    mLiveSessionViewModel.setSessionTimer(sessionTimer)
                    mLiveSessionViewModel.updateClassDuration(sessionLimit)
                }
            }
        }
        mLiveSessionViewModel.getTimeLeft().observe(this) { timeLeft ->
            binding?.layoutClassTimer?.let { timerBinding ->
                if (isEnabled(mLiveSessionViewModel.isTimerVisible())) {
                    mLiveSessionViewModel.getSessionTimer()?.stop()
                    timerBinding.root.showView()
                    var ticksLeft = 1
                    startCountDown(DateFormatter.millisToTimer(timeLeft * 1000)) {
                        ticksLeft--
                        if (ticksLeft <= 0) {
                            timerBinding.root.hideView()
                        }
                    }
                }
            }
        }
        mLiveSessionViewModel.getLiveClassTimeOver().observe(this) { isLiveClassTimeOver ->
            val dialog = LiveClassTimeOverDialog.newInstance(isLiveClassTimeOver)
            dialog.show(supportFragmentManager, LiveClassTimeOverDialog.TAG)
            dialog.setCallback(this)
        }
        if (mLiveSessionViewModel.isPreRecorded()) {
            mLiveSessionViewModel.startPreRecordedSession(
                PreRecordedSessionRequest(paramList.entityName, sessionId)
            )
        } else
            mLiveSessionViewModel.startSession(sessionId, sessionToken, agoraType)
    }

    /**
     * After a reconnect: opens chat, dismisses the no internet snackbar, reapplies camera and mic,
     * and flips the SDK's muted state.
     */
    private fun toggleMediaState() {
        openChatPanel()
        if (snackbar?.isShown == true && lastErrorMessage == getString(R.string.no_internet_error)) {
            snackbar?.dismiss()
        }
        mLiveSessionViewModel.setCamEnabled(mLiveSessionViewModel.getMediaState().cam)
        mLiveSessionViewModel.setMicEnabled(mLiveSessionViewModel.getMediaState().mic)
        HmsSdkHolder.setMuted(!HmsSdkHolder.isMuted())
    }

    private fun resetRaisedHand() {
        runDelayed({
            if (isInternetConnected()) return@runDelayed
            if (mLiveSessionViewModel.isHandRaised()) {
                if (mLiveSessionViewModel.isHandRaiseAccepted()) return@runDelayed
                if (binding?.layoutChat?.visibility != View.VISIBLE) return@runDelayed
                setVolumeControl()
                binding?.ivRaiseHand?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_new_hand_raised_disabled,
                        theme
                    )
                )
            }

        }, 0L)
    }

    /**
     * Hides the loading, reconnecting and waiting student layouts.
     */
    private fun hideLiveClassStudentLoader() {
        AppLogger.d("LiveSessionActivity", "hideLiveClassStudentLoader: ")
        binding?.layoutStudentLoader?.root?.hideView()
        binding?.layoutStudentReconnecting?.root?.hideView()
        binding?.layoutStudentWaiting?.root?.hideView()
    }

    /**
     * The first start response hides the loaders and runs the first-frame work. Every response
     * marks the session started and not rejoining or paused, starts recording and the heartbeat,
     * turns polling on for hybrid sessions with a visible count, and shows the recording indicator
     * when it is enabled.
     */
    private fun onStartSessionResponse() {
        AppLogger.d("LiveSessionActivity", "onStartSessionResponse: ")
        if (!mLiveSessionViewModel.hasSessionStarted()) {
            binding?.viewLoaderOverlay?.visibility = View.GONE
            binding?.viewLoaderBackground?.visibility = View.GONE
            onRenderedFirstFrame()
            launchTask(getString(R.string.connected))
            hideLiveClassStudentLoader()
        }
        mLiveSessionViewModel.setSessionStarted(true)
        mLiveSessionViewModel.setRejoining(false)
        isReconnecting = false
        mLiveSessionViewModel.setPaused(false)
        AppLogger.d("session recording ", mLiveSessionViewModel.getRecordingStatus())
        if (!isReconnecting) {
            mLiveSessionViewModel.startRecording()
        }

        mLiveSessionViewModel.startHeartbeat()
        val hybrid = mLiveSessionViewModel.isHybrid()
        val hideCount = mLiveSessionViewModel.shouldHideCount()
        AppLogger.d("LiveSessionActivity", "hybrid: $hybrid;hideCount: $hideCount")
        val pollingRequired = mLiveSessionViewModel.isHybrid() && !mLiveSessionViewModel.shouldHideCount()
        AppLogger.d("LiveSessionActivity", "polling required: $pollingRequired")
        if (mLiveSessionViewModel.isHybrid() && !mLiveSessionViewModel.shouldHideCount()) {
            lifecycleScope.launch(Dispatchers.Main) {
                isPollingActive = true
            }
        }
        binding?.layoutBottomControls?.ivRecordingStatus?.visibility =
            toBoolean(mLiveSessionViewModel.isRecordingIndicatorVisible()).visibilityOf()
    }

    /**
     * In portrait with chat closed, the count shows by the chat icon when the bottom controls are
     * hidden, and on the bottom controls. The countdown and the poll timer flags are reset every
     * time.
     */
    private fun showMessageCount(text: String) {
        if (!DeviceUtils.isLandscape(resources)) {
            if (binding?.layoutChat?.visibility != View.VISIBLE) {
                if (binding?.layoutBottomControls?.root?.visibility != View.VISIBLE) {
                    binding?.ivChatCountIcon?.showView()
                    binding?.tvChatCount?.showView()
                    binding?.tvChatCount?.text = text
                }
                binding?.layoutBottomControls?.let {
                    it.ivChatSignifier.showView()
                    it.tvMessageCount.showView()
                    it.tvMessageCount.text = text
                }
            }
        }
        countDownTimer?.cancel()
        clearPollResultsState()
    }

    /**
     * Clears poll results, then updates the chat icon from whether the participants or chat layout
     * shows.
     */
    private fun updateControlsVisibility() {
        clearPollResults()
        if (binding?.layoutParticipants?.visibility == View.GONE && binding?.layoutChat?.visibility == View.GONE) {
            setChatEnabled(false)
        } else setChatEnabled(true)
    }
    /**
     * Students without a pending hand raise get a muted, unclickable mic icon on the next main
     * loop.
     */
    fun hideMicStatus() {
        AppLogger.d("LiveSessionActivity", "hideMicStatus: ")
        if (!isTutor && !mLiveSessionViewModel.isHandRaisePending()) {
            AppLogger.d("LiveSessionActivity", "hideMicStatus: inside")
            runDelayed({
                binding?.layoutMicStatus?.ivMic?.visible()
                binding?.layoutMicStatus?.ivMic?.isClickable = false
                binding?.layoutMicStatus?.ivMic?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_new_mic_off,
                        theme
                    )
                )
            }, 0)
        }
    }
    /**
     * Hand raise disabled: a toast. A request pending: the cancel dialog. Otherwise an HLS viewer
     * more than 10 s behind is taken to the live edge instead: at 50 s of 65 s, 60 < 65, so the
     * jump happens and no hand is raised.
     */
    fun handleHandRaise(isHandRaised: Boolean) {
        if (!mLiveSessionViewModel.isHandRaiseAllowed() && !mLiveSessionViewModel.isHandRaiseEnabled()) {
            launchSessionTask(
                getString(R.string.tutor_has_disabled_the_handraise),
                R.drawable.ic_new_hand_raise_message
            )
        } else if (mLiveSessionViewModel.isHandRaisePending()) {
            showCancelHandRaiseDialog(isHandRaised)
        } else {
            // More than 10 seconds behind the end of the stream
            if (mLiveSessionViewModel.isUsingExoPlayer() && liveExoPlayer.getCurrentPosition() + 10000 < liveExoPlayer.getDuration()) {
                onPlaybackBehindLive()
            } else {
                raiseHand()
            }
        }
    }

    /**
     * Only while the session runs with hand raise enabled.
     */
    fun refreshSessionState() {
        if (!mLiveSessionViewModel.isSessionEnded() && mLiveSessionViewModel.isHandRaiseEnabled())
            lifecycleScope.launch(Dispatchers.Main) {
                mLiveSessionViewModel.refreshSessionState()
            }
    }

    /**
     * Unless reconnecting, a missing network shows a toast.
     */
    fun checkInternetConnection() {
        AppLogger.d("LiveSessionActivity", "checkInternetConnection: ")
        if (!mLiveSessionViewModel.isReconnecting()) {
            if (mLiveSessionViewModel.getNetworkHelper()?.isNetworkAvailable(this) == false) {
                showError(getString(R.string.no_internet_error))
            }
        }
    }

    fun fetchSessionDetails() {
        lifecycleScope.launch(Dispatchers.Main) {
            mLiveSessionViewModel.fetchSessionDetails()
        }
    }

    /**
     * A visible top bar means fit mode, so the tap goes full screen; otherwise it returns to fit.
     */
    fun onTapAspectRatioFullScreen() {
        AppLogger.d("LiveSessionActivity", "onTapAspectRatioFullScreen: ")
        val isTopBarVisible = binding?.layoutTopBar?.visibility == View.VISIBLE
        if (isTopBarVisible) setFullScreenView()
        else setFitScreenView()
    }

    /**
     * Short toast on the main thread.
     */
    fun showError(errorMessage: String) {
        lifecycleScope.launch(Dispatchers.Main) {
            Toast.makeText(this@LiveSessionActivity, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
    }

    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {
    }

    /* -------------------------------------------------------------------------
     * Session state, the player, video views, hand raise, participants, polls and panels. Where a
     * member does another's work, it calls that member.
     * ------------------------------------------------------------------------- */

    // ---- session state ----

    /** performCleanUp has begun. */
    var isCleaningUp = false
    /** The room was left on the way out. */
    var isLeaving = false
    /**
     * Set when the network drops. While it is set and the view model is offline, showRemoteError's
     * dismiss callback shows the no internet message again.
     */
    var isNetworkLost = false
    /** How long a custom toast is up (CustomToastCoroutine: from 800 ms to 3800 ms), so a second one follows it. */
    private val toastDelay = 3800L
    /**
     * Displayed participant count. handlePlayerParticipantCount sets it, and
     * ParticipantCountUpdate events lower it.
     */
    var participantCount = 0L
    /**
     * Set once the tutor-ended flow has its end result, so that flow does not run again.
     */
    private var isSessionEndHandled = false
    /** This screen's entity (paramList) has no parent entity. */
    private val parentEntityId: Int? = null
    /** The tutor's status, shown in a PollFragment (showHmsStatus). */
    var pollDialog: PollFragment? = null
    /** SeekUiUpdateTask's lock of the seek controls. */
    var isSeekLocked = false
    /**
     * Armed by the renderer error check. retryRenderer restarts the player only when armed, and
     * always disarms.
     */
    private var rendererRetry = false

    /** The tutor's camera is one value: the room's cam, which the view model holds. */
    var isTutorVideoOn: Boolean
        get() = mLiveSessionViewModel.isTutorVideoOn()
        set(value) { mLiveSessionViewModel.getMetaDataValues().cam = value }

    /** The poll panel, as the polls tab opens it. */
    private val pollFragment: Fragment get() = if (isBroadcasting) getMessageModel() else eventTracker

    /** The room's meeting URL, which HLS streaming records. */
    val sessionUrl: String get() = mLiveSessionViewModel.getMeetingUrl()

    /**
     * A null URL is ignored.
     */
    fun applySessionUrl(url: String?) {
        url?.let(mLiveSessionViewModel::setMeetingUrl)
    }

    /**
     * True once cleanup or leaving has begun, or while the activity is finishing.
     */
    fun isSessionClosing() = isCleaningUp || isLeaving || isFinishing

    /** The HMS SDK is ready once this screen has joined its room (onJoin). */
    fun isSdkInitialized() = isHmsSdkReady

    /** Back on a screen already in its room: a student's blocked apps are checked again. */
    fun onSdkInitializationSuccess() {
        if (!isTutor) checkSecurePackages()
    }

    /** 1 once the class has started, else 0. */
    fun getSessionState() = if (mLiveSessionViewModel.isSessionStarted()) 1 else 0

    /**
     * Wait used by onPublishStarted's background check while the session has not started.
     */
    fun getRetryDelayMs() = 5_000L

    /**
     * Also records isEndingCall.
     */
    fun setExitDialogShowing(showing: Boolean) {
        isEndingCall = showing
    }

    fun setRejoinPending(pending: Boolean) {
        hasPendingJoin = pending
    }

    /**
     * Only true acts: it ends the joining state.
     */
    fun setJoinFailed(failed: Boolean) {
        if (failed) mLiveSessionViewModel.setJoining(false)
    }

    fun setLiveEnded(ended: Boolean) = mLiveSessionViewModel.setSessionEnded(ended)

    // ---- joining, leaving, ending ----

    /** The session's details are in: a tutor joins the room. */
    fun onExistingSessionLoaded() = joinHmsSession()

    /** The join response had the HLS URL: the stream is on, so no "starting soon" status follows. */
    fun onHlsUrlAvailable() = mLiveSessionViewModel.setStreamStarted(true)

    /** The tutor is in the room: the session is active and their camera preview shows. */
    fun onTutorJoined() {
        mLiveSessionViewModel.setSessionActive(true)
        hideLocalVideoPreview()
    }

    fun setSessionMessage(message: String) = showHmsStatus(message)

    fun showLoaderMessage(message: String) = showHmsStatus(message)

    /** Leaves the screen after delayMs; onDestroy leaves the room. */
    fun exitSession(delayMs: Long) = runDelayed({ closeSession() }, delayMs)

    /**
     * Finishes on the next main loop.
     */
    fun finishSession() = exitSession(0L)

    /**
     * Tutors end the class for everyone; students just leave.
     */
    fun endSession() {
        if (isTutor) endLiveSession() else exitSession(0L)
    }

    /** The room removed this peer or ended: the session is over; onDestroy leaves (end screen). */
    fun removedFromRoomSync() {
        mLiveSessionViewModel.setSessionEnded(true)
        closeSession()
    }

    /** The class time is over: the tutor ends the class, a student's screen closes and leaves. */
    fun onRemoteSessionEnded() {
        if (isTutor) endLiveSession() else closeSession()
    }

    fun showSessionEndedState() = handleErrorView(getString(R.string.live_class_ended))

    /**
     * Marks the tutor-ended flow handled, then leaves.
     */
    fun onSessionEndResult(result: EndSessionResponse) {
        isSessionEndHandled = true
        exitSession(0L)
    }

    /**
     * A restart relaunches this activity with the same intent before closing.
     */
    fun onCleanUpComplete(isRestart: Boolean) {
        if (isRestart) startActivity(intent)
        closeSession()
    }

    fun showCleanUpError() {
        showError(getString(R.string.something_went_wrong_try_again))
        closeSession()
    }

    fun setRetryingState(retrying: Boolean) {
        isReconnecting = retrying
    }

    fun startRetry() = rejoinHMSSession()

    /**
     * Only true rejoins.
     */
    fun reconnectSession(reconnect: Boolean) {
        isReconnecting = reconnect
        if (reconnect) rejoinHMSSession()
    }

    /** Offline: the user chooses between retrying and leaving. */
    fun requestForceEndSession(force: Boolean) = showInternetDialog(force)

    fun launchRejoinJob() {
        lifecycleScope.launch(Dispatchers.Main) { rejoinHMSSession() }
    }

    /** The error view's exit button releases the WebRTC view, then leaves. */
    fun onWebRtcViewDisposed() = exitSession(0L)

    /**
     * Releases the player, takes selfPreview off the video track and releases the tutor surface.
     */
    fun releaseVideoResources() {
        stopPlayback()
        binding?.selfPreview?.let { videoTrack?.removeSink(it) }
        binding?.tutorSurfaceView?.release()
    }

    // ---- network ----

    fun setInternetLost(lost: Boolean) {
        isNetworkLost = lost
    }

    fun onNetworkLost() {
        isNetworkLost = true
        showSnackbar(getString(R.string.no_internet_error))
    }

    fun showInternetDialog(show: Boolean) {
        if (show) internetDialog?.show() else internetDialog?.dismiss()
    }

    /** The network flows of the current resume, on Dispatchers.Default; onPause cancels them. */
    private var resumeScope: CoroutineScope? = null
    /**
     * Created on first use after a resume and reused until onPause cancels and clears it.
     */
    private val networkScope: CoroutineScope
        get() = resumeScope ?: CoroutineScope(Dispatchers.Default).also { resumeScope = it }

    override fun onPause() {
        resumeScope?.cancel()
        resumeScope = null
        super.onPause()
    }

    /** A blocked (screen-recording) app is installed: the class stops, with a warning naming it. */
    fun stopForBlockedApps(names: List<String>) {
        if (names.isEmpty() || isFinishing) return
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(this)
            .logEvent("recording", Bundle().apply { putString("app_name", names.joinToString()) })
        stopPlayback()
        android.app.AlertDialog.Builder(this)
            .setTitle(R.string.warning)
            .setMessage(getString(R.string.please_uninstall_following_apps) + names.joinToString("\n"))
            .setCancelable(false)
            .setPositiveButton(R.string.okay) { dialog, _ ->
                dialog.dismiss()
                closeSession()
            }
            .show()
    }

    /**
     * Posts task on the main handler without runDelayed's finishing check.
     */
    fun postDelayedTask(task: Runnable, delayMs: Long) = mainHandler.postDelayed(task, delayMs)

    // ---- dialogs and messages ----

    // Other names of the dialog factories.
    fun createActiveDialog() = initJoinErrorDialog()
    fun createErrorDialog() = initInfoDialog()
    fun createDialog() = initRetryDialog()
    fun createInternetDialog() = initNetworkErrorDialog()

    /** Whichever of the screen's alert dialogs is showing. */
    private val alertDialog: AlertDialog?
        get() = listOf(activeDialog, errorDialog, dialog, internetDialog).firstOrNull { it?.isShowing == true }

    /** The confirmation shown under the "exit" tag: end or leave the class, hand raise. */
    fun getSessionDialog() = supportFragmentManager.findFragmentByTag(getString(R.string.exit)) as? DialogFragment

    /** The tutor's "no attendees: end the class?" prompt. */
    private val endLiveDialog get() = supportFragmentManager.findFragmentByTag(getString(R.string.no_attendees_warning)) as? DialogFragment

    /** The class-time-over notice. */
    private val leaveDialog get() = supportFragmentManager.findFragmentByTag(LiveClassTimeOverDialog.TAG) as? DialogFragment

    /** A tutor missing a permission (camera, microphone ...) is asked again. */
    fun showPermissionDialog() {
        if (isTutor && !requiredPermissions.all { hasPermission(it) }) checkPermissions()
    }

    /** A failed request (0 join, 1 start, 2 end) while offline. */
    fun showSessionError(code: Int, message: String?) =
        showRemoteError(message ?: getString(R.string.something_went_wrong_try_again), Snackbar.LENGTH_LONG, 0)

    /**
     * Indefinite snackbar with colour 0.
     */
    fun showSnackbar(message: String) = showRemoteError(message, Snackbar.LENGTH_INDEFINITE, 0)

    /**
     * Only students, and only once the tutor has joined.
     */
    fun shouldShowTutorMutedMessage() = !isTutor && mLiveSessionViewModel.isTutorJoined()

    fun runLaunchTask(activity: LiveSessionActivity, message: String) =
        ToastMessageCoroutine(activity, message, Toast.LENGTH_SHORT)()

    // ---- the player ----

    fun stopPlayback() {
        // Does nothing before a player exists. Otherwise stops, releases and detaches it, so
        // initExoPlayer must build a new one before playback.
        if (!::liveExoPlayer.isInitialized) return
        liveExoPlayer.setPlayWhenReady(false)
        liveExoPlayer.release()
        binding?.playerView?.player = null
    }

    fun stopPlaybackTimer() {
        overlayHideTimer?.cancel()
        controlsHideTimer?.cancel()
    }

    fun setControlsVisible(visible: Boolean) {
        binding?.controls?.root?.isVisible = visible
    }

    /** Full screen keeps the status text over the video. */
    fun setStatusBarVisible() {
        binding?.statusBar?.root?.isVisible = true
    }

    /**
     * True while the HLS player view shows.
     */
    fun isPlayerView() = binding?.playerView?.isVisible == true

    fun isRendererReady() = mLiveSessionViewModel.isRenderReady()

    /**
     * True while a player is attached to the view.
     */
    fun isRendererAlive() = binding?.playerView?.player != null

    fun setRendererRetry(retry: Boolean) {
        rendererRetry = retry
    }

    /**
     * Restarts only when armed, then disarms.
     */
    fun retryRenderer() {
        if (rendererRetry) restartExoPlayer()
        rendererRetry = false
    }

    /** A new track: the player's ended and buffering flags start over. */
    fun clearTrackState() {
        isExoPlayerEnded = false
        isExoPlayerBuffering = false
    }

    fun refreshUi() {
        hideLiveClassStudentLoader()
        binding?.loaderView?.isVisible = false
    }

    /** Back on the screen: the room's values and the session's details are fetched again. */
    fun refreshRoom() {
        fetchSessionDetails()
        mLiveSessionViewModel.refreshSessionState()
    }

    /** A student leaving the screen pauses the stream until they tap play. */
    fun showConnectionLost() {
        isResumePending = true
        pausePlayer()
    }

    /**
     * An ended player is rebuilt; otherwise playback resumes. Needs a built player.
     */
    fun resumeOnAvailableStateAfterCompletion() {
        if (isExoPlayerEnded) restartExoPlayer() else liveExoPlayer.setPlayWhenReady(true)
    }

    fun invokeTimer() = startControlsHideTimer()

    /** The viewer is taken to the live edge. */
    fun onPlaybackBehindLive() {
        liveExoPlayer.seekTo(liveExoPlayer.getLiveEdgePosition())
        seekToTime()
    }

    private fun setScrubbing(scrubbing: Boolean) {
        isControlsLocked = scrubbing
    }

    /**
     * The player resumes after a seek only when told to.
     */
    private fun setResumeOnSeek(resume: Boolean) = liveExoPlayer.setPlayWhenReady(resume)

    private fun updatePosition() {
        binding?.controls?.timeBar?.setPosition(liveExoPlayer.getCurrentPosition())
    }

    /**
     * Speaker icon from the slider volume.
     */
    fun updateSeekPosition(volume: Int) = setSpeakerIcon(volume)

    /**
     * true shows speaker on, false speaker off.
     */
    fun setAudioState(on: Boolean) = setSpeakerIcon(if (on) 1 else 0)

    /** A student is switched to the tutor's WebRTC video in place of HLS. */
    fun zeroLagLiveCoroutine() {
        stopPlayback()
        mLiveSessionViewModel.setStudentOnWebRtc(true)
        mLiveSessionViewModel.setRendering(true)
        binding?.remoteRender?.isVisible = true
        mLiveSessionViewModel.sendInitWebRtcEvents(true)
    }

    fun toggleStatsOverlay(activity: LiveSessionActivity) = activity.observeStats()

    // ---- video views ----

    /** The local preview (the tutor's camera, or a student's on stage) shows while that camera is on. */
    fun visible() {
        binding?.localVideoContainer?.isVisible =
            (isTutor || mLiveSessionViewModel.isOnStage()) && mLiveSessionViewModel.getMediaSettings().cam
    }

    /**
     * placeholderView shows for true.
     */
    fun showTutorPlaceholder(show: Boolean) {
        binding?.placeholderView?.isVisible = show
    }

    /** Section 1 is the tutor's video, any other the placeholder. */
    fun setSectionVisibility(section: Int) {
        binding?.tutorSurfaceView?.isVisible = section == 1
    }

    /** The WebRTC render shows for a student on stage. */
    fun updateTrackVisibility() {
        // Visible only while the student is on stage.
        binding?.remoteRender?.isVisible = mLiveSessionViewModel.isOnStage()
    }

    /**
     * Takes the remote render off the regular track before another track is added.
     */
    fun resetRegTrack() {
        binding?.remoteRender?.let { mLiveSessionViewModel.getRegTrack()?.removeSink(it) }
    }

    /**
     * Hides the stage, local preview and remote render views.
     */
    fun resetStageView() {
        binding?.handRaiseContainer?.isVisible = false
        binding?.localVideoContainer?.isVisible = false
        binding?.remoteRender?.isVisible = false
    }

    /**
     * Resizes the player to the width ratio.
     */
    fun refreshVideoLayout() = handleExoViewAspectRatio(0, 0)

    fun onScreenShareUpdated() = refreshVideoLayout()

    /**
     * Passes the grid size to the view mode controller.
     */
    fun setGridSizeUI(viewMode: Int) {
        mLiveSessionViewModel.getViewModeController()?.setMode(viewMode, mLiveSessionViewModel.getViewModeExtra())
    }

    fun refreshGrid() {
        binding?.videoContainer?.requestLayout()
    }

    /** The camera switch flips the tutor's preview mirroring with the facing. */
    fun updateTutorCameraUi() {
        // Mirrors for facing 1 only.
        binding?.selfPreview?.setMirror(mLiveSessionViewModel.getCameraFacing() == 1)
    }

    // ---- the tutor's camera and microphone ----

    fun updateUiOnTutorCameraEnabled(enabled: Boolean) {
        // Updates the UI, stores the state and recomputes the local preview.
        updateVideoState(enabled)
        mLiveSessionViewModel.setCamEnabled(enabled)
        visible()
    }

    /**
     * The placeholder shows while the camera is off.
     */
    fun setTutorCameraState(isOn: Boolean) {
        showTutorPlaceholder(!isOn)
        tutorCameraStatusUpdateToStudentSite(isOn)
    }

    /**
     * Video icon for on or off.
     */
    fun updateCameraStatus(isOn: Boolean) {
        binding?.controls?.ivVideoStatus?.setImageResource(if (isOn) R.drawable.ic_new_video else R.drawable.ic_new_video_of)
    }

    /** A student sees the tutor's card while the tutor's camera is off. */
    fun tutorCameraStatusUpdateToStudentSite(isOn: Boolean) {
        if (!isTutor) updateTutorAudioVideoVisibility(!isOn)
    }

    /**
     * Students see the mic overlay while the tutor's mic is off.
     */
    fun tutorMicStatusUpdateToStudentSite(isOn: Boolean) {
        if (!isTutor) binding?.micOverlay?.isVisible = !isOn
    }

    /**
     * Shows the tutor card while the tutor's video is off.
     */
    fun updateTutorView() = updateTutorAudioVideoVisibility(true)

    /** While the class is live the placeholder follows the tutor's camera after the stream's delay. */
    fun startLiveTimer() = runDelayed({ showTutorPlaceholder(!isTutorVideoOn) }, 5_000L)

    /**
     * Placeholder plus an indefinite connectivity snackbar.
     */
    fun showTutorDisconnectedViews() {
        showTutorPlaceholder(true)
        showSnackbar(getString(R.string.tutor_facing_connectivity_issues))
    }

    /**
     * The tutor is back: connected, any connectivity snackbar dismissed, card updated.
     */
    fun tutorJoinedSync() {
        mLiveSessionViewModel.setTutorConnected(true)
        if (isConnectivityMessageShown()) snackbar?.dismiss()
        updateTutorView()
    }

    /**
     * The tutor is gone: the disconnected views show.
     */
    fun tutorLeftSync() {
        mLiveSessionViewModel.setTutorConnected(false)
        showTutorDisconnectedViews()
    }

    /**
     * The status bar shows for true.
     */
    fun setRemoteTextVisible(visible: Boolean) {
        binding?.statusBar?.root?.isVisible = visible
    }

    /** The student's microphone button. */
    fun muteMic(mute: Boolean) {
        binding?.layoutMicStatus?.ivMic?.setImageResource(if (mute) R.drawable.ic_new_mic_off else R.drawable.ic_new_mic)
    }

    /** Mutes or unmutes this peer's microphone in the room. */
    fun muteThisPeer(mute: Boolean) = HmsSdkHolder.setMuted(mute)

    /** With no unread chat the microphone button takes the badge's place. */
    fun toggleMicrophone(show: Boolean) {
        binding?.layoutMicStatus?.root?.isVisible = show
    }

    // ---- hand raise ----

    /** The hand-raise button hides (the metadata observer shows it when hand raise is on). */
    fun resetHandRaiseView() {
        // Hides both hand raise icons.
        binding?.ivHandRaise?.isVisible = false
        binding?.ivHandRaised?.isVisible = false
    }

    /**
     * Disabled and half transparent while blocked.
     */
    fun setHandRaiseBlocked(blocked: Boolean) {
        binding?.ivHandRaise?.isEnabled = !blocked
        binding?.ivHandRaise?.alpha = if (blocked) 0.5f else 1f
    }

    /** The tutor turned hand raise off: a raised hand is withdrawn. */
    fun handleHandRaiseUi() {
        withdrawHandRaise()
        resetHandRaiseView()
    }

    /**
     * Only a click starts the hand raise flow.
     */
    fun onActivityHandRaiseClicked(clicked: Boolean) {
        if (clicked) handleHandRaise(true)
    }

    /** On stage: the hand-raise container and the local preview. */
    fun showHandRaiseView() {
        binding?.handRaiseContainer?.isVisible = true
        visible()
    }

    /**
     * A successful role change refreshes the participant; a failure is reported.
     */
    fun roleChangeListener(participant: RoomParticipants, activity: LiveSessionActivity) = object : HMSActionResultListener {
        override fun onSuccess() = activity.mLiveSessionViewModel.updateParticipant(participant)

        override fun onError(error: HMSException) = activity.reportHmsError(error, AnalyticsErrorCode.HMS_STANDARD_ERR)
    }

    // ---- participants ----

    fun updateParticipantCount() {
        // Shown only when the participant count is enabled.
        if (mLiveSessionViewModel.isParticipantCountEnabled())
            binding?.layoutControls?.tvParticipantCount?.text = participantCount.toString()
    }

    /**
     * Stores and shows the count.
     */
    fun handlePlayerParticipantCount(count: Int) {
        participantCount = count.toLong()
        updateParticipantCount()
    }

    /**
     * The count view follows the enabled flag.
     */
    fun handleAndUpdateParticipantCountView() {
        binding?.layoutControls?.tvParticipantCount?.isVisible = mLiveSessionViewModel.isParticipantCountEnabled()
    }

    /** A participant came or went: the count follows the participant list. */
    fun onParticipantUpdate(participantId: String?) = SessionManager.getInstance().notifyParticipantsChanged()

    /**
     * The count equals the participant list size.
     */
    fun notifyParticipants() = handlePlayerParticipantCount(SessionManager.getInstance().getParticipants().size)

    // ---- polls ----

    fun optionSelectionUpdate(option: OptionData) = onPollOptionSelected(option)

    /** Sends the answer kept while offline. */
    fun answerAction(action: Int) {
        // Does nothing without a poll. A kept option is submitted again, and cleared only if that
        // submit went through while online.
        val poll = createdPollData ?: return
        pendingOption?.let { submitPollAnswer(poll, it) }
        if (isPollSubmitted) pendingOption = null
    }

    fun clearPollResults() = pollResults.clear()

    /**
     * Resets both poll timer flags.
     */
    fun clearPollResultsState() {
        isPollTimerActive = false
        resetPollCreateTimerFlag()
    }

    /** The stream is there: the "starting soon" status ends (the tutor's pollDialog, the student's placeholder). */
    fun showEndPollDialog() {
        // Dismisses the tutor's status fragment and hides the student's placeholder.
        pollDialog?.dismiss()
        pollDialog = null
        binding?.placeholderLayout?.root?.isVisible = false
    }

    /**
     * Leaderboard JSON is applied as poll results; null is ignored.
     */
    fun displayPollLeaderboardResult(value: JsonElement?) {
        value?.let { updatePollResults(Gson().fromJson(it, PollResultDataHMS::class.java)) }
    }

    // ---- panels and clicks ----

    /** The screen's own controls; the views of its onClick call it through android:onClick. */
    fun setClickListeners() {
        // Full screen toggle, end button, and video tap for aspect ratio.
        binding?.controls?.fullscreenToggle?.setOnClickListener { onTapAspectRatioFullScreen() }
        binding?.layoutControls?.tvEndSession?.setOnClickListener { showQuitSessionDialog() }
        binding?.playerView?.videoSurfaceView?.setOnClickListener { toggleAspectRatio() }
    }

    /**
     * The chat icon opens chat; the phone promo button opens the poll panel.
     */
    fun initChatView() {
        binding?.chatIcon?.setOnClickListener { openLiveChat() }
        binding?.phonePromoButton?.setOnClickListener { showFragment(pollFragment) }
    }

    fun openChatPanel() {
        binding?.layoutChat?.isVisible = true
    }

    /** Opens the settings panel, or closes it when open. */
    fun openSettingsPanel() {
        // Flips the settings panel's visibility.
        binding?.settingsFragment?.let { it.isVisible = !it.isVisible }
    }

    fun onFragmentChanged() = updateControlsVisibility()

    /** The course tab, third after chat and polls, is selected. */
    fun updateTabSelection() {
        // The course tab is 3.
        currentTabIndex = 3
    }

    fun onCourseDetailsOpened() = Analytics.sendEvent("live_class_course_details_opened", mLiveSessionViewModel.trackingData(), this)

    fun onPromoPrimaryClick(view: View) = showFragment(preferences)

    fun onPromoSecondaryClick(bannerId: Int, view: View) {
        binding?.promoLayout?.root?.isVisible = false
    }

    /**
     * Holds the log tag, the layout constants, the hand raise broadcast action and the intent
     * builder.
     */
    companion object IntentBuilder {
        private const val TAG = "LiveSessionActivity"
        /**
         * Player height as a share of its width, used by handleExoViewAspectRatio.
         */
        const val RESOLUTION_PERCENT_COEFF = 0.56
        /**
         * Wait in ms before handleExoViewAspectRatio reads the width.
         */
        const val DELAY_DURATION = 100L
        /** The local broadcast that a cancelled hand raise sends. */
        const val HAND_RAISE_CANCELLED = "co.valmera.app.HAND_RAISE_CANCELLED"
        /**
         * Builds the launch intent; readIntentData and onCreate read these extras under the same
         * keys. sessionID must be a number, empty or "null". A null cameraType reads back as 0,
         * and type defaults to the batch entity type.
         */
        fun createIntent(
            context: Context,
            isTutor: Boolean,
            sessionID: String,
            isDeeplink: Boolean,
            existingSession: String? = null,
            whoCalledMe: String,
            isTrialClass: Boolean? = false,
            isAgora: Int?,
            list: String? = null,
            screenType: String? = null,
            videoType: Boolean? = true,
            micType: Boolean? = true,
            cameraType: Int? = null,
            pcSession: Boolean? = false,
            type: Int = ApiConstants.EntityType.BATCH.value,
            shouldUseNewServices: Boolean
        ): Intent {
            return Intent(context, LiveSessionActivity::class.java)
                .putExtra("PARAM_IS_TUTOR", isTutor)
                .putExtra("LIVE_SESSION_ID", sessionID)
                .putExtra("PARAM_IS_DEEPLINK", isDeeplink)
                .putExtra("PARAM_IS_EXISTING_SESSION", existingSession)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
                .putExtra("PARAM_IS_TRIAL_CLASS", isTrialClass)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_LIST", list)
                .putExtra("PARAM_SCREEN_TYPE", screenType)
                .putExtra("PARAM_VIDEO_TYPE", videoType)
                .putExtra("PARAM_MIC_TYPE", micType)
                .putExtra("PARAM_CAMERA_TYPE", cameraType)
                .putExtra("PARAM_PC_SESSION", pcSession)
                .putExtra("PARAM_TYPE", type)
                .putExtra("PARAM_NEW_SERVICES_ENABLED", shouldUseNewServices)
        }
    }
}
