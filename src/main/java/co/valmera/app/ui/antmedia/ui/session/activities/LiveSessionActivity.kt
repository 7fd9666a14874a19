package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import ec.ErrorDialog
import ej.AppLogger
import f8.ActivityLiveSessionBinding
import hx.a_2
import live.hms.stats.PlayerEventsCollector
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import m8.AttendeeAdapter
import m8.ChatAdapter
import m8.PollOptionsAdapter
import m8.PollResultsAdapter
import nj.SchedulerProvider
import o8.ChatFragment
import o8.PollPresenter
import q8.BitratePopupMenu
import r8.LiveExoPlayer
import r8.SessionEventListener
import t7.DataManager
import t8.LiveSessionViewModel
import vd.OptionsPopupMenu
import javax.inject.Inject

class LiveSessionActivity: BaseActivity(),
    SessionEventListener,
    HMSUpdateListener,
    View.OnClickListener,
    HMSKeyChangeListener
    , ChatFragment.ChatCountCallback {
    @Inject
    lateinit var analyticsHelper: DataManager
    @Inject
    lateinit var compositeDisposable: a_2
    @Inject
    lateinit var schedulerProvider: SchedulerProvider
    lateinit var binding: ActivityLiveSessionBinding
    lateinit var liveSessionViewModel: LiveSessionViewModel
    // Starts at -1, a value that stays in place until a real id is assigned.
    var sessionId = -1
    var entityId = -1
    private var isPollLocked = false
    var isPlaying = false
    private var isControlsLocked = false
    private var isEndingCall = false
    private var isReconnecting = false
    // Interval in milliseconds, 7000 = 7 seconds until reassigned.
    private var monitorIntervalMs: Long = 7000
    private var snackbar: Snackbar? = null
    var endTime: Long = 0
    private var hlsUrl: String? = null
    var micEnabled = false
    lateinit var entityType: String
    private var camEnabled = true
    var isBroadcasting: Boolean = false
    private var isDurationFixed = false
    private var menuState = 1
    private var expectedDuration: Long = 0
    // Entries are checked one by one with hasPermission in checkPermissions, and the same list is
    // passed on as an array when any entry fails.
    private var pendingMessages: List<String> = ArrayList()
    private var retryDialog: AlertDialog? = null
    private var internetDialog: AlertDialog? = null
    private var dialog: AlertDialog? = null
    private var errorDialog: AlertDialog? = null
    private var activeDialog: AlertDialog? = null
    private var isTutor = false
    private var isHandRaised = false
    private var isHandRaiseVisible = false
    private var isResumePending = false
    private var isHlsActive = false
    private var monitorJob: ErrorDialog? = null
    private var liveExoPlayer: LiveExoPlayer? = null
    private var pendingMessage = ""
    var  isPollingActive = false
    private var isPollEligible = false
    private var isPollSubmitted = false
    private var batchCode: String = ""
    private var lastErrorMessage = ""
    private var playerUrl: String? = null
    // Nullable, so null is a third state besides true and false.
    private var isRecording: Boolean? = false
    private var agoraType: Int? = -1
    private var isInitialSession: Boolean = true
    var playbackWindowIndex = 0
    var playbackPosition = 0L
    // Bound to the main looper, so anything posted through it runs on the UI thread regardless of
    // the calling thread.
    private val mainHandler  = Handler(Looper.getMainLooper())
    private var isPlayerInitialized = false
    var currentTabIndex = 1
    var sessionToken:String? = null
    private var whoCalled = ""
    private var selectedOptionIndex = -1
    private var createdPollData: CreatedPollData? = null
    // Reading this before it is first assigned throws UninitializedPropertyAccessException.
    private lateinit var pendingOption: OptionData
    private var countDownTimer: CountDownTimer? = null
    private var pollResults = ArrayList<PollResultData>()
    private var isDestroyed = false
    private var isWeb = false
    private var isChatVisible = true
    private var localVideoTrack: HMSVideoTrack?=null
    private var paramListExtra: String? = null
    private var paramList = ParamList()
    private lateinit var whoCalledMe: String
    private var autoHideTimer: CountDownTimer? = null
    private var skipStopHandling = false
    private var bitratePopupMenu: BitratePopupMenu? = null
    private var isPlayerLocked = false
    private var isPollActive = false
    private var pollPresenter: PollPresenter? = null
    private var countDownTimer2: CountDownTimer?=null
    private var isDeviceBusy = false
    private var isResumed = false
    private var playerEventsCollector: PlayerEventsCollector?=null

    // Each adapter is built on first access and the same instance is reused afterwards.
    private val attendeeAdapter by lazy { AttendeeAdapter() }

    private val pollResultsAdapter by lazy { PollResultsAdapter() }

    private val pollOptionsAdapter by lazy { PollOptionsAdapter() }

    private val chatAdapter by lazy { ChatAdapter() }

    private var hmsConnectionState: OptionsPopupMenu? = null
    private val preferences by lazy { Preferences() }


    private fun checkPermissions() {
        AppLogger.d("LiveSessionActivity", "checkPermission: ")
        // all() is true for an empty list, so with no entries the observers start at once and the
        // else branch is never reached.
        if (pendingMessages.all { hasPermission(it) }) {
            observeNetworkChange()
            observeInternetConnection()
        } else {
            // On this path neither observer is started here; only the all-granted branch starts
            // them.
            q3.b_2.u(
                this,
                pendingMessages.toTypedArray(),
                16
            )
        }
    }
}
