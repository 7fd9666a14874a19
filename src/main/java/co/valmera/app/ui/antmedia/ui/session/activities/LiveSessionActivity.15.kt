package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import chat.ChatAdapter
import co.valmera.app.R
import co.valmera.app.data.model.hms.BlockedData
import co.valmera.app.data.model.hms.PinnedChatData
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.reflect.TypeToken
import ct.e_2
import ct.k_2
import databinding.ActivityLiveSessionBinding
import device.DeviceUtils
import errors.HmsError
import handraise.HandRaiseState
import hms.HmsSdkHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.SessionEventListener
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sessionstore.HMSKeyChangeListener
import logging.AppLogger
import utils.StringUtils
import viewmodel.LiveSessionViewModel
import java.lang.reflect.Type

/**
 * Receives room and session-store callbacks from the HMS SDK, plus clicks and chat count updates,
 * for one live session.
 */
class LiveSessionActivity :
    BaseActivity(),
    SessionEventListener,
    HMSUpdateListener,
    View.OnClickListener,
    HMSKeyChangeListener,
    ChatAdapter.ChatCountCallback {

    private var binding: ActivityLiveSessionBinding? = null
    private var sessionToken: String? = null
    private var isTutor: Boolean = false
    private var isReconnecting: Boolean = false
    private var isStudentReconnecting: Boolean = false
    private var hasPendingJoin: Boolean = false
    private var isHandRaiseVisible: Boolean = false
    private var skipStopHandling: Boolean = false
    private var isHlsActive: Boolean = false
    private lateinit var liveSessionViewModel: LiveSessionViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        AppLogger.d("LiveSessionActivity", "onCreate: ")
        zv.a_2.a()
        zv.a_2.f(bw.b_2())
        // Window feature and flags are set before setContentView, because a window feature cannot
        // be requested once content is set. FLAG_SECURE blocks screenshots and screen recording of
        // the session.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        setupDependencies()
        binding = DataBindingUtil.setContentView(this, R.layout.activity_live_session)

        // The ViewModel is created after setupDependencies so that vmFactory is used only after
        // setup has run.
        liveSessionViewModel = ViewModelProvider(this, vmFactory)[LiveSessionViewModel::class.java]
        // Missing extras fall back to a session type of -1 and to new services being disabled.
        liveSessionViewModel.setSessionType(intent.extras?.getInt("PARAM_TYPE") ?: -1)
        liveSessionViewModel.setNewServicesEnabled(intent.extras?.getBoolean("PARAM_NEW_SERVICES_ENABLED") ?: false)
        binding?.setViewModel(liveSessionViewModel)
        binding?.lifecycleOwner = this
        readIntentData()
        setObservers()
        initViews()
        setClickListeners()
        syncViewModelData()
        liveSessionViewModel.prepareSession()
        checkInternetConnection()
        liveSessionViewModel.loadInitialData()
        initEventListeners()

        DeviceUtils.start(
            window, lifecycleScope
        )
        initiateSession()

        // The match ignores case. Kotlin's nullable equals also treats two nulls as equal, so with
        // no stored poll result and no session id this still counts as a rejoin.
        val pollSessionId = getDataManager().getStudentPollResults()?.sessionId
        liveSessionViewModel.setRejoinSession(
            pollSessionId.equals(
                liveSessionViewModel.getSessionId(), true
            )
        )
        AppLogger.d("LiveSessionActivity", "isRejoinSession 1: ${liveSessionViewModel.isRejoinSession()}")
    }


    override fun onDestroy() {
        DeviceUtils.stop()
        // The session is left only when stop handling is not skipped, no hand raise is showing and
        // the session has not already ended.
        when {
            skipStopHandling || isHandRaiseVisible -> {
                // no-op
            }

            liveSessionViewModel.isSessionEnded() -> {
                // no-op
            }

            else -> leaveSession(0L)
        }

        // This is marked after the leave decision, so leaveSession still runs before the ViewModel
        // sees the activity as destroyed.
        liveSessionViewModel.setActivityDestroyed(true)
        super.onDestroy()
    }


    @SuppressLint("StringFormatMatches")
    override fun onError(error: HMSException) {
        AppLogger.error(
            "LiveSessionActivity",
            "onError: HMSException: name: ${error.name}; desc: ${error.description}; code: ${error.code}; msg: ${error.message}"
        )

        // The error is handled on the main thread, whichever thread delivered the callback.
        lifecycleScope.launch(Dispatchers.Main) {
            handleHmsError(error, HmsError.HMS_ERR_SDK)
        }
    }

    override fun onJoin(room: HMSRoom) {
        AppLogger.d("LiveSessionActivity", "onJoin: ")
        isHlsActive = false
        // Saved cam and mic settings are applied only when a session token is present.
        if (!StringUtils.isNullOrEmpty(sessionToken)) {
            liveSessionViewModel.setCamEnabled(liveSessionViewModel.getMediaSettings().cam)
            liveSessionViewModel.setMicEnabled(liveSessionViewModel.getMediaSettings().mic)
        }

        if (isTutor) {
            val meetingUrl = liveSessionViewModel.getMeetingUrl()

            // A missing response or missing hasRecording counts as false, because of the == true
            // comparison.
            val hasVideoRecording =
                liveSessionViewModel.getJoinSessionResponse().value?.data?.hasRecording?.video == true
            val hasHlsRecording =
                liveSessionViewModel.getJoinSessionResponse().value?.data?.hasRecording?.hls == true
            val config = HMSHlsRecordingConfig(
                singleFilePerLayer = hasVideoRecording,
                videoOnDemand = hasHlsRecording
            )
            val outputs = listOf(HMSHLSMeetingURLVariant(meetingUrl = meetingUrl))
            liveSessionViewModel.setHlsConfig(HMSHLSConfig(outputs, config))
            // HLS start is asynchronous. The reconnect handling below runs without waiting for
            // onSuccess or onError.
            HmsSdkHolder.getHmsSdk()?.startHLSStreaming(
                liveSessionViewModel.getHlsConfig(),
                object :
                    HMSActionResultListener {
                    override fun onError(error: HMSException) {
                        AppLogger.error(
                            "LiveSessionActivity",
                            "onJoin: startHLSStreaming; error: " + error.message + " "
                        )
                        handleHmsError(error, HmsError.HMS_ERR_START_HLS_STREAM)
                    }

                    override fun onSuccess() {
                        AppLogger.d("LiveSessionActivity", "onJoin: startHLSStreaming onSuccess: ")
                        showStatusMessage(getString(R.string.your_live_session_is_starting_soon))
                        val roomId = HmsSdkHolder.getHmsSdk()?.room?.roomId
                        AppLogger.d("LiveSessionActivity", "onSuccess: roomId: $roomId")
                    }
                })

            // A rejoin restores the previous media state instead of announcing a fresh publish.
            // The flags are cleared afterwards so the next join is treated as new.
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
            // Role names are compared ignoring case. Each lookup passes the first matching peer's
            // metadata, if there is one.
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
            if (liveSessionViewModel.isWebRtcStudentDisconnected()) {  // Case: when a student was disconnected from webRTC and it becomes hls
                AppLogger.d(
                    "LiveSessionActivity",
                    "onJoin: student disconnect case on webrtc; pid: ${HmsSdkHolder.getHmsSdk()?.localPeer?.peerID}"
                )
                switchStudentToHls()
                // The hand raise reset and the WebRTC flag are scheduled through runWithDelay
                // instead of being set inline after the switch to HLS.
                runWithDelay({
                    liveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                    liveSessionViewModel.setStudentOnWebRtc(false)
                }, 0L)
            }
        }
        // Poll results are restored on every join, for tutors and students alike.
        restorePollResultOnRejoin()
    }


    override fun onKeyChanged(key: String, value: k_2?) {
        AppLogger.d("TAGGG", "Session Store: Data updated for key $key with value: $value")

        // Keys are matched exactly. Unknown keys are ignored, and for most keys a null value
        // leaves the current state unchanged.
        when (key) {
            "hr" -> {
                value?.let {
                    liveSessionViewModel.setHandRaiseEnabled(value.c())
                }
            }

            "chat" -> {
                value?.let {
                    liveSessionViewModel.setChatEnabled(value.c())
                }
            }

            "dualVideos" -> {
                Log.i("@@@", "onKeyChanged: DUAL_VIDEOS_ENABLED: ${value?.c()}")
                value?.let {
                    liveSessionViewModel.setDualVideosEnabled(
                        value.c()
                    )
                }
            }

            "cam" -> {
                Log.i("@@@", "onKeyChanged: CAM: ${value?.c()}")
                value?.let { liveSessionViewModel.updateCamPermission(value.c()) }
            }

            "mic" -> {
                Log.i("@@@", "onKeyChanged: MIC")
                value?.let { liveSessionViewModel.updateMicPermission(value.c()) }
            }

            "pin" -> {
                value?.let {
                    val data: PinnedChatData? =
                        e_2().g(value, PinnedChatData::class.java)
                    data?.let {
                        liveSessionViewModel.setPinnedChat(it)
                    }
                }
                // A removed pin clears the pinned chat with empty fields. A value that fails to
                // parse leaves the old pin in place.
                if(value == null){
                    liveSessionViewModel.setPinnedChat(PinnedChatData("", ""))
                }
            }

            "pc" -> {
                value?.let {
                    liveSessionViewModel.setPermittedToChat(value.c())
                }
            }

            "blocked" -> {
                value?.let {
                    // The TypeToken keeps the list's element type, which would otherwise be
                    // erased, so items parse as BlockedData.
                    val listType: Type = object :
                        TypeToken<ArrayList<BlockedData?>?>() {}.type
                    val otherData: ArrayList<BlockedData>? =
                        e_2().h(value, listType)
                    otherData?.let {
                        liveSessionViewModel.setBlockedList(otherData)
                    }
                }
            }

            "pollLeaderboardResult" -> {
                lifecycleScope.launch(Dispatchers.Main) {
                    // A null value is passed on here and not filtered out.
                    displayPollLeaderboardResult(value)
                }
            }

            "screenshare" -> {
                Log.i("@@@", "onKeyChanged: SS: ${value?.c()}")
                value?.let {
                    liveSessionViewModel.setScreenShareEnabled(value.c())
                    lifecycleScope.launch(Dispatchers.Main) {
                        onScreenShareUpdated()
                    }
                }
            }
        }
    }

}
