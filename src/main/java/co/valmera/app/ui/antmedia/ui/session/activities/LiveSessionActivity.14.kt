package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import bc.isValid
import bc.show
import ej.AppLogger
import ej.Delayer
import ej.ShareUtils
import f8.ActivityLiveSessionBinding
import j8.AnalyticsTracker
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import m8.LiveSettingsFactory
import o8.LiveChatFragment
import o8.StatsForNerdsDialog
import q8.BitratePopupMenu
import r8.LiveExoPlayer
import r8.SessionEventListener
import t8.LiveSessionViewModel
import u8.DeviceUtils
import vd.OptionsPopupMenu
import w7.Analytics

// Live session screen: handles the click events of its controls,
// routing each control to its matching panel, playback or status action.
class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener,
    View.OnClickListener, HMSKeyChangeListener, LiveChatFragment.ChatCountCallback {

    companion object {
        private const val TAG = "LiveSessionActivity"
    }

    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    var binding: ActivityLiveSessionBinding? = null

    var isTutor: Boolean = false
    var isEndingCall: Boolean = false
    var isBroadcasting: Boolean = false
    var cameraFacing: Int = -1

    var lastUpdatedTime: Long = 0

    var paramList: ParamList = ParamList()

    var isPlaying: Boolean = false
    var isDurationFixed: Boolean = false

    lateinit var liveExoPlayer: LiveExoPlayer

    var optionsPopupMenu: OptionsPopupMenu? = null

    lateinit var bitratePopupMenu: BitratePopupMenu

    override fun onClick(view: View?) {
        AppLogger.d(TAG, "onClick: ")
        // When view is null no branch matches, so only the log line above runs. A matched branch
        // therefore always has a non-null view, which is why view!! further down does not throw.
        when (view?.id) {
            R.id.tvLiveSessionChat, R.id.tvNewMessageCount -> {
                AppLogger.d(TAG, "onClick: CHAT")
                mLiveSessionViewModel.analyticsTracker()?.track(
                    AnalyticsTracker.Category.CHAT, mLiveSessionViewModel.trackingData()
                )
                openLiveChat()
            }

            // Unlike the main chat buttons, notifier and counter taps are not sent to analytics.
            R.id.ivChatNotifier, R.id.tvMessageCountNotifier, R.id.ivChatSignifier, R.id.tvMessageCount -> {
                AppLogger.d(TAG, "onClick: CHAT")
                updateControlsVisibility()
                openLiveChat()
            }

            R.id.tvPeople, R.id.ivPeople, R.id.tvTotalParticipantCount -> {
                // The people panel opens only for a tutor in an unrestricted session. For anyone
                // else the tap does nothing.
                if (isTutor) {
                    if (!mLiveSessionViewModel.isSessionRestricted()) {
                        AppLogger.d(TAG, "onClick: ROOM")
                        showFragment(pollsApi)
                        binding?.ivPeople?.show()
                    }
                }
            }

            R.id.tvSettings -> {
                AppLogger.d(TAG, "onClick: SETTINGS")
                Analytics.trackEvent("live_class_settings_click", hashMapOf(), this)
                val openChatEnabled = mLiveSessionViewModel.roomPermissions().isChatEnabled()
                val openPollsEnabled = mLiveSessionViewModel.roomPermissions().isPollsEnabled()
                val recordingStarted = mLiveSessionViewModel.isRecording()
                // This holds the inverse of the view model's screen-sharing state, and it is
                // passed in that position as is.
                val isScreenSharing = !mLiveSessionViewModel.isScreenSharing()
                val isViewerAllowed = dataManager.isViewerAllowed()
                val settings = LiveSettingsFactory.newSettings(
                    openChatEnabled,
                    openPollsEnabled,
                    recordingStarted,
                    false,
                    isScreenSharing,
                    isViewerAllowed,
                    cameraFacing,
                    mLiveSessionViewModel.isSessionRestricted()
                )
                showFragment(settings)
            }

            R.id.ivBackButton -> {
                AppLogger.d(TAG, "onClick: BACK")
                onBackPressed()
            }

            // The surface view and wifi-quality taps only log.
            R.id.localGLSurfaceView -> {
                AppLogger.d(TAG, "onClick: VIDEO (surface view)")
            }

            R.id.ivSpeaker -> {
                AppLogger.d(TAG, "onClick: VOLUME")
                setVolumeControl()
            }

            R.id.tvWifiQuality -> {
                AppLogger.d(TAG, "onClick: WIFI_QUALITY")
            }

            R.id.ivAspectRatio, R.id.tvAspectRatio -> {
                AppLogger.d(TAG, "onClick: FIT-FULL SCREEN")
                // In landscape the controls are hidden and any side panel fragment is removed,
                // while in portrait the settings panel opens instead. Both paths then refresh
                // control visibility.
                if (DeviceUtils.isLandscape(resources)) {
                    mLiveSessionViewModel.setSessionControlsVisible(false)
                    // Drop the side panel fragment, if one is showing
                    val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                    // The transaction runs only when a fragment is attached to the container.
                    if (fragment != null) {
                        supportFragmentManager.beginTransaction().u(fragment).j()
                        binding?.fragmentContainer?.show()
                    }
                } else {
                    openSettingsPanel()
                }
                updateControlsVisibility()
            }

            R.id.ivVideoQuality -> {
                mLiveSessionViewModel.analyticsTracker()?.track(
                    AnalyticsTracker.Category.QUALITY, mLiveSessionViewModel.trackingData()
                )
                AppLogger.d(TAG, "onClick: QUALITY OPTIONS")
                // The popup content has not been laid out yet, so it is measured here with no size
                // limits. That makes measuredHeight valid for the offset below.
                bitratePopupMenu.popupWindow.contentView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                AppLogger.d(
                    TAG,
                    "onClick: ${bitratePopupMenu.popupWindow.contentView.measuredHeight}"
                )
                // showAsDropDown places the popup below the anchor, so the y offset lifts it by
                // the anchor height plus the content height. For example, a 48 px anchor and 200
                // px content give -248, which puts the popup's bottom edge on the anchor's top
                // edge.
                bitratePopupMenu.popupWindow.showAsDropDown(
                    view,
                    0,
                    -view!!.height - bitratePopupMenu.popupWindow.contentView.measuredHeight,
                    Gravity.TOP
                )
            }

            R.id.ivVideoStatus -> {
                // Each tap sends the inverse of the current camera state, so repeated taps toggle
                // it. Clickability is restored right after the call returns.
                view?.isClickable = false
                setTutorVideo(!mLiveSessionViewModel.mediaState().cam)
                view?.isClickable = true
            }

            R.id.ivMuteStatus -> {
                // This toggles the mic the same way as the camera toggle above.
                view?.isClickable = false
                setMuteStatus(!mLiveSessionViewModel.mediaState().mic)
                view?.isClickable = true
            }

            R.id.ivHandRaise -> {
                AppLogger.d(
                    TAG,
                    "onClick: HR: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}"
                )
                // With a valid status the tap is tracked and triggered, a 100 ms post is queued
                // and the pending action is cleared. Otherwise handleHandRaise(true) runs with no
                // analytics.
                if (mLiveSessionViewModel.handRaiseStatus().isValid()) {
                    mLiveSessionViewModel.analyticsTracker()?.track(
                        AnalyticsTracker.Category.HANDRAISE, mLiveSessionViewModel.trackingData()
                    )
                    mLiveSessionViewModel.analyticsTracker()?.trigger(
                        AnalyticsTracker.Trigger.HANDRAISE, mLiveSessionViewModel.trackingData()
                    )
                    Delayer.post(this, 100L)
                    mLiveSessionViewModel.setPendingAction(false)
                } else {
                    handleHandRaise(true)
                }
            }

            R.id.ivNewEndCall -> {
                AppLogger.d(TAG, "onClick: END CALL")
                // The controls are hidden only when the prompt value is exactly true, and a null
                // value counts as false. isEndingCall is set before the dialog whatever the prompt
                // value is.
                if (mLiveSessionViewModel.endCallPrompt().value == true) {
                    mLiveSessionViewModel.setSessionControlsVisible(false)
                }
                isEndingCall = true
                showEndSessionDialog2()
            }

            R.id.ivRotateCamera -> {
                AppLogger.d(TAG, "onClick: ROTATE CAM")
                view?.isClickable = false
                updateSessionStatus(true)
                view?.isClickable = true
            }

            R.id.tvPolls -> {
                AppLogger.d(TAG, "onClick: POLL")
                mLiveSessionViewModel.analyticsTracker()?.track(
                    AnalyticsTracker.Category.POLL, mLiveSessionViewModel.trackingData()
                )
                binding?.tvPollNotifier?.show()
                // The fragment shown depends on isBroadcasting. The portrait polls tab below
                // follows the same rule.
                showFragment(
                    if (isBroadcasting) messageModel else eventTracker
                )
            }

            // Notifier taps always open eventTracker, whatever isBroadcasting holds.
            R.id.ivPollNotifier, R.id.tvPollNotifier, R.id.ivPollSignifier, R.id.tvPollSignifier -> {
                AppLogger.d(TAG, "onClick: POLL notifier/signifier")
                hideVideoViews(true)
                updateControlsVisibility()
                binding?.tvPollNotifier?.show()
                showFragment(eventTracker)
            }

            R.id.ivLiveSessionPortraitClose -> {
                mLiveSessionViewModel.setSessionControlsVisible(false)
                mLiveSessionViewModel.closeFragment("ChatFragment")
            }

            R.id.tvLiveSessionChatHeader -> {
                AppLogger.d(TAG, "onClick: CHAT-PORTRAIT")
                // Exactly one tab keeps the underline background, and a resource id of 0 clears it
                // from the others.
                binding?.liveSessionTabs?.chatTab?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                binding?.liveSessionTabs?.pollsTab?.setBackgroundResource(0)
                binding?.liveSessionTabs?.courseTab?.setBackgroundResource(0)

                replaceFragment(analyticsTracker)
            }

            R.id.tvLiveSessionChatPolls -> {
                clearPollResults()
                replaceFragment(
                    if (isBroadcasting) messageModel else eventTracker
                )
            }

            R.id.tvBuyCourse -> {
                AppLogger.d(TAG, "onClick: Buy Course")
                showFragment(preferences)
            }

            R.id.tvLiveSessionCourse -> {
                AppLogger.d(TAG, "onClick: POLL-PORTRAIT")
                binding?.liveSessionTabs?.chatTab?.setBackgroundResource(0)
                binding?.liveSessionTabs?.pollsTab?.setBackgroundResource(0)
                binding?.liveSessionTabs?.courseTab?.setBackgroundResource(R.drawable.drawable_livesession_tv_bottom_bg)
                updateTabSelection()
                binding?.tvPollNotifier?.show()

                replaceFragment(preferences)
            }

            R.id.ivDots -> {
                AppLogger.d(TAG, "onClick: OPTIONS POPUP")
                openSettingsPanel()
                setFitScreenView()
                val anchorView = binding?.liveSessionControls?.optionsButton
                val popupMenu = OptionsPopupMenu(
                    R.layout.popup_layout_stats_for_nerds,
                    anchorView!!,
                    object : OptionsPopupMenu.Listener {
                        override fun onClick(itemId: Int) {
                            // Only the stats item is handled, and any other item id is ignored.
                            if (itemId == R.id.tvStateNerds) {
                                toggleStatsOverlay(this@LiveSessionActivity)
                                StatsForNerdsDialog.newInstance()
                                    .show(supportFragmentManager, getString(R.string.stats_for_nerds))
                            }
                        }

                        override fun onDismiss() {
                        }
                    })
                // Each tap builds a new menu and overwrites the field, so only the latest menu
                // stays referenced.
                optionsPopupMenu = popupMenu
                popupMenu.showAt(100f, 50f)
            }

            R.id.ivShareLiveClass -> {
                AppLogger.d(TAG, "onClick: ivShareLiveClass")
                mLiveSessionViewModel.analyticsTracker()?.track(
                    AnalyticsTracker.Category.SHARE, mLiveSessionViewModel.trackingData()
                )
                ShareUtils.instance().share(this, mLiveSessionViewModel.shareLink())
            }

            R.id.ivPlayPause -> {
                // Both branches read isPlaying as it was before this tap, and it is flipped only
                // after the player and seek calls.
                if (isPlaying) {
                    binding?.liveSessionControls?.playPauseView?.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_pause_new)
                    )
                    liveExoPlayer.pause()
                    seekToTime()
                } else {
                    binding?.liveSessionControls?.playPauseView?.setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.ic_live_play)
                    )
                    liveExoPlayer.play()
                    // Only resuming passes the extra flag to seekToTime. Pausing uses its
                    // defaults.
                    seekToTime(seekTime = null, true)
                }
                isPlaying = !isPlaying
            }

            R.id.ivBack -> {
                liveExoPlayer.seekBack()
                // Only seeking back sets isDurationFixed, while seeking forward leaves it as it
                // is.
                isDurationFixed = true
                updateTimeBar()
                seekToTime()
            }

            R.id.ivForward -> {
                liveExoPlayer.seekForward()
                updateTimeBar()
                seekToTime()
            }

            R.id.btn_purchase -> {
                mLiveSessionViewModel.analyticsTracker()?.trigger(
                    AnalyticsTracker.Trigger.MANUAL_CLICK, mLiveSessionViewModel.trackingData()
                )
                // This is the same 100 ms post and pending-action reset as the valid hand-raise
                // path, but preceded by a manual-click trigger.
                Delayer.post(this, 100L)
                mLiveSessionViewModel.setPendingAction(false)
            }

            R.id.tvGoLiveTag -> {
                // The poll timer is reset only while a poll is active. Otherwise the tag does
                // nothing.
                if (isPollActive()) {
                    resetPollTimer()
                }
            }
        }
    }

}
