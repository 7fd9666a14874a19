package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.AspectRatioFrameLayout
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.ui.base.BaseActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ec.ConfirmationDialog
import f8.ActivityLiveSessionBinding
import fc.ConfirmationListener
import i8.ChatDisabledEvent
import i8.ChatEnabledEvent
import i8.TutorMicMutedEvent
import i8.TutorMicUnmutedEvent
import i8.TutorVideoDisabledEvent
import i8.TutorVideoEnabledEvent
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import r8.LiveExoPlayer
import r8.SessionEventListener
import s8.SessionManager
import t8.LiveSessionViewModel
import n8.HmsSdkHolder
import u8.DeviceUtils
import ej.AppLogger
import o8.ChatAdapter
import bc.StringUtils

class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener, HMSKeyChangeListener,
    View.OnClickListener, ChatAdapter.ChatCountCallback {
    /* -------------------------------------------------------------------------
     * View Binding & ViewModel
     * ------------------------------------------------------------------------- */
    private var binding: ActivityLiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    
    /* -------------------------------------------------------------------------
     * ExoPlayer Parameters
     * ------------------------------------------------------------------------- */
    private lateinit var liveExoPlayer: LiveExoPlayer
    /**
     * Seek target used by initExoPlayer outside playback mode.
     */
    private var playbackWindowIndex: Int = 0
    private var playbackPosition: Long = 0
    private var autoHideTimer: CountDownTimer? = null
    private var pendingMessage: String = ""
    private var isPlayerInitialized: Boolean = false

    private var isWeb: Boolean = false
    
    /* -------------------------------------------------------------------------
     * Miscellaneous
     * ------------------------------------------------------------------------- */
    private var isHlsActive: Boolean = false
    private var isTutor: Boolean = false

    fun showEndSessionDialog() {
        val noAttendeesDisclaimer = ConfirmationDialog.newInstance(
            getString(co.valmera.app.R.string.end_session),
            getString(co.valmera.app.R.string.continue_session),
            getString(co.valmera.app.R.string.no_attendees_warning),
            getString(co.valmera.app.R.string.no_attendees_have_joined_your_live_session)
        )
        noAttendeesDisclaimer.setListener(object : ConfirmationListener {
            override fun onNegativeClick() {
                noAttendeesDisclaimer.dismiss()
            }

            override fun onPositiveClick() {
                // The dialog is dismissed at once, while the cleanup itself starts 1000 ms later.
                performCleanUp(1000)
                noAttendeesDisclaimer.dismiss()
            }
        })
        noAttendeesDisclaimer.show(supportFragmentManager, getString(co.valmera.app.R.string.no_attendees_warning))
    }

    fun initEventListeners() {
        AppLogger.debug("LiveSessionActivity", "initEventListeners: ")
        observeChatCount()
        observeErrors()
        observeParticipantCount()
        observeLiveEvents2()
        observeInternetFlowNotWorkingDialog()
        observeLiveDataEvents()
    }

    fun clearChatState() {
        if (isHlsActive) {
            endLiveSession()
        } else {
            val sdk = HmsSdkHolder.getHmsSdk()
            // A successful stop and a failed stop both end in finishSession, so a stop error never
            // keeps the user in the session.
            sdk?.stopHLSStreaming(mLiveSessionViewModel.getRoomId(), object : HMSActionResultListener {
                override fun onSuccess() {
                    finishSession()
                }

                override fun onError(error: HMSException) {
                    AppLogger.error("LiveSessionActivity", "endRoom: Error: $error")
                    finishSession()
                }
            })

            // This runs right after stopHLSStreaming returns, without waiting for either listener
            // callback.
            HmsSdkHolder.clear()
        }
    }

    fun setSecondaryTextVisibility(visible: Boolean) {
        if (visible) {
            binding?.layoutControls?.tvSecondaryText?.let { StringUtils.show(it) }
        } else {
            binding?.layoutControls?.tvSecondaryText?.let { StringUtils.hide(it) }
        }
    }

    fun hideAuxiliaryViews() {
        // Overlay views stay visible while the control layout is showing.
        if (binding?.layoutControls?.root?.visibility == View.VISIBLE) return

        binding?.ivOverlayIcon?.let { StringUtils.hide(it) }
        binding?.tvOverlayText?.let { StringUtils.hide(it) }
    }

    fun hideOverlayControls() {
        // Nothing is hidden in landscape or while viewOverlay is visible. In those cases the
        // auto-hide timer and playback timer also keep running.
        if (DeviceUtils.isLandscape(resources)) return
        if (binding?.viewOverlay?.visibility == View.VISIBLE) return
        hideAuxiliaryViews()
        binding?.layoutControls?.ivControlIcon?.let { StringUtils.hide(it) }
        binding?.layoutControls?.tvControlLabel?.let { StringUtils.hide(it) }

        autoHideTimer?.cancel()
        stopPlaybackTimer()
    }

    fun hideVideoViews(isHls: Boolean = false) {
        // The control icon and label are shown only for HLS, while the overlay icon and text are
        // always shown.
        if (isHls) {
            binding?.layoutControls?.ivControlIcon?.let { StringUtils.show(it) }
            binding?.layoutControls?.tvControlLabel?.let { StringUtils.show(it) }
        }

        binding?.ivOverlayIcon?.let { StringUtils.show(it) }
        binding?.tvOverlayText?.let { StringUtils.show(it) }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun initExoPlayer() {
        AppLogger.debug("LiveSessionActivity", "initExoPlayer: ")
        mLiveSessionViewModel.setLoading(false)
        binding?.surfaceViewRenderer?.let { StringUtils.show(it) }
        binding?.playerView?.let { StringUtils.hide(it) }
        if (isWeb) binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        else binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // Each call builds a new player, with pendingMessage as its media URL.
        liveExoPlayer = LiveExoPlayer(this)

        liveExoPlayer.initialize()
        liveExoPlayer.setMediaUrl(pendingMessage)
        binding?.playerView?.player = liveExoPlayer.getPlayer()

        if (!isPlayerInitialized) {
            isPlayerInitialized = true
        }

        // Playback mode resumes from the player's own position. Live mode seeks to the saved
        // window and position, which start at 0 and 0, the very beginning.
        if (mLiveSessionViewModel.isPlaybackMode()) {
            initTimeBar()
            liveExoPlayer.setPlaybackState(liveExoPlayer.getPlaybackPosition())
            updateTimeBar()
            launchRejoinJob()
        } else {
            liveExoPlayer.seekTo(playbackWindowIndex,playbackPosition)
        }
        // The listener is attached only after the player is fully set up and positioned.
        liveExoPlayer.setListener(this)
    }

    fun checkTutorMetaData(metaData: String?) {
        AppLogger.debug("LiveSessionActivity", "checkTutorMetaData: ")
        // Null or empty metadata does nothing, and malformed JSON is caught and logged below.
        if (metaData?.isNotEmpty() == true) {
            try {
                val gson = Gson()
                val hmsMetaData = gson.fromJson(metaData, HMSMetaData::class.java)
                // Mic, video and chat are checked independently, so one payload can post up to
                // three events. Unrecognised status strings post nothing.
                when (hmsMetaData.micStatus) {
                    "TUTOR_MIC_MUTED" -> {
                        SessionManager.instance.getEventBus().post(TutorMicMutedEvent())
                    }
                    "TUTOR_MIC_UNMUTED" -> {
                        SessionManager.instance.getEventBus().post(TutorMicUnmutedEvent())
                    }
                }
                when (hmsMetaData.videoStatus) {
                    "TUTOR_VIDEO_ENABLED" -> {
                        SessionManager.instance.getEventBus().post(TutorVideoEnabledEvent())
                    }
                    "TUTOR_VIDEO_DISABLED" -> {
                        SessionManager.instance.getEventBus().post(TutorVideoDisabledEvent())
                    }
                }
                when (hmsMetaData.chatStatus) {
                    "CHAT_ENABLED" -> {
                        // A chat event is posted only when SessionManager's chatEnabled flag
                        // already matches the incoming status.
                        if (SessionManager.instance.chatEnabled().get()) {
                            SessionManager.instance.getEventBus().post(ChatEnabledEvent())
                        }
                    }
                    "CHAT_DISABLED" -> {
                        if (!SessionManager.instance.chatEnabled().get()) {
                            SessionManager.instance.getEventBus().post(ChatDisabledEvent())
                        }
                    }
                }
            } catch (exception: Exception) {
                AppLogger.error("LiveSessionActivity", "checkTutorMetaData: ERROR: ${exception.message}")
            }
        }
    }

    fun onChatMessageReceived(sess: String) {
        // The status text is left unchanged in playback mode.
        if (!mLiveSessionViewModel.isPlaybackMode()) {
            binding?.layoutControls?.tvStatusText?.text = sess
        }
        // Only a tutor starts the first monitor, and only until the ViewModel reports monitoring
        // started. The second monitor runs on every message.
        if (isTutor && !mLiveSessionViewModel.isMonitoringStarted()) {
            monitorSessionPeriodically(sess)

        }
        monitorSessionPeriodically2(sess)

    }

    /**
     * Runs after delayMillis. When online it starts a retry, and the player is released only when
     * offline. onCleanUpComplete is likewise reached only when offline. Any exception is logged as
     * a "cleanup_exception" event, and the activity's ViewModels are cleared in every case.
     */
    fun performCleanUp(delayMillis: Long, isRestart: Boolean = false) {
        AppLogger.debug("LiveSessionActivity", "performCleanUp")
        runDelayed({
            try {
                if (isInternetConnected()) {
                    setRetryingState(true)
                    startRetry()
                }
                // liveExoPlayer is lateinit and only assigned in initExoPlayer, so the guard
                // avoids touching it before the player was ever created.
                if (!isInternetConnected() && ::liveExoPlayer.isInitialized) {
                    liveExoPlayer.setPlayWhenReady(false)
                    liveExoPlayer.release()
                    binding?.playerView?.player = null
                    binding?.playerView?.videoSurfaceView?.setOnClickListener(null)
                }
                HmsSdkHolder.getHmsSdk()?.leave()
                isCleaningUp = true
                monitorJob?.dismiss()
                alertDialog?.dismiss()

                releaseVideoResources()
                isLeaving = true

                mLiveSessionViewModel.setSessionActive(false)
                setRejoinPending(false)

                // The disposable is disposed only if it has not been already, so a second cleanup
                // pass leaves it alone.
                if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
                mLiveSessionViewModel.setStreamStarted(false)
                mLiveSessionViewModel.clearSessionData()
                if (!isInternetConnected()) {
                    onCleanUpComplete(isRestart)
                }
            } catch (exception: Exception) {
                AppLogger.error("LiveSessionActivity", "cleanup_exception: $exception")
                val bundle = Bundle().apply {
                    putString("liveSessionID", liveSessionId.toString())
                    putString("methodName", "performCleanUp()")
                    putString("URL", "antMediaURL")
                    putString("userType", getStudentRole().toString())
                    exception.printStackTrace()
                    putString("error", exception.toString())
                }
                mLiveSessionViewModel.logEvent(this@LiveSessionActivity, "cleanup_exception", bundle)
                showCleanUpError()
            } finally {
                // This runs after both success and failure, so no ViewModel held by this
                // activity's store survives a cleanup attempt.
                viewModelStore.clear()
            }
        }, delayMillis)
    }

    fun checkCameraAndMic() {
        if (!mLiveSessionViewModel.getDeviceState().cam) {
            lifecycleScope.launch(Dispatchers.Main) { }
        }
        if (!mLiveSessionViewModel.getDeviceState().mic) {
            // The mic is known to be off here, so this always enables it.
            mLiveSessionViewModel.setMicEnabled(!mLiveSessionViewModel.getDeviceState().mic)
            lifecycleScope.launch(Dispatchers.Main) { }
        }
        // The device state is synced whether or not either flag changed.
        mLiveSessionViewModel.syncDeviceState()
    }

    fun checkSecurePackages() {
        AppLogger.debug("LiveSessionActivity", "checkSecurePackages: ")
        val sharedPreferences = getSharedPreferences("blocked_packages", MODE_PRIVATE)
        val json = sharedPreferences.getString("packages", null)
        // A missing or empty preference skips parsing, so no blocked list is applied.
        if (StringUtils.isNotEmpty(json)) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {}.type
                val blockedPackages = Gson().fromJson<ArrayList<String>>(json, type)
                onBlockedPackagesFetched(blockedPackages)
            } catch(e:Exception){
                // A fixed message is logged when the exception carries none. A malformed list is
                // not applied.
                FirebaseCrashlytics.getInstance().log(e.message ?: "Exception while parsing blocked packages in LiveSessionActivity : 3795")
            }
        }
    }

    fun applyMetaData(metaData: HMSMetaDataValues) {
        // The block or unblock notice is shown once per change, and then the flag is reset.
        if (mLiveSessionViewModel.isBlockStatusChanged()) {
            if (mLiveSessionViewModel.isUserBlocked())
                // The blocked user's name is substituted into the localized message.
                launchSessionTask(String.format(getString(co.valmera.app.R.string.blocked_from_the_live_session), mLiveSessionViewModel.getBlockedUserName()), co.valmera.app.R.drawable.ic_new_blocked_user)
            else launchSessionTask(
                String.format(
                    getString(co.valmera.app.R.string.unblocked_from_the_live_session),
                    mLiveSessionViewModel.getBlockedUserName()
                ), co.valmera.app.R.drawable.ic_new_unblocked_user)
            mLiveSessionViewModel.setBlockStatusChanged(false)
        }
        // Action 0 reports a pinned message. Action 1 reports a block only if the user is actually
        // blocked. Any other value shows nothing.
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

    fun pausePlayer() {
        AppLogger.debug("LiveSessionActivity", "pausePlayer: ")
        // pausePlayer is a no-op until initExoPlayer has created the player.
        if (::liveExoPlayer.isInitialized) liveExoPlayer.setPlayWhenReady(false)
    }
}
