package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.AspectRatioFrameLayout
import bc.getDimenPx
import bc.hide
import bc.show
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import ej.AppLogger
import ej.ScreenUtils
import f8.ActivityLiveSessionBinding
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sessionstore.HMSKeyChangeListener
import n8.HmsSdkHolder
import o8.ChatCountProvider.ChatCountCallback
import oz.c1_2
import r8.SessionEventListener
import t8.LiveSessionViewModel

/**
 * Live session screen. It takes session events, room updates from the SDK, clicks, session-store
 * key changes and chat count callbacks.
 */
class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener,
    View.OnClickListener, HMSKeyChangeListener, ChatCountCallback {
    var binding: ActivityLiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    var paramList = ParamList()

    /**
     * 0 shows the speaker-off icon. Any other value, negatives included, shows speaker-on.
     */
    fun setSpeakerIcon(isAudioFloating: Int) {
        if (isAudioFloating == 0) {
            binding?.controlsLayout?.ivSpeaker?.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_new_speaker_off))
        } else {
            binding?.controlsLayout?.ivSpeaker?.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_new_speaker_on))
        }
    }

    /**
     * If getHmsSdk() returns null, no observer is registered and no stats reach the view model.
     * Every callback logs first and forwards only when its connectivity check passes.
     */
    fun registerRtcStatsObserver() {
        HmsSdkHolder.getHmsSdk()?.addRtcStatsObserver(object : HMSStatsObserver {
            override fun onLocalAudioStats(
                audioStats: HMSLocalAudioStats,
                track: HMSTrack?,
                peer: HMSPeer?
            ) {
                AppLogger.d("LiveSessionActivity", "onLocalAudioStats: $audioStats")
                // Local audio, local video and RTC reports are forwarded only while
                // isInternetConnected() is true.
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
                    // Only the first local video stats entry is forwarded. An empty list is
                    // dropped and later entries are ignored.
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
     * The coroutine runs in lifecycleScope, so it is cancelled when the activity is destroyed.
     */
    fun launchTask(taskName: String){
        lifecycleScope.launch(c1_2.c()) {
            runLaunchTask(this@LiveSessionActivity,taskName)
        }
    }

    /**
     * Each branch rewires the constraints of the video, content and floating views. Anchors the
     * other branch sets are reset to UNSET, because leftover anchors would conflict with the new
     * ones.
     */
    fun handleOrientationChange(isPortraitRequested: Boolean) {
        AppLogger.d("LiveSessionActivity", "handleOrientationChanges: isPortraitRequested: $isPortraitRequested")
        if (isPortraitRequested) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            binding?.tabsLayout?.tabFirst?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
            binding?.tabsLayout?.tabSecond?.setBackgroundResource(0)
            // The second tab is only hidden here. This method never shows it again.
            if (mLiveSessionViewModel.shouldHideSecondTab()) {
                binding?.tabsLayout?.tabSecond?.hide()
            }
            binding?.landscapeLayout?.hide()
            // Video takes the full width and 40% of the height at the top
            binding?.videoContainer?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                startToStart = binding?.mainContainer?.id!!
                topToTop = binding?.mainContainer?.id!!
                // Landscape pins the bottom to the main container and the end to the side panel,
                // so both are cleared here.
                bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                endToStart = ConstraintLayout.LayoutParams.UNSET
                // 0 is MATCH_CONSTRAINT, which lets matchConstraintPercentHeight take effect.
                height = 0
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
                // Landscape pins the top to the main container, which would clash with topToBottom
                // of the tabs.
                topToTop = ConstraintLayout.LayoutParams.UNSET
                height = 0
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            // The floating view is moved only when enabled. Otherwise it keeps whatever
            // constraints it last had.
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
            // 13dp in pixels, truncated by toInt(), used for all four video margins. At density
            // 2.0 this gives 26px.
            val px = ScreenUtils.convertDpToPixel(13f, this).toInt()
            binding?.landscapeLayout?.show()
            // Video fills the height up to the side panel

            binding?.videoContainer?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                startToStart = binding?.mainContainer?.id!!
                topToTop = binding?.mainContainer?.id!!
                bottomToBottom = binding?.mainContainer?.id!!
                endToStart = binding?.sidePanel?.id!!
                // Portrait leaves matchConstraintPercentHeight at 0.4. This explicit height is
                // used instead.
                height = ViewGroup.LayoutParams.MATCH_PARENT
                width = 0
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
                // Width and height 0 (MATCH_CONSTRAINT) let the 0.4 width percentage apply.
                // Portrait sets MATCH_PARENT instead of clearing the percentage.
                height = 0
                matchConstraintPercentWidth = 0.4f
                width = 0
            }
            if (mLiveSessionViewModel.isFloatingViewEnabled()) {
                binding?.controlsLayout?.floatingView?.updateLayoutParams<ConstraintLayout.LayoutParams> {
                    startToStart = ConstraintLayout.LayoutParams.UNSET
                    endToEnd = ConstraintLayout.LayoutParams.UNSET
                    // The floating view sits between the left and right anchor views and is
                    // centred vertically on the left one.
                    endToStart = binding?.controlsLayout?.rightAnchorView?.id!!
                    startToEnd = binding?.controlsLayout?.leftAnchorView?.id!!
                    bottomToBottom = binding?.controlsLayout?.leftAnchorView?.id!!
                    topToTop = binding?.controlsLayout?.leftAnchorView?.id!!
                    // The _12sdp dimension is rounded to the nearest pixel. Portrait resets this
                    // margin to 0.
                    marginEnd = resources.getDimenPx(R.dimen._12sdp).roundToInt()
                }
            }
            setVideoRoundCorners(true)
            binding?.controlsLayout?.ivLandscapeAction?.show()
        }
        // Runs after either branch, so every rotation re-applies the player sizing and hides the
        // local preview.
        handleExoViewAspectRatio(0, 0)
        hideLocalVideoPreview()
    }

    /**
     * For non-WebRTC playback this flips between FIXED_WIDTH and FIT. Any other current mode
     * becomes FIXED_WIDTH. WebRTC playback uses setWebRtcScalingType() instead.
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

}
