package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import bc.hideView
import bc.isEnabled
import bc.isGreaterThan
import bc.showView
import bc.startCountDown
import bc.toBoolean
import bc.visibilityOf
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import ej.AppLogger
import ej.DateFormatter
import f8.ActivityLiveSessionBinding
import i8.ParticipantListUpdatedEvent
import j8.SessionTimer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import n8.HmsSdkHolder
import o8.LiveClassTimeOverDialog
import r8.SessionEventListener
import s8.SessionManager
import t8.LiveSessionViewModel
import u8.DeviceUtils
import u8.RequestStatus
import xd.PreRecordedSessionRequest

class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener,
    View.OnClickListener, HMSKeyChangeListener, LiveClassTimeOverDialog.Callback {

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var binding: ActivityLiveSessionBinding? = null

    private var isPollingActive: Boolean = false

    private var isAudioOnly: Boolean = false
    private var sessionId: Int = -1
    private var sessionToken: String? = null
    private var countDownTimer: CountDownTimer? = null
    private var snackbar: Snackbar? = null
    private var agoraType: Int? = -1
    private var menuState: Int = 1
    var lastErrorMessage: String = ""
    private var paramList = ParamList()

    private var isReconnecting =false

    private fun onPublishStarted(streamId: String) {
        AppLogger.d("LiveSessionActivity", "onPublishStarted: ")
        // The local participant is added only before the room is joined; after joining, the stream
        // id goes to launchTask instead.
        if (!mLiveSessionViewModel.hasJoinedRoom()) {
            AppLogger.d("LiveSessionActivity", "onPublishStarted: creating participant")
            val participants = RoomParticipants(
                getUserName(),
                SessionManager.getInstance().getLocalPeerId(),
                android.R.drawable.sym_contact_card,
                false,
                false,
                RequestStatus.REJECTED.ordinal,
                menuState,
                getDataManager().getLoggedInUserImage(),
                "",
                false,
                null,
                null
            )
            // The local participant goes in at index 0 so it heads the list. The change and bus
            // notifications below must follow the insert.
            SessionManager.getInstance().getParticipants().add(0, participants)
            SessionManager.getInstance().getParticipants().size
            SessionManager.getInstance().notifyParticipantsChanged()
            SessionManager.getInstance().getEventBus().send(ParticipantListUpdatedEvent())
            notifyParticipants()
        } else {
            lifecycleScope.launch(Dispatchers.Main) {
                launchTask(streamId)
            }
        }
        // Runs on the Default dispatcher, off the main thread.
        CoroutineScope(Dispatchers.Default).launch {
            if (isSessionEnded()) {
                finishSession()
            } else if (getDataManager().getLoggedInUserId() == getSessionIdAsInt().toString()) {
                if (!mLiveSessionViewModel.hasSessionStarted()) {
                    delay(getRetryDelayMs())
                }
            }
        }
    }

    private fun callStartSession() {
        AppLogger.d("LiveSessionActivity", "callStartSession: ")
        mLiveSessionViewModel.getStartSessionResponse().observe(this) { res ->
            AppLogger.d("LiveSessionActivity", "callStartSession: startSessionResponse")
            // Any response other than "success" is ignored, so no timer or recording starts.
            if (res.equals("success")) {
                onStartSessionResponse()
                resetRaisedHand()
                val sessionLimit = mLiveSessionViewModel.getClassDuration()
                if (sessionLimit != null) {
                    // A positive class duration is used as is; zero or negative falls back to the
                    // default. A null duration skips the timer entirely.
                    val upToNSeconds = if (sessionLimit.isGreaterThan(0)) {
                        sessionLimit.toString()
                    } else {
                        mLiveSessionViewModel.getDefaultClassDuration().toString()
                    }
                    val sessionTimer = SessionTimer(
                        this@LiveSessionActivity,
                        getSessionIdAsInt().toString(),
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
                    // Stops the view model's SessionTimer before this countdown is shown.
                    mLiveSessionViewModel.getSessionTimer()?.stop()
                    timerBinding.root.showView()
                    // Starts at 1, so the first countdown callback drops it to 0 and hides the
                    // timer.
                    var ticksLeft = 1
                    // timeLeft is in seconds; for example, 90 becomes 90000 ms before formatting.
                    startCountDown(DateFormatter.millisToTimer(timeLeft * 1000)) {
                        ticksLeft--
                        if (ticksLeft <= 0) {
                            timerBinding.root.hideView()
                        }
                    }
                }
            }
        }
        // Every emission shows a new dialog. The callback is attached after show.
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

    private fun toggleMediaState() {
        openChatPanel()
        // Only the no-internet snackbar is dismissed here; any other message stays.
        if (snackbar?.isShown == true && lastErrorMessage == getString(R.string.no_internet_error)) {
            snackbar?.dismiss()
        }
        mLiveSessionViewModel.setCamEnabled(mLiveSessionViewModel.getMediaState().cam)
        mLiveSessionViewModel.setMicEnabled(mLiveSessionViewModel.getMediaState().mic)
        // Flips the current mute state, so two calls restore it.
        HmsSdkHolder.setMuted(!HmsSdkHolder.isMuted())
    }

    private fun resetRaisedHand() {
        // A zero delay still posts the check to run later, not inline.
        runDelayed({
            // The icon is left as is while online, after the raise is accepted, or while the chat
            // panel is not visible.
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

    private fun hideLiveClassStudentLoader() {
        AppLogger.d("LiveSessionActivity", "hideLiveClassStudentLoader: ")
        binding?.layoutStudentLoader?.root?.hideView()
        binding?.layoutStudentReconnecting?.root?.hideView()
        binding?.layoutStudentWaiting?.root?.hideView()
    }

    private fun onStartSessionResponse() {
        AppLogger.d("LiveSessionActivity", "onStartSessionResponse: ")
        // UI setup runs only on the first success response. The flag is set below, so later
        // responses skip the loader and first-frame handling.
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
            // The polling flag is set on the main thread, and only for hybrid sessions that do not
            // hide the count.
            lifecycleScope.launch(Dispatchers.Main) {
                isPollingActive = true
            }
        }
        binding?.layoutBottomControls?.ivRecordingStatus?.visibility =
            toBoolean(mLiveSessionViewModel.isRecordingIndicatorVisible()).visibilityOf()
    }

    private fun showMessageCount(text: String) {
        // Counts are shown in portrait only. In landscape this just cancels the countdown and
        // clears poll state.
        if (!DeviceUtils.isLandscape(resources)) {
            if (binding?.layoutChat?.visibility != View.VISIBLE) {
                // The overlay counter appears only when the bottom controls are hidden. The
                // bottom-control counter is set whenever chat is not visible.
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
        // Runs in every orientation, whether or not a count was shown.
        countDownTimer?.cancel()
        clearPollResultsState()
    }

    private fun updateControlsVisibility() {
        clearPollResults()
        // Chat is disabled only when both panels are GONE; INVISIBLE counts as shown.
        if (binding?.layoutParticipants?.visibility == View.GONE && binding?.layoutChat?.visibility == View.GONE) {
            setChatEnabled(false)
        } else setChatEnabled(true)
    }
}
