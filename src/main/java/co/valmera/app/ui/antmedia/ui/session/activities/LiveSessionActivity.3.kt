package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.Analytics
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.l0_2
import chat.ChatAdapter
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import databinding.ActivityLiveSessionBinding
import dialogs.ErrorDialog
import enums.HandRaiseState
import extensions.isValid
import extensions.show
import helpers.DeviceUtils
import hms.HmsSdkHolder
import java.util.Calendar
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sessionstore.HMSKeyChangeListener
import oz.c1_2
import session.SessionEventListener
import utils.AppLogger
import utils.DateFormatter
import utils.DateUtils
import utils.ErrorUtils
import viewmodel.LiveSessionViewModel
import java.util.HashMap

class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener,
    View.OnClickListener, HMSKeyChangeListener, ChatAdapter.ChatCountCallback {

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var binding: ActivityLiveSessionBinding? = null
    private var entityId = -1
    private var sessionId = -1
    private var agoraType: Int? = -1
    private var isTutor = false
    private var isPollSubmitted = false
    private var isPollLocked = false
    private var snackbar: Snackbar? = null
    private var sessionToken: String? = null
    var monitorJob: ErrorDialog? = null
    private var isReconnecting = false
    private var pendingOption: OptionData? = null
    private var createdPollData: CreatedPollData? = null
    private var hlsUrl: String? = null
    private var entityTitle: String = ""
    private val mainHandler = Handler(Looper.getMainLooper())
    private var paramList = ParamList()

    fun joinHmsSession(token: String) {
        AppLogger.d("LiveSessionActivity", "initHmsSdk: ")
        var metaData: HMSMetaData? = null
        // A fresh SDK instance replaces the held one on every join, so the join call below and any
        // later getSdk() callers use this instance.
        HmsSdkHolder.setSdk(HMSSDK.Builder(this).setTrackSettings(buildTrackSettings()).build())

        if (isTutor) {
            val tutorMic =
                if (mLiveSessionViewModel.mediaState.mic) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED"
            val tutorVideo =
                if (mLiveSessionViewModel.mediaState.cam) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED"
            val chatToggle =
                if (!HmsSdkHolder.isChatEnabled()) "CHAT_ENABLED" else "CHAT_DISABLED"
            // The first two arguments are muted flags, so they are the inverse of the mic and
            // camera state.
            HmsSdkHolder.updateState(
                !mLiveSessionViewModel.mediaState.mic,
                !mLiveSessionViewModel.mediaState.cam,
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

            // The start coroutine runs only for a tutor with a valid HLS URL.
            if (isValid(hlsUrl)) {
                lifecycleScope.launch(c1_2.c(), block = SessionStartCoroutine(this))
            }
        } else {
            showHmsStatus(getString(R.string.your_live_session_is_starting_soon))
            // Students see the HLS URL through showParticipantName only while the session is not
            // yet active; an active session shows the placeholder instead.
            if (isValid(hlsUrl) && !mLiveSessionViewModel.isSessionActive) {
                hlsUrl?.let { showParticipantName(it) }
            }
            if (mLiveSessionViewModel.isSessionActive) {
                binding?.controls?.ivPlaceholder?.show()
            }
        }

        AppLogger.d("LiveSessionActivity", "joinHMSSession: token received")
        // Only tutors have metadata, so students join with just the user id and token.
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
        HmsSdkHolder.getSdk()?.join(
            config,
            this
        )

    }

    fun submitPollAnswer(pollData: CreatedPollData, option: OptionData) {

        if (isInternetConnected()) {
            val submitPollData = SubmitPollData(
                pollId = pollData.pollId,
                sessionId = pollData.sessionId,
                studentId = dataManager.getStudentId().toString(),
                selectedOption = option.index.orEmpty(),
                userId = dataManager.getUserId().orEmpty()
            )

            HmsSdkHolder.submitPoll(submitPollData)
            // The response is kept locally only when no poll is marked active.
            if (!mLiveSessionViewModel.isPollActive) {
	            mLiveSessionViewModel.pollResponses.add(submitPollData)
            }
            isPollSubmitted = true
        } else {
            // When offline, the option is kept as pending and the poll stays unsubmitted.
            pendingOption = option
            isPollSubmitted = false
        }
    }

    fun showFragment(fragment: Fragment) {
        AppLogger.d("LiveSessionActivity", "showSideMenuFragment: ")
        // This toggles: if the side menu is visible, the given fragment is ignored and the current
        // one is unloaded.
        val showFragment = binding?.sideMenu?.getVisibility() == View.GONE
        if (showFragment) {
            AppLogger.d("LiveSessionActivity", "showSideMenuFragment: showing fragment")
            supportFragmentManager.m()
                .v(R.id.fragmentContainer, fragment).k()
            binding?.sideMenu?.show()
        } else {
            AppLogger.d("LiveSessionActivity", "showSideMenuFragment: disposing fragment")
            unloadFragment()
        }
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // The layout is re-applied for the current orientation after the side menu visibility
        // changes.
        handleOrientationChange(isPortrait)
    }

    fun raiseHand() {
        AppLogger.d("LiveSessionActivity", "onClickBottomMenu: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}")
	    // The tutor mic is turned off only when hand raising is allowed, but the request below is
	    // sent either way.
	    if(mLiveSessionViewModel.isHandRaiseAllowed()) setTutorMicEnabled(false)

        val hashMap = HashMap<String, Any>()
        hashMap["student_id"] = dataManager.getStudentId()
        Analytics.sendEvent("live_class_hand_raise", hashMap, this)

        launchSessionTask(
            getString(R.string.hand_raise_request_has_been_submitted),
            R.drawable.ic_new_hand_raise_message
        )
        // The state and the pending flag must be set before updateHandRaiseState reads
        // isHandRaised().
        mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_REQ)
        mLiveSessionViewModel.setHandRaisePending(true)
        mLiveSessionViewModel.updateHandRaiseState(mLiveSessionViewModel.isHandRaised())
    }

    fun showPoll(pollData: CreatedPollData?, isAutoSubmit: Boolean) {
        // While the poll is locked the call is ignored, and the previous poll data stays.
        if (!isPollLocked) {
            isPollSubmitted = false
            createdPollData = pollData
            // Options without text are labelled A, B, C, ... by position
            var ascii = 65
            pollData?.optionList?.forEach {
                if (it.text == "") it.text = ascii.toChar().toString()
                // The counter advances for every option, so the label follows position; an empty
                // third option gets "C" even if the first two have text.
                ascii++
            }

            if(!mLiveSessionViewModel.isPollActive) {
	            // Options are reset only when no poll is active.
	            mLiveSessionViewModel.pollOptions = ArrayList()
            }
            lifecycleScope.launch(c1_2.c(), block = PollResultCoroutine(isAutoSubmit, this))
        }
    }

    fun postStudentAudioStatus(isMute: Boolean) {
        AppLogger.d("LiveSessionActivity", "postStudentAudioStatus: isMute: $isMute")
	    if(mLiveSessionViewModel.isStudentAudioAllowed()) {
            HmsSdkHolder.getSdk()?.sendBroadcastMessage(
                "",
                if (isMute) "STUDENT_MIC_MUTED" else "STUDENT_MIC_UNMUTED",
                object : HMSMessageResultListener {
                    // On failure the stored student mic state is left unchanged.
                    override fun onError(error: HMSException) {}
                    override fun onSuccess(hmsMessage: HMSMessage) {
                        // The local mic state changes only after the broadcast succeeds.
                        mLiveSessionViewModel.setStudentMicEnabled(!isMute)
                        if(mLiveSessionViewModel.isTutorMuted() && !isMute) muteMic(false)
                    }
                }
            )
	    }
    }

    fun replaceFragment(fragment: Fragment) {
        // Unlike showFragment, this replaces the fragment without touching side menu visibility.
        supportFragmentManager.m()
            .v(R.id.fragmentContainer, fragment).j()
    }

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
        // Back press and outside taps cannot close the dialog; only the positive button dismisses
        // it.
        monitorJob?.setCancelable(false)
        monitorJob?.setCanceledOnTouchOutside(false)
        if (monitorJob?.isShowing == false) monitorJob?.show()
    }

    fun initTimeBar() {
        binding?.controls?.timeBar?.apply {
            setPlayedColor(resources.getColor(R.color.colorPrimary))
            setScrubberColor(resources.getColor(R.color.white))
            setUnplayedColor(resources.getColor(R.color.color_CED5E0))
            this.a(object : l0_2.a_2 {
                override fun a(timeBar: l0_2, position: Long) {
                    setScrubbing(true)
                }

                override fun c(timeBar: l0_2, position: Long, canceled: Boolean) {
                    // Playback resumes after the seek only when the position is before the end of
                    // the stream.
                    setResumeOnSeek(position < liveExoPlayer.getDuration())
                    liveExoPlayer.seekTo(position)
                    updatePosition()
                    seekToTime(position)
                    setScrubbing(false)
                }

                override fun b(timeBar: l0_2, position: Long) {

                }
            })
        }
    }

    fun sendAnalyticsEvent(eventName: String, sessionId: String, batchCode: String) {
        try {
            val hashMap = HashMap<String, Any>()
            hashMap["screen_name"] = "live_class_screen"
            hashMap["session_id"] = sessionId
            hashMap["batch_code"] = batchCode
            // -1 means no tutor id, so the key is left out.
            if (mLiveSessionViewModel.getSessionInfo().tutorId != -1) {
                hashMap["tutor_id"] = mLiveSessionViewModel.getSessionInfo().tutorId
            }
            Analytics.sendEvent(eventName, hashMap, this)
        } catch (ex: Exception) {
            ErrorUtils.logException(ex)
        }
    }

    private var lastErrorMessage: String = ""

    @SuppressLint("WrongConstant")
    fun showRemoteError(message: String, duration: Int, color: Int) {
        // This is recorded so the dismiss callback can tell when the tutor-muted message itself
        // was just shown.
        lastErrorMessage = message
        binding?.controls?.root?.visibility = View.VISIBLE
        val newSnackbar = Snackbar.make(findViewById(R.id.flSnackbarParent), message, duration)
        snackbar = newSnackbar
        DeviceUtils.setupSnackbar(
            this,
            newSnackbar,
            color,
            lifecycleScope,
            isTutor
        ) { event ->
            if (event != 4) {
                // The no-internet message takes priority over the tutor-muted one.
                if (isNetworkLost && !mLiveSessionViewModel.isNetworkAvailable()) {
                    showSnackbar(getString(R.string.no_internet_error))
                    return@setupSnackbar
                }

                // This check stops the tutor-muted message from re-posting itself each time it is
                // dismissed.
                if (mLiveSessionViewModel.isTutorMuted() && lastErrorMessage != getString(R.string.tutor_muted_mic)) {
                    val currentSnackbar = snackbar
                    // It is re-shown only when the current snackbar is no longer visible.
                    if (currentSnackbar != null && !currentSnackbar.isShown && shouldShowTutorMutedMessage()) {
                        showRemoteError(getString(R.string.tutor_muted_mic), Snackbar.LENGTH_INDEFINITE, 108)
                    }
                }
            }
        }
    }

    fun runDelayed(v: () -> Unit, time: Long) {
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                // If the activity is finishing when the delay ends, the action is dropped.
                if (!isFinishing) {
                    v()
                }
                mainHandler.removeCallbacks(this)
            }
        }, time)
    }
    fun initSession() {
        AppLogger.d("LiveSessionActivity", "initSession: ")
        // -1 means no session, and then nothing is started.
        if (sessionId != -1) {
            val sessionName =
                entityTitle.plus(" ").plus(DateUtils.millisToString(Calendar.getInstance().timeInMillis, DateFormatter.OUTPUT_FORMAT2))

            // The order sets precedence: reconnect first, then the rejoin flag, then tutor, then
            // student.
            when {
                isReconnecting -> mLiveSessionViewModel.handleResumeSession()
                mLiveSessionViewModel.isRejoinEnabled() -> {
                    if (isTutor) {
                        // Only a tutor with the rejoin parameter resumes an existing V3 session;
                        // everyone else in this branch starts new.
                        if (paramList.rejoin) {
                            mLiveSessionViewModel.existingSessionV3.observe(this) {
                                handleExistingSessionV3(it.existingData)
                                onExistingSessionLoaded()
                            }

                            mLiveSessionViewModel.fetchExistingSessionV3(
                                paramList.entityType,
                                sessionId,
                                entityId
                            )
                        } else startNewSession()
                    } else {
                        startNewSession()
                    }
                }

                isTutor -> {
                    mLiveSessionViewModel.existingSession.observe(this) {
                        handleExistingSession(it.existingData)
                        onExistingSessionLoaded()
                    }
                    mLiveSessionViewModel.fetchExistingSession(sessionId, agoraType)
                }

                else -> {
                    mLiveSessionViewModel.existingSession.observe(this) {
                        lifecycleScope.launch(c1_2.c(), block = ExistingSessionRedirectCoroutine(this))
                    }
                    // isTutor is always false in this branch, so answer submission is passed as
                    // not allowed.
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

}
