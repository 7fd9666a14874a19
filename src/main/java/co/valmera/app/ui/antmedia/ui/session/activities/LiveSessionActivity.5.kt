package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import androidx.lifecycle.lifecycleScope
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import logging.AppLogger
import databinding.ActivityLiveSessionBinding
import events.LiveSessionEndEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import live.hms.video.media.settings.HMSVideoTrackSettings
import hms.HmsSdkHolder
import chat.ChatCountHandler.ChatCountCallback
import player.LiveExoPlayer
import player.SessionEventListener
import viewmodel.LiveSessionViewModel
import utils.StringUtils
import request.EndSessionRequest

class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener,
    View.OnClickListener, HMSKeyChangeListener, ChatCountCallback {


    /**
     * -1 means no facing has been chosen; see disableCameraForFacing.
     */
    private var cameraFacing = -1
    private var batchCode: String = ""
    private lateinit var liveExoPlayer: LiveExoPlayer
    private var expectedDuration: Long = 0
    private var endTime: Long = 0
    private var isWeb: Boolean = false
    private var isTutor: Boolean = false
    private var isPollingActive: Boolean = false
    /**
     * Passed as-is to endLiveClass on the non-V3 end path.
     */
    private var agoraType: Int? = -1

    private var binding: ActivityLiveSessionBinding? = null
    private var isDurationFixed = false
    private var paramList: ParamList = ParamList()
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var isHandRaiseVisible = false
    private var entityType: String? = null
    private var entityTitle: String = ""
    private var snackbar: Snackbar? = null
    private var sessionId: Int = -1
    private var lastErrorMessage = ""
    private var isRecording: Boolean? = false


    fun endLiveSession() {
        AppLogger.d("LiveSessionActivity", "endLiveSession: ")
        hideLoader()
        if (mLiveSessionViewModel.isHmsV3() == true) {
            mLiveSessionViewModel.endLiveSessionV3(EndSessionRequest(paramList.entityName, sessionId))
        } else {
            // The observer is registered before endLiveClass is called below so the result is not
            // missed; each call on this path adds another observer on the same LiveData.
            mLiveSessionViewModel.getEndLiveClassLiveData().observe(this) {
                getSessionDialog()?.dismiss()
                endLiveDialog?.dismiss()
                leaveDialog?.dismiss()
                AppLogger.d("LiveSessionActivity", "insides endLiveSession tutor end: ")
                (this.application as ValmeraApplication).getRxBus().send(LiveSessionEndEvent(isRecording))

                it.data?.shareabilityDialog?.let { it1 -> (this.application as ValmeraApplication).getRxBus().send(it1) }

                // Dialogs are dismissed and the end event sent first; the screen exits 500 ms
                // later.
                exitSessionDelayed(500L)
            }

            mLiveSessionViewModel.endLiveClass(sessionId, null, agoraType)
        }
    }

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

    fun disableCameraForFacing() {
        val facing = HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.settings?.cameraFacing?.name
        // 1 pairs with FRONT and 0 with BACK; the default -1 or a missing SDK, peer or track
        // matches neither, so the status is left as is.
        if (cameraFacing == 1 && facing == HMSVideoTrackSettings.CameraFacing.FRONT.name) {
            updateSessionStatus(false)
        } else if (cameraFacing == 0 && facing == HMSVideoTrackSettings.CameraFacing.BACK.name) {
            updateSessionStatus(false)
        }
    }

    fun leaveSession(isOtherPollingSession: Boolean) {
        // Dispatchers.Main queues this coroutine, so on the main thread the event, release and
        // close below run before it.
        lifecycleScope.launch(Dispatchers.Main) {
            this@LiveSessionActivity.finishActivityCoroutine()
        }
        (this.application as ValmeraApplication).getRxBus().send(LiveSessionEndEvent(isRecording))
        // The SDK is released before closeSession, which only detaches the key listener and
        // finishes.
        HmsSdkHolder.release()
        // A move to another polling session skips the end screen.
        if (!isOtherPollingSession) {
            openEndSessionScreen()
        }
        closeSession()
    }

    fun isConnectivityMessageShown(): Boolean {
        // Only these three messages count as connectivity notices; a missing or hidden snackbar
        // gives false.
        return snackbar?.isShown == true && (lastErrorMessage == getString(R.string.waiting_for_video) ||
                lastErrorMessage == getString(R.string.no_internet_error) ||
                lastErrorMessage == getString(R.string.tutor_facing_connectivity_issues))
    }

    fun setDefaultParticipantCountForTutor() {
        if (mLiveSessionViewModel.isParticipantCountEnabled() && isTutor) {
            AppLogger.d("LiveSessionActivity", "setDefaultParticipantCountForTutor: inside if")
            binding?.layoutControls?.tvParticipantCount?.text = mLiveSessionViewModel.getParticipantCountText(1, 1)
        }
    }

    fun switchStudentToHls() {

        AppLogger.d(
            "LiveSessionActivity",
            "switchStudentToHls: zeroLag?: " + mLiveSessionViewModel.isZeroLag()
        )

        // Runs only when zero lag is reported as exactly false.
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

    override fun onRenderedFirstFrame() {
        AppLogger.d("LiveSessionActivity", "initExoPlayer: onRenderedFirstFrame: ")
        binding?.tvSessionStatus?.let { StringUtils.invisible(it) }
        binding?.loaderView?.visibility = View.GONE
        binding?.overlayView?.visibility = View.GONE
        showPermissionDialog()
        hideLiveClassStudentLoader()
        setMenuVisibility(1, true)
    }

    fun isTutorUser(): Boolean = isTutor

    fun updateEndButtonLabel() {
        val buttonText = if (isTutor) getString(R.string.end_live) else getString(R.string.leave)
        binding?.layoutControls?.tvEndSession?.text = buttonText
    }

    fun switchStudentViewToZeroLagLive() {
        AppLogger.d("LiveSessionActivity", "switchStudentViewToZeroLagLive: ")
        // Tutors never switch to the zero-lag student view.
        if (isTutor) return
        lifecycleScope.launch(Dispatchers.Main) {
            this@LiveSessionActivity.zeroLagLiveCoroutine()
        }
    }

    fun closeSession() {
        // The key listener is removed before finishing so this activity gets no further
        // session-store callbacks.
        mLiveSessionViewModel.getSessionStore()?.removeKeyChangeListener(this)
        this.finish()
    }

    fun joinHmsSession() {
        AppLogger.d("LiveSessionActivity", "call: joinHMSSession: isTutor: $isTutor")
        mLiveSessionViewModel.initSession()
        if (mLiveSessionViewModel.isHmsV3()) {
            val hmsV3Observer = mLiveSessionViewModel.getJoinHmsSessionV3LiveData()
            // Both branches register their observer before joinHmsSession is called below; HLS
            // starts only when the response carries a non-empty URL.
            hmsV3Observer.observe(this) {
                onJoinHmsSessionV3Response(it)
                if (StringUtils.isNotNullOrEmpty(it.data.hms.hlsUrl)) {
                    onHlsUrlAvailable()
                }
            }
        } else {

            val observerParent = mLiveSessionViewModel.getJoinHmsSessionLiveData()
            observerParent.observe(this) {
                it?.let { it1 -> onJoinHmsSessionResponse(it1) }
                if (StringUtils.isNotNullOrEmpty(it.data.hlsUrl)) {
                    onHlsUrlAvailable()
                }
            }
        }

        mLiveSessionViewModel.joinHmsSession(paramList)
    }


    fun applyExistingSessionData(existingData: ExistingData) {
        expectedDuration = existingData.expectedDuration
        // Adds 300 in the same unit as expectedDuration, e.g. 3600 gives an endTime of 3900.
        endTime = expectedDuration + 300
        // These flags arrive as integers; only 1 means true.
        isWeb = existingData.isWeb() == 1
        isPollingActive = existingData.isSchedule() == 1
        entityTitle = existingData.title
        batchCode = existingData.batchCode
        mLiveSessionViewModel.setSessionType(existingData.type)
        mLiveSessionViewModel.setLocalLogEnabled(existingData.isLocalLogEnabled())
        existingData.streamKey?.let {
            mLiveSessionViewModel.setStreamKey(it)
        }

        // An empty title keeps whatever the layout already shows.
        if (entityTitle != "") binding?.layoutControls?.tvSessionTitle?.text = entityTitle
        // Called after the setters above, so the session is initialised with the type, log flag
        // and stream key just applied.
        mLiveSessionViewModel.initSession()
    }

    fun switchToHandRaiseView() {
        AppLogger.d("LiveSessionActivity", "switchToHandRaiseView: isWebRtc requested:")
        lifecycleScope.launch {
            // Any running HLS player is stopped before the hand-raise view is shown; the local
            // preview appears only when the camera setting is on.
            if (mLiveSessionViewModel.isHlsPlayerActive() == true) {
                stopHlsPlayer()
            }
            showHandRaiseView()
            if (mLiveSessionViewModel.getMediaSettings().cam) {
                binding?.localVideoView?.let { StringUtils.visible(it) }
            }
            binding?.layoutControls?.ivStreamIcon?.let { StringUtils.visible(it) }
            binding?.layoutControls?.tvStreamLabel?.let { StringUtils.gone(it) }
        }
    }

}
