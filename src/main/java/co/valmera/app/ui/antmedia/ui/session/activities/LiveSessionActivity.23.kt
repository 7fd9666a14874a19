package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.analytics.AnalyticsListener
import chat.ChatAdapter.ChatCountCallback
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import databinding.ActivityLiveSessionBinding
import extensions.visible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.sessionstore.HMSKeyChangeListener
import player.LiveExoPlayer
import player.SessionEventListener
import utils.ApiConstants
import utils.AppLogger
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener, View.OnClickListener,
    HMSKeyChangeListener, ChatCountCallback {
  private var binding: ActivityLiveSessionBinding? = null

  lateinit var mLiveSessionViewModel: LiveSessionViewModel

  lateinit var liveExoPlayer: LiveExoPlayer

  private var isTutor = false
  fun hideMicStatus() {
    AppLogger.d("LiveSessionActivity", "hideMicStatus: ")
    // Only students without a pending hand raise get the mic-off icon.
    if (!isTutor && !mLiveSessionViewModel.isHandRaisePending()) {
      AppLogger.d("LiveSessionActivity", "hideMicStatus: inside")
      runDelayed({
        binding?.layoutMicStatus?.ivMic?.visible()
        // The icon only shows status, so taps on it are ignored.
        binding?.layoutMicStatus?.ivMic?.isClickable = false
        binding?.layoutMicStatus?.ivMic?.setImageDrawable(
          ResourcesCompat.getDrawable(
            resources,
            R.drawable.ic_new_mic_off,
            theme
          )
        )
      }, 0)
    }
  }
  fun handleHandRaise(isHandRaised: Boolean) {
    // Refused only when both the allowed and enabled flags are false; either one being true lets
    // the request continue.
    if (!mLiveSessionViewModel.isHandRaiseAllowed() && !mLiveSessionViewModel.isHandRaiseEnabled()) {
      launchSessionTask(
        getString(R.string.tutor_has_disabled_the_handraise),
        R.drawable.ic_new_hand_raise_message
      )
    } else if (mLiveSessionViewModel.isHandRaisePending()) {
      // A pending request is offered for cancelling rather than being raised a second time.
      showCancelHandRaiseDialog(isHandRaised)
    } else {
      // More than 10 seconds behind the end of the stream
      if (mLiveSessionViewModel.isUsingExoPlayer() && liveExoPlayer.getCurrentPosition() + 10000 < liveExoPlayer.getDuration()) {
        // For example, at position 50000 ms with duration 65000 ms, 60000 < 65000, so the viewer
        // is sent toward live instead of raising the hand.
        onPlaybackBehindLive()
      } else {
        raiseHand()
      }
    }
  }

  fun refreshSessionState() {
    // No refresh once the session has ended or while hand raise is disabled.
    if (!mLiveSessionViewModel.isSessionEnded() && mLiveSessionViewModel.isHandRaiseEnabled())
      lifecycleScope.launch(Dispatchers.Main) {
        mLiveSessionViewModel.refreshSessionState()
      }
  }

  fun checkInternetConnection() {
    AppLogger.d("LiveSessionActivity", "checkInternetConnection: ")
    // No offline toast while a reconnect is in progress.
    if (!mLiveSessionViewModel.isReconnecting()) {
      // Compared with false so that a null network helper shows no error instead of reporting
      // offline.
      if (mLiveSessionViewModel.getNetworkHelper()?.isNetworkAvailable(this) == false) {
        showError(getString(R.string.no_internet_error))
      }
    }
  }

  fun fetchSessionDetails() {
    lifecycleScope.launch(Dispatchers.Main) {
      mLiveSessionViewModel.fetchSessionDetails()
    }
  }

  fun onTapAspectRatioFullScreen() {
    AppLogger.d("LiveSessionActivity", "onTapAspectRatioFullScreen: ")
    // Top bar visibility stands for the current mode: visible switches to full screen, hidden
    // switches back to fit.
    val isTopBarVisible = binding?.layoutTopBar?.visibility == View.VISIBLE
    if (isTopBarVisible) setFullScreenView()
    else setFitScreenView()
  }

  fun showError(errorMessage: String) {
    // Posted on Main so callers on any thread can show the toast; lifecycleScope drops it once the
    // activity is destroyed.
    lifecycleScope.launch(Dispatchers.Main) {
      Toast.makeText(this@LiveSessionActivity, errorMessage, Toast.LENGTH_SHORT).show()
    }
  }

  companion object IntentBuilder {
    fun createIntent(
      context: Context,
      isTutor: Boolean,
      sessionID: String,
      isDeeplink: Boolean,
      existingSession: String? = null,
      whoCalledMe: String,
      isTrialClass: Boolean? = false,
      isAgora: Int?,
      list: String? = null,
      screenType: String? = null,
      videoType: Boolean? = true,
      micType: Boolean? = true,
      cameraType: Int? = null,
      pcSession: Boolean? = false,
      type: Int = ApiConstants.EntityType.BATCH.value,
      shouldUseNewServices: Boolean
    ): Intent {
      return Intent(context, LiveSessionActivity::class.java)
        .putExtra("PARAM_IS_TUTOR", isTutor)
        .putExtra("LIVE_SESSION_ID", sessionID)
        .putExtra("PARAM_IS_DEEPLINK", isDeeplink)
        .putExtra("PARAM_IS_EXISTING_SESSION", existingSession)
        .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
        .putExtra("PARAM_IS_TRIAL_CLASS", isTrialClass)
        .putExtra("PARAM_IS_AGORA", isAgora)
        .putExtra("PARAM_LIST", list)
        .putExtra("PARAM_SCREEN_TYPE", screenType)
        .putExtra("PARAM_VIDEO_TYPE", videoType)
        .putExtra("PARAM_MIC_TYPE", micType)
        .putExtra("PARAM_CAMERA_TYPE", cameraType)
        .putExtra("PARAM_PC_SESSION", pcSession)
        .putExtra("PARAM_TYPE", type)
        .putExtra("PARAM_NEW_SERVICES_ENABLED", shouldUseNewServices)
    }
  }

  /**
   * Audio sink errors are ignored here.
   */
  override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
  }

  override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {
  }

}
