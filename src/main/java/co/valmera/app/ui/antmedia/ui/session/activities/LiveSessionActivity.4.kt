package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import alerts.ConfirmationDialog
import alerts.TabletConfirmationDialog
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import databinding.ActivityLiveSessionBinding
import extensions.gone
import extensions.visible
import hms.HmsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.stats.PlayerEventsCollector
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sessionstore.HMSKeyChangeListener
import live.hms.video.utils.SharedEglContext
import livesession.DialogFactory
import livesession.LiveExoPlayer
import livesession.LiveSessionView
import logger.Logger
import org.webrtc.RendererCommon
import sessiondialogs.LoaderDialogFragment
import sessiondialogs.OptionsDialogFragment
import utils.ScreenUtils
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), LiveSessionView, HMSUpdateListener,
    View.OnClickListener, HMSKeyChangeListener, OptionsDialogFragment.Listener {

    private val TAG = "LiveSessionActivity"

    var overlayHideTimer: CountDownTimer? = null

    var isExoPlayerBuffering: Boolean = false

    var newPollDialogFragment: LoaderDialogFragment? = null

    var controlsHideTimer: CountDownTimer? = null

    var isHlsViewActive: Boolean = false

    lateinit var playerEventsCollector: PlayerEventsCollector

    var isHmsSdkReady: Boolean = false

    lateinit var liveExoPlayer: LiveExoPlayer

    var isExoPlayerEnded: Boolean = false

    var isHost: Boolean = false

    var binding: ActivityLiveSessionBinding? = null

    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    var isPollTimerActive = false

    var isPollCreateTimerActive: Boolean = false

    var exoPlayerURL = ""

    var entityId: String = ""

    fun rejoinHMSSession() {
        Logger.d(TAG, "rejoinHMSSession: ")
       // Does nothing until isHmsSdkReady is set. The SDK instance is created here only if none
       // exists yet, so an earlier instance and its settings are reused on rejoin.
       if (isHmsSdkReady) {
         if(HmsManager.hmsSdk ==null){
             HmsManager.hmsSdk =
                 HMSSDK.Builder(this).setTrackSettings(getTrackSettings())
                     .build()
         }
           // Only a host sends metadata on join. Everyone else gets null here and joins with the
           // two-argument config.
           val hmsMeetingMetaData :HMSMetaData?= if (isHost) {
               // The states mirror the device settings. For example, mic = true gives
               // "TUTOR_MIC_UNMUTED" and isAudioMuted = false.
               val initialAudioState = if (mLiveSessionViewModel.getDeviceSettings().mic) "TUTOR_MIC_UNMUTED" else "TUTOR_MIC_MUTED"
               val initialVideoState = if (mLiveSessionViewModel.getDeviceSettings().cam) "TUTOR_VIDEO_ENABLED" else "TUTOR_VIDEO_DISABLED"
               val initialChatState = if (HmsManager.isChatDisabled()) "CHAT_DISABLED" else "CHAT_ENABLED"
               val isAudioMuted = !mLiveSessionViewModel.getDeviceSettings().mic
               val isVideoMuted = !mLiveSessionViewModel.getDeviceSettings().cam
               val isChatDisabled = HmsManager.isChatDisabled()
               val isHostOnline = getDataManager().isHostOnline()
               val isSessionStarted = mLiveSessionViewModel.isSessionStarted()
               // The local metadata is updated before the join metadata is built, so both come
               // from the same device and chat readings.
               HmsManager.updateLocalMetaData(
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
           // The JSON metadata is attached only for a host. The user id is sent as its string form
           // in both cases.
           val config = if (hmsMeetingMetaData != null) {
               HMSConfig(
                   getDataManager().getUserId().toString(),
                   mLiveSessionViewModel.getHmsToken(),
                   Gson().toJson(hmsMeetingMetaData)
               )
           } else {
               HMSConfig(
                   getDataManager().getUserId().toString(),
                   mLiveSessionViewModel.getHmsToken()
               )
           }
           val hmssdk: HMSSDK? = HmsManager.hmsSdk
           // This activity receives the join updates. If hmsSdk is null at this point, no join is
           // made.
           hmssdk?.join(config, this)
       }
    }

    fun handleErrorView(text: String) {
        binding?.errorLayout?.root?.visible()
        binding?.errorLayout?.titleText?.text = text
        binding?.errorLayout?.bannerImage?.let {
            Glide.with(this).load(getDataManager().bannerImage).into(it)
        }
        binding?.errorLayout?.exitClass?.setOnClickListener {
            disposeWebRtcView()
        }
    }

    fun showLoader() {
        // DialogFragment.show commits a fragment transaction, and a commit after the state is
        // saved throws. In that case the loader is simply not shown.
        if (supportFragmentManager.isStateSaved) {
            return
        }
        // This replaces the stored reference, so dismissNewDialogFragment only dismisses the
        // latest loader.
        newPollDialogFragment = LoaderDialogFragment.newInstance(getString(R.string.disconnecting), "")
        newPollDialogFragment?.show(supportFragmentManager, TAG)
    }

    fun initSessionIfNeeded() {
        if (!mLiveSessionViewModel.isSessionInitialized()) {
            mLiveSessionViewModel.initSession()
        }
    }

    fun checkExistingPeersForHandRaise() {
        Logger.d(TAG, "resetHandRaiseOnReconnection")
            Logger.d(TAG, "onJoin: existing session")
        val hmssdk: HMSSDK? = HmsManager.hmsSdk
        val peers = hmssdk?.getPeers()
        val role = mLiveSessionViewModel.getOnStageRole()
        peers?.forEach { peer ->
            Logger.d(TAG, "onJoin: checking for ${peer.name}")
            // A peer with null metadata parses to null and is skipped.
            val metaDataVal: HmsStudentMetaData? =
                GsonBuilder().create().fromJson(peer.metadata, HmsStudentMetaData::class.java)
            if (metaDataVal != null) {
                Logger.d(
                    TAG,
                    "onJoin: metaData for ${peer.name} is ${metaDataVal.handraiseStatus}"
                )
                // Peers whose hand raise was accepted are moved to the on-stage role with force
                // set to true. The on-stage role must be non-null whenever such a peer exists.
                if (metaDataVal.handraiseStatus == "HR_REQ_ACC_WITHDRAW" || metaDataVal.handraiseStatus == "HR_ACC") {
                    Logger.d(TAG, "onJoin: inside = changing role")
                    val hmssdk: HMSSDK? = HmsManager.hmsSdk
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

    fun initTutorSurfaceView() {
        Logger.d("@@@", "initTutorSurfaceView: ")
        binding?.tutorSurfaceView?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        mLiveSessionViewModel.setScalingType("SCALE_ASPECT_FILL")
        // The host's own camera preview is mirrored for facing mode 1
        if (isHost && mLiveSessionViewModel.getCameraFacing() == 1) {
            binding?.tutorSurfaceView?.setMirror(true)
        }
        // Scaling and mirroring are set before init, and the view is marked initialised only after
        // init returns.
        binding?.tutorSurfaceView?.init(SharedEglContext.context, null)
        mLiveSessionViewModel.setTutorViewInitialized(true)
    }

    fun restartExoPlayer() {
        Logger.d(TAG, "restartExoPlayer: exoPlayerURL: $exoPlayerURL")
        stopPlayback()
        initExoPlayer()
        // The flags are cleared after the new player is set up, so both start false for the new
        // playback.
        isExoPlayerEnded = false
        isExoPlayerBuffering = false
    }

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
        // Launching on Dispatchers.Main keeps the view change on the main thread whoever calls
        // this.
        lifecycleScope.launch(Dispatchers.Main) {
            binding?.errorLayout?.root?.gone()
        }
    }

    fun initInfoDialog(): AlertDialog {
        return DialogFactory.createDialog(this, R.string.ok, -1, {
            lifecycleScope.launch(Dispatchers.Main) {
                finish()
            }
        }, {})
    }

    fun resetPollCreateTimerFlag() {
        isPollCreateTimerActive = false
    }

    fun startOverlayHideTimer() {
        // Fires once, 3000 ms after start. The 1000 ms ticks do nothing.
        overlayHideTimer = object : CountDownTimer(3000L, 1000L) {
            override fun onFinish() {
                setOverlayVisible(false)
            }

            override fun onTick(millisUntilFinished: Long) {}
        }.start()
    }

    fun disposeHlsView() {
        Logger.d(TAG, "disposeHlsView")
        lifecycleScope.launch(Dispatchers.Main) {
            stopPlayback()
        }
    }

    fun initRetryDialog(): AlertDialog {
        return DialogFactory.createDialog(this, R.string.retry, R.string.cancel, {
            lifecycleScope.launch(Dispatchers.Main) {
                rejoinHMSSession()
            }
        }, {
            exitSession(0L)
        })
    }

    fun resetPollTimer() {
        // If the poll timer had paused playback, this restores the pause icon, toggles playback
        // back and clears the flag. The player then seeks to the live edge in every case.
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

    fun startStudentOverlayTimer() {
        // Only non-hosts get the overlay auto-hidden.
        if (!isHost) {
            lifecycleScope.launch(Dispatchers.Main) {
                startOverlayHideTimer()
            }
        }
    }

    fun disposeSideMenu() {
        Logger.d(TAG, "disposeSideMenu: ")
        // Removes whatever fragment is in the container and hides it. If the container is empty,
        // nothing changes.
        val prev: Fragment? = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        prev?.let {
            supportFragmentManager.beginTransaction()
                .remove(prev)
                .commit()
            binding?.fragmentContainer?.gone()
        }
    }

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

    fun startPlayback(videoUrl:String) {
        Logger.d(TAG, "startPlayback: exoPlayerURL: $videoUrl")
        lifecycleScope.launch(Dispatchers.Main) {
            // The URL is stored on the main thread right before initExoPlayer. restartExoPlayer
            // calls initExoPlayer without a URL, so this field holds it between restarts.
            exoPlayerURL = videoUrl
            initExoPlayer()
        }

    }

    fun disposeStatsObservers() {
        Logger.d(TAG, "disposeStatsObservers: ")
        if (isHost) {
            // Hosts always use the RTC stats observer. Non-hosts use it only when on stage or in a
            // WebRTC session.
            HmsManager.hmsSdk?.removeRtcStatsObserver()
        } else {
            // Viewers that are not on an HMS connection report stats through the player collector
            if (!mLiveSessionViewModel.isOnStage() && !mLiveSessionViewModel.isWebRtcSession()) {
                // playerEventsCollector is lateinit, so the check prevents an
                // UninitializedPropertyAccessException when it was never set.
                if (::playerEventsCollector.isInitialized) {
                    playerEventsCollector.removeStatsListener()
                }
                return
            }
            HmsManager.hmsSdk?.removeRtcStatsObserver()
        }
    }

    fun initNetworkErrorDialog(): AlertDialog {
        return DialogFactory.createDialog(this, R.string.retry, R.string.exit, {
            lifecycleScope.launch(Dispatchers.Main) {
                // A network error retries the player only. It does not rejoin HMS.
                restartExoPlayer()
            }
        }, {
            lifecycleScope.launch(Dispatchers.Main) {
                exitSession(0L)
            }
        })
    }

    fun startControlsHideTimer() {
        // Same 3000 ms one-shot pattern as the overlay timer, but it hides the controls.
        controlsHideTimer = object : CountDownTimer(3000L, 1000L) {
            override fun onFinish() {
                setControlsVisible(false)
            }

            override fun onTick(millisUntilFinished: Long) {}
        }.start()
    }

    fun disposeWebRtcView() {
        Logger.d(TAG, "disposeWebRtcView: ")
        lifecycleScope.launch(Dispatchers.Main) {
            // The surface view is released on the main thread. The exit button of the error view
            // uses this as well.
            binding?.tutorSurfaceView?.release()
        }
    }

}
