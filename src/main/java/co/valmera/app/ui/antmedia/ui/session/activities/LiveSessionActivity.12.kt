package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.os.Build
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import chat.ChatCountNotifier
import co.valmera.app.ui.base.BaseActivity
import databinding.ActivityLiveSessionBinding
import listeners.SessionEventListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import org.webrtc.RendererCommon
import permissions.StoragePermissionHelper
import utils.ApiConstants
import utils.AppLogger
import viewmodel.LiveSessionViewModel
import views.ViewUtils

const val RESOLUTION_PERCENT_COEFF = 0.56
const val DELAY_DURATION = 100L

class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener, View.OnClickListener,
    HMSKeyChangeListener, ChatCountNotifier.ChatCountCallback {

    private var binding: ActivityLiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var pendingMessages = mutableListOf<String>()
    var menuState: Int = 1
    private var isTutor: Boolean = false
    lateinit var userName: String

    // Observe if internet drops during a live session
    fun observeNetworkChange() {
        AppLogger.d("LiveSessionActivity", "observeNetworkChange: ")
        mLiveSessionViewModel.getNetworkMonitor().let { context ->
            context?.networkStatus?.observe(this) { isInternetConnected ->
                if (!isInternetConnected) {
                    // The monitor is marked offline before choosing between reconnecting and
                    // ending.
                    mLiveSessionViewModel.getNetworkMonitor()?.connectionStatus?.postValue(false)
                    mLiveSessionViewModel.getNetworkMonitor()?.isConnected = false
                    // The observed status said offline, but connectivity is checked again here. If
                    // it is back, the session reconnects and init events are resent; if not, an
                    // end of session is requested. onNetworkLost runs in both cases.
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
            // A tag that was never set is not true, so the first call shows the control.
            if (tag == true) {
                binding?.layoutVolumeControl?.root?.tag = false
                binding?.layoutVolumeControl?.root?.let { ViewUtils.hide(it) }
            } else {
                binding?.layoutVolumeControl?.root?.tag = true
                binding?.layoutVolumeControl?.root?.let { ViewUtils.show(it) }
            }
        }
    }

    fun observeParticipantCount() {
        AppLogger.d("LiveSessionActivity", "observeParticipantCount: ")

        mLiveSessionViewModel.getParticipantCount().observe(this@LiveSessionActivity) { it ->
            AppLogger.d("LiveSessionActivity", "observeParticipantCount: $it")

            // Every count update schedules its own handling 2000 ms later, so rapid updates are
            // each handled in turn, not merged.
            scheduleWithDelay({ handlePlayerParticipantCount(it) }, 2000L)
        }
    }

    fun setWebRtcScalingType() {
        AppLogger.d("LiveSessionActivity", "setWebRtcScalingType: current scaling: ${mLiveSessionViewModel.getScalingType()}")

        binding?.playerView?.updateLayoutParams<ConstraintLayout.LayoutParams> {
            // Requires binding and anchorView to be non-null, or this throws.
            s = binding?.anchorView?.id!!
            u = binding?.anchorView?.id!!
            h = -1
            k = -1
            t = -1
            height = ConstraintLayout.LayoutParams.MATCH_PARENT
            width = ConstraintLayout.LayoutParams.MATCH_PARENT
        }

        // Toggles between FIT and FILL. Any other stored value leaves the renderer as it is, but
        // the layout params above are still changed.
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

    fun observeStats() {
        AppLogger.d("LiveSessionActivity", "observeStats: ")

        // Tutors always use RTC stats. Others use RTC stats only while streaming or connected, and
        // the player events collector otherwise.
        if(isTutor) {
            registerRtcStatsObserver()
        } else {
            if(mLiveSessionViewModel.isRtcStreaming() || mLiveSessionViewModel.isRtcConnected())
                registerRtcStatsObserver()
            else
                setupPlayerEventsCollector()
        }
    }

    fun setupDependencies() {
        AppLogger.d("LiveSessionActivity", "setupDependencies: ")
        getActivityComponent().inject(this)
        isTutor = dataManager.getUserType() == ApiConstants.UserType.TUTOR.value
        menuState = if (isTutor) 0 else 1
        // Tutors also request CAMERA. The order differs between API levels below P and P or
        // higher, but the set is the same.
        pendingMessages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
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

        // The storage adjustments run in order. If both checks are true, neither storage
        // permission remains. If only the skip check is true, WRITE_EXTERNAL_STORAGE stays in the
        // list.
        if(StoragePermissionHelper.shouldUseReadStorage()) {
            pendingMessages.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            pendingMessages.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if(StoragePermissionHelper.shouldSkipReadStorage()) {
            pendingMessages.remove(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        // BLUETOOTH_CONNECT is only requested on API 31 and higher.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingMessages.add(Manifest.permission.BLUETOOTH_CONNECT)
        
    }

    // After a short delay, sets the player height to a fixed ratio of its width
    fun handleExoViewAspectRatio(widthValue: Int, heightValue: Int) {
        // The width is read inside the block, after DELAY_DURATION (100 ms), not when this is
        // called.
        runDelayed({
            AppLogger.d("LiveSessionActivity", "handleExoViewAspectRatio: ")

            if(isPlayerView()) {
                val currentWidth = binding?.playerView?.width
                AppLogger.d("LiveSessionActivity", "handleExoViewAspectRatio: currentWidth: $currentWidth")

                if(currentWidth != null) {
                    // Height is the current width times 0.56, truncated: a 1080 px wide player
                    // becomes 604 px tall.
                    AppLogger.d("LiveSessionActivity", "handleExoViewAspectRatio: setting ht to: ${(currentWidth * RESOLUTION_PERCENT_COEFF).toInt()}")
                    binding?.playerView?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                        height = (currentWidth * RESOLUTION_PERCENT_COEFF).toInt()
                    }
                }
            }
        }, DELAY_DURATION)
    }
}
