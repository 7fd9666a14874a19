package co.valmera.app.ui.antmedia.ui.session.activities

import adapters.ChatAdapter
import analytics.Analytics
import analytics.AnalyticsErrorCode
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlaybackException.TYPE_REMOTE
import androidx.media3.exoplayer.ExoPlaybackException.TYPE_RENDERER
import androidx.media3.exoplayer.ExoPlaybackException.TYPE_SOURCE
import androidx.media3.exoplayer.ExoPlaybackException.TYPE_UNEXPECTED
import androidx.media3.exoplayer.analytics.AnalyticsListener
import chat.ChatBottomSheet
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingDataV3
import co.valmera.app.ui.base.BaseActivity
import databinding.ActivityLiveSessionBinding
import extensions.StringUtils
import hms.HmsSdkHolder
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import org.webrtc.RendererCommon
import player.LiveExoPlayer
import player.SessionEventListener
import session.SessionManager
import util.AppLogger
import util.DisplayUtils
import util.LiveSessionType
import viewmode.ViewModeController
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener, View.OnClickListener,
    HMSKeyChangeListener, ChatAdapter.ChatCountCallback {

    var agoraType: Int? = -1
    var binding: ActivityLiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    lateinit var liveExoPlayer: LiveExoPlayer
    @Inject
    lateinit var compositeDisposable: hx.a_2
    var batchCode = ""
    var entityTitle = ""
    val eventTracker : ChatBottomSheet by lazy { ChatBottomSheet() }
    var endTime: Long = 0
    var expectedDuration: Long = 0
    var isWeb: Boolean = false
    var isPollingActive: Boolean = false

    fun launchSessionTask(action: String, delay: Int?) {
        // Launched on the main dispatcher so this can be called from any thread.
        lifecycleScope.launch(Dispatchers.Main) {
            showCustomToast(this@LiveSessionActivity, action, delay)
        }
    }

    fun showRequiredPermissionMessage() {
        val message =  getString(R.string.required_permission)
        showMessage(message, 1)
        // The toast is posted to the main thread, so closeSession runs before it is shown.
        closeSession()
    }

    fun showMessage(message: String, type: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            showToastMessage(this@LiveSessionActivity, message, type)
        }
    }

    fun setFullScreenView() {
        AppLogger.d("LiveSessionActivity", "setFullScreenView: ")
        mLiveSessionViewModel.getViewModeController()?.setMode(ViewModeController.ViewMode.FULLSCREEN, mLiveSessionViewModel.getViewModeExtra())
        binding?.rootLayout?.let { StringUtils.hideView(it) }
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
            // Needs binding and videoContainer to be present, as the forced unwrap throws
            // otherwise.
            playerParams.s = binding?.videoContainer?.id!!
            playerParams.u = binding?.videoContainer?.id!!
            playerParams.h = binding?.videoContainer?.id!!
            playerParams.k = binding?.videoContainer?.id!!
            // setFitScreenView points t at the root layout id; -1 is ConstraintLayout's unset
            // value, which removes that constraint in full screen.
            playerParams.t = -1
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

    fun setFitScreenView() {
        AppLogger.d("LiveSessionActivity", "setFitScreenView: ")
        binding?.rootLayout?.let { StringUtils.showView(it) }
        hideLocalVideoPreview()
        hideVideoViews(true)
        hideTutorControls(true)
        binding?.controls?.root?.let { StringUtils.showView(it)}
        binding?.controls?.fullscreenToggle?.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_new_maximize, null
            )
        )
        // 16 dp in pixels, for example 32 px on a screen with density 2.0.
        val margin:Int = DisplayUtils.dpToPx(16.toFloat()).toInt()
        binding?.playerContainer?.let { playerContainer ->
            val playerParams = playerContainer.layoutParams as ConstraintLayout.LayoutParams
            playerParams.s = binding?.videoContainer?.id!!
            playerParams.t = binding?.rootLayout?.id!!
            playerParams.h = binding?.videoContainer?.id!!
            playerParams.k = binding?.videoContainer?.id!!
            playerParams.height = MATCH_PARENT
            // In ConstraintLayout a width of 0 means match constraints, so the width comes from
            // the constraints and margins, not from the parent.
            playerParams.width = 0
            playerParams.marginStart = margin
            playerParams.marginEnd = margin
            playerParams.topMargin = margin
            playerParams.bottomMargin = margin
            playerContainer.layoutParams = playerParams
        }
        binding?.playerContainer?.setBackgroundResource(R.drawable.less_rounded_corners)
        val scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL
        // The scaling name is stored in the view model and the same type is applied to the
        // renderer, so both keep the same value.
        mLiveSessionViewModel.setScalingType(scalingType.name)
        binding?.renderer?.setScalingType(scalingType)
    }

    fun handleEndRoomError() {
        // finishSession runs whether leaving succeeds or fails; on failure the error is reported
        // first.
        HmsSdkHolder.getSdk()?.leave(object : HMSActionResultListener {
            override fun onError(error: HMSException) {
                reportEndRoomError(error, AnalyticsErrorCode.HMS_ERR_END_ROOM)
                finishSession()
            }

            override fun onSuccess() {
                finishSession()
            }
        })
    }

    fun showEnablePermissionsMessage() {
        val message =  getString(R.string.enable_permissions_from_settings)
        showMessage(message, 0)
        closeSession()
    }

    fun reportLiveError(e: Exception?, errorCode: AnalyticsErrorCode, errorMessage: String) {
        val properties = HashMap<String, Any?>().apply {
            put("errorType", errorCode.name)
            put("classStarted", mLiveSessionViewModel.isClassStarted())
            put("isAgora", agoraType.toString())
            put("description", errorMessage)
            // The streaming state is added only when the SDK, room and state all exist.
            HmsSdkHolder.getSdk()?.room?.hlsStreamingState?.let { put("hmsStreamingState", it.running) }
            e?.localizedMessage?.let { put("message", it) }
            e?.message?.let { put("localisedMsg", it) }
        }
        Analytics.sendEvent("live_error", properties, this)
    }

    fun reportHmsError(e: HMSException, errorCode: AnalyticsErrorCode) {
        val properties = HashMap<String, Any?>().apply {
            put("errorType", errorCode.name)
            put("classStarted", mLiveSessionViewModel.isClassStarted())
            put("isAgora", agoraType.toString())
            HmsSdkHolder.getSdk()?.room?.hlsStreamingState?.let { put("hmsStreamingState", it.running) }
            // The error code is appended directly to the text, so message "timeout" with code 400
            // becomes "timeout400".
            e.localizedMessage?.let { put("localisedMsg", it + e.code) }
            put("message", e.message + e.code)
            putAll(e.toAnalyticsProperties())
        }
        Analytics.sendEvent("live_error", properties, this)
    }

    fun setOverlayVisible(showOverlayImage: Boolean) {
        if(showOverlayImage){
            binding?.overlayImage?.let { StringUtils.hideView(it) }
            fetchSessionDetails()
        }
        else binding?.overlayImage?.let { StringUtils.showView(it) }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Playback errors that are not ExoPlaybackException, and types not listed below, are
        // ignored.
        if (error is ExoPlaybackException) {
            // Null when there is no SDK, room or streaming state; it is passed on as is.
            val isSdkRunning = HmsSdkHolder.getSdk()?.room?.hlsStreamingState?.running
            when (error.type) {
                TYPE_SOURCE -> {
                    AppLogger.e("LiveSessionActivity","onPlayerError: TYPE_SOURCE: ${error.sourceException.message}")
                    // A retry is started only once the class has begun and the view model allows
                    // it; the error is still handled below either way.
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
                    // The renderer check waits 2000 ms and retries only if the renderer is neither
                    // ready nor alive; the error handling below runs at once without waiting.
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

    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
        val isSdkRunning = HmsSdkHolder.getSdk()?.room?.hlsStreamingState?.running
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
        // Input without a colon or with non-numeric parts throws here; it is caught below and only
        // logged, so no check runs for that value.
        try {
            val time = sessionTime.split(":")
            val minutes = time[0].trim().toInt()
            val seconds = time[1].trim().toInt()
            val actualTime = (minutes * 60) + seconds
            // Only seconds that are multiples of five and not on a whole minute trigger a check:
            // "02:15" gives 135, which is checked, while "03:00" gives 180 but is skipped because
            // seconds is 0.
            if (seconds != 0 && actualTime % 5 == 0) {
                // The same timer value can arrive more than once, so the last checked second is
                // stored and a repeat of it does nothing.
                if (mLiveSessionViewModel.getLastCheckedTime() != actualTime) {
                    mLiveSessionViewModel.setLastCheckedTime(actualTime)
                    val manager = SessionManager.getInstance()
                    // One attendee or fewer is treated as an empty session and prompts the
                    // end-session dialog.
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

    fun applyExistingSessionData(v4: ExistingDataV3) {
        expectedDuration = v4.expectedDuration
        // Fixed 300 is added on top of the expected duration, so an expected duration of 3600
        // gives 3900.
        endTime = 300 + expectedDuration
        // Only a value of exactly 1 counts as true; any other value leaves the flag false.
        isWeb = v4.isWeb == 1
        isPollingActive = v4.isSchedule == 1
        entityTitle = v4.title
        batchCode = v4.batchCode
        v4.type?.let { mLiveSessionViewModel.setSessionType(LiveSessionType.getInstance().parseType(it)) }
        mLiveSessionViewModel.setLocalLogEnabled(v4.isLocalLogEnabled)
        if(v4.streamKey != null) mLiveSessionViewModel.setStreamKey(v4.streamKey)
        // An empty title leaves the existing text in the title view unchanged.
        if (entityTitle != "") binding?.controls?.titleView?.setText(entityTitle)
        // Runs last, after every field and view model value above has been set.
        mLiveSessionViewModel.onSessionDataLoaded()
    }
}
