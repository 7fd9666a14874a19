package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import bc.StringUtils
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import ec.ConfirmDialog
import ec.TabletConfirmDialog
import ej.AppLogger
import f8.ActivityLiveSessionBinding
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import o8.ChatFragment
import r8.SessionEventListener
import t8.LiveSessionViewModel
import u8.DeviceUtils

/**
 * Session screen that renders remote video and reacts to session events, room updates,
 * session-store key changes and chat counts.
 */
class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener,
    View.OnClickListener, HMSKeyChangeListener, ChatFragment.ChatCountCallback {

    private var isTutor: Boolean = false
    private var canFinishOnBack = false
    private var binding: ActivityLiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    /**
     * Observes the local video tracks for screenshare
     * and regular video track.
     */

    fun observeTrackVariables() {
        // A screen-share track takes priority over the regular track on the single remote render
        // view.
        mLiveSessionViewModel.getScreenTrackLiveData()
            .observe(this) { track: HMSVideoTrack? ->
                if (track != null) {
                    Log.i("##", "observeTrackVariables: SCREEN ADDED")

                    /**
                     * Checking if render view is ready to perform operations.
                     */
                    if (mLiveSessionViewModel.isRenderReady()) {
                        Log.i("##", "observeTrackVariables: SCREEN ADDED; adding sink")
                        // The regular track's sink is removed before the screen track is added, so
                        // the view shows one track only.
                        binding?.remoteRender?.let { render ->
                            mLiveSessionViewModel.getRegTrack()?.removeSink(render)
                            track.addSink(render)
                            StringUtils.showView(render)
                        }
                    }
                    // The track is stored even when the render view is not ready, so the WebRTC
                    // flag observer can attach it later.
                    mLiveSessionViewModel.setScreenTrack(track)
                } else {
                    Log.i("##", "observeTrackVariables: SCREEN REMOVED")

                    /**
                     * Checking if render view is ready to perform operations.
                     */
                    if (mLiveSessionViewModel.isRenderReady()) {
                        Log.i("##", "observeTrackVariables: SCREEN REMOVED; removing sink")
                        // This must run before setScreenTrack(null) below, because the stored
                        // screen track is the one whose sink is removed.
                        binding?.remoteRender?.let { render ->
                            mLiveSessionViewModel.getScreenTrack()?.removeSink(render)
                            mLiveSessionViewModel.getRegTrack()?.addSink(render)
                            StringUtils.showView(render)
                        }
                    }
                    mLiveSessionViewModel.setScreenTrack(null)
                }
            }
        mLiveSessionViewModel.getRegTrackLiveData()
            .observe(this) { track: HMSVideoTrack? ->
                if (track != null) {
                    // A new regular track is attached only when no screen share is active;
                    // otherwise it is just stored.
                    Log.i("##", "observeTrackVariables: REG ADDED")

                    /**
                     * Checking if render view is ready to perform operations.
                     */
                    if (mLiveSessionViewModel.isRenderReady() && mLiveSessionViewModel.getScreenTrack() == null) {
                        resetRegTrack()
                        Log.i("##", "observeTrackVariables: REG ADDED; adding sink")
                        binding?.remoteRender?.let { render ->
                            StringUtils.showView(render)
                            // The stored track is still the previous one here, because
                            // setRegTrack(track) runs after this block.
                            mLiveSessionViewModel.getRegTrack()?.removeSink(render)
                            track.addSink(render)
                        }
                    }

                    mLiveSessionViewModel.setRegTrack(track)
                } else {
                    // Removing the regular track changes no sinks; it only clears the stored
                    // value.
                    Log.i("##", "observeTrackVariables: REG RMEOVED")

                    mLiveSessionViewModel.setRegTrack(null)
                }
            }

        // Only a true flag acts: it attaches the screen track if present, else the regular track,
        // else nothing.
        mLiveSessionViewModel.getWebRtcFlagLiveData()
            .observe(this) { isWebRtc: Boolean ->
                Log.i("##", "observeTrackVariables: IS_WEBRTC: $isWebRtc")
                if (isWebRtc) {
                    binding?.remoteRender?.let { render ->
                        StringUtils.showView(render)
                        when {
                            mLiveSessionViewModel.getScreenTrack() != null -> {
                                Log.i("##", "observeTrackVariables: IS_WEBRTC: adding SCREEN")
                                mLiveSessionViewModel.getScreenTrack()?.addSink(render)
                            }
                            mLiveSessionViewModel.getRegTrack() != null -> {
                                Log.i("##", "observeTrackVariables: IS_WEBRTC: adding REG")
                                mLiveSessionViewModel.getRegTrack()?.addSink(render)
                            }
                            else -> {
                                Log.i("##", "observeTrackVariables: TODO")
                            }
                        }
                    }
                }
            }
    }

    fun showCancelHandRaiseDialog(isDismissible: Boolean) {
        val dialog = if (DeviceUtils.isTablet(resources))
            TabletConfirmDialog.create(
                getString(R.string.cancel), getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message), null
            )
        else
            ConfirmDialog.create(
                getString(R.string.cancel), getString(R.string.ok),
                getString(R.string.cancel_hand_raise_message), null
            )

        val listener = object : ConfirmDialog.Listener() {
            override fun onClickOfNo() {
                dialog.dismiss()
            }

            // Cancels the hand raise and any pending permission job, then notifies in-process
            // receivers through a local broadcast.
            override fun onClickOfYes() {
                mLiveSessionViewModel.cancelHandRaise()
                mLiveSessionViewModel.handRaisePermissionJob?.cancel()
                val intent = Intent(HAND_RAISE_CANCELLED)
                LocalBroadcastManager.getInstance(this@LiveSessionActivity).sendBroadcast(intent)
            }
        }
        dialog.setListener(listener)
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    override fun onBackPressed() {
        AppLogger.d("LiveSessionActivity", "onBackPressed: ")
        if (binding?.settingsFragment?.visibility == View.VISIBLE) {
            if (DeviceUtils.isTablet(resources)) {
                if (getAnalyticsTracker().isAdded)
                    openSettingsPanel()
                mLiveSessionViewModel.updateSettingsState(false)
            } else {
                openSettingsPanel()
                setFitScreenView()
            }
        } else if (isTutor || !canFinishOnBack) {
            showEndSessionDialog2()
        } else
            super.onBackPressed()
    }

}
