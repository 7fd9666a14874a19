package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Intent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.base.BaseActivity
import ej.AppLogger
import ej.FileUtils
import f8.ActivityLiveSessionBinding
import com.google.gson.Gson
import j8.HandRaiseState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import m8.MessageModel
import m8.PollsApi
import n8.HmsSdkHolder
import r8.SessionEventListener
import s8.SessionManager
import t8.LiveSessionViewModel
import o8.ChatCountCallback
import bc.hide
import bc.isTrue
import bc.show
import u8.TimerEventType

class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener, View.OnClickListener,
    HMSKeyChangeListener, ChatCountCallback {

    private var binding: ActivityLiveSessionBinding? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var expectedDuration: Long = 0L
    private var endTime: Long = 0L
    private var isTutor: Boolean = false
    private var internetDialog: AlertDialog? = null
    private var isPollLocked: Boolean = false
    private var isResumePending: Boolean = false
    private var currentTabIndex = 1

    private var paramList = ParamList()

    /**
     * Created on first access. getPollsApi always returns this same instance.
     */
    private val pollResultsLazy: PollsApi by lazy {
        PollsApi()
    }

    private val attendeeLazy: MessageModel by lazy {
        MessageModel()
    }
    private fun setPollResultOnReJoin() {
        AppLogger.d(TAG, "setPollResultOnReJoin: called")

        // Takes the first peer whose role name is "tutor", in any letter case. Its metadata
        // carries the poll state needed after a rejoin.
        val tutorPeer = HmsSdkHolder.getHmsSdk()?.peers?.find {
            it.hmsRole.name.equals("tutor", ignoreCase = true)
        }

        AppLogger.d(TAG, "Peer Name: ${tutorPeer?.name} || Peer Role: ${tutorPeer?.hmsRole?.name} || metaData: ${tutorPeer?.metadata}")

        val metadata = tutorPeer?.metadata
        if (!metadata.isNullOrEmpty()) {
            try {
                val data = Gson().fromJson(metadata, HMSMetaData::class.java)

                showPoll(data.poll, false)

                data.pollResults?.let {
                    // Results are not applied while the poll is locked, but the poll itself is
                    // still shown.
                    if (isPollLocked) return@let
                    updatePollResults(it)
                }

            } catch (e: Exception) {
                AppLogger.e(TAG, "setPollResultOnReJoin: ERROR: ${e.message}")
            }
        }
    }


    private fun seekToTime(seekTo: Long?, isPlay: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            val value = SeekUiUpdateTask(this@LiveSessionActivity,seekTo, isPlay)
            value.run()
        }
    }

    fun getMessageModel(): MessageModel {
        return attendeeLazy
    }

    private fun observeInternetConnection() {
        AppLogger.d(TAG, "observeInternetConnection: ")
        mLiveSessionViewModel.internetConnection?.networkStatus?.observe(this@LiveSessionActivity) {
            mLiveSessionViewModel.setNetworkAvailable(mLiveSessionViewModel.internetConnection?.isNetworkAvailable == true)

            // Only a false status acts here. Null or true just updates the availability flag. The
            // retry callback is posted with no delay.
            if (it == false) {
                postDelayedTask(InternetRetryCallback(this@LiveSessionActivity), 0L)

                if (isInternetConnected()) {
                    this@LiveSessionActivity.setInternetLost(true)
                    mLiveSessionViewModel.onInternetLost(true)
                } else {
                    this@LiveSessionActivity.showInternetDialog(true)
                }
            }
        }
    }


    private fun setSeekBar() {
        AppLogger.d(TAG, "setSeekBar: ")
        binding?.seekBarLayout?.seekBar?.max = 10
        binding?.seekBarLayout?.seekBar?.progress = mLiveSessionViewModel.getVolume().toInt()
        binding?.seekBarLayout?.seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
                AppLogger.d(TAG, "seek value: $value")

                // Progress 0 is pushed back to 1, so volume stays within 1 to 10. Setting progress
                // here calls this listener again with 1.
                if (value == 0) {
                    binding?.seekBarLayout?.seekBar?.progress = 1
                    mLiveSessionViewModel.setVolume(1.0)
                } else {
                    mLiveSessionViewModel.setVolume(value.toDouble())
                }

                (mLiveSessionViewModel.getAudioTrack() as? HMSRemoteAudioTrack)
                    ?.setVolume(mLiveSessionViewModel.getVolume())

                updateSeekPosition(mLiveSessionViewModel.getVolume().toInt())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun formatStatus(
        isMicOn: Boolean?,
        forStudent: Boolean
    ): String {
        var statusMsg = ""
        // Only an explicit false builds a message. Null or true returns an empty string. The
        // tutor's mic state picks the video-only text or the mic-and-video text.
        if (isMicOn != null && !isMicOn) {
            statusMsg = when (forStudent) {
                true -> {
                    if (mLiveSessionViewModel.getTutorMediaStatus().mic) getString(R.string.you_has_turned_off_their_video) else getString(R.string.you_have_turned_off_their_mic_and_video)
                }

                false -> {
                    if (mLiveSessionViewModel.getTutorMediaStatus().mic) getString(R.string.tutor_has_turned_off_their_video) else getString(
                        R.string.tutor_have_turned_off_their_mic_and_video
                    )
                }
            }

        }
        return statusMsg
    }

    private fun observeInternetFlowNotWorkingDialog() {
        AppLogger.d(TAG, "observeInternetFlowNotWorkingDialog: ")
        // The dialog is created once and reused on later calls. The observer shows it only on
        // true.
        if (internetDialog == null) {
            internetDialog = this@LiveSessionActivity.createInternetDialog()
        }

        mLiveSessionViewModel.getInternetFlowNotWorking().observe(this@LiveSessionActivity) {
            if (it != null) {
                if (it) {
                    getInternetFlowDialog()
                        ?.apply {
                            show()
                        }
                }
            }
        }
    }

    fun setTutorMicEnabled(isMicOn: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            TutorMicUpdateTask(this@LiveSessionActivity, isMicOn).run()
        }
    }

    private fun observeLiveDataEvents() {
        // These observers are used only without the session manager. The tutor camera state is
        // observed on both paths.
        if (mLiveSessionViewModel.isUsingSessionManager().not()) {
            mLiveSessionViewModel.getShowHandRaiseText().observe(this@LiveSessionActivity) {
                if (isTrue(it) && !getHandRaiseFragment().isVisible) {
                    binding?.tvHandRaiseStatus?.show()
                    hideRemoteTextOverlay()
                } else {
                    binding?.tvHandRaiseStatus?.hide()
                    setRemoteTextVisible(true)
                }
            }

            mLiveSessionViewModel.getActivityHandRaiseClicked().observe(this@LiveSessionActivity) {
                AppLogger.d(TAG, "observeLiveDataEvents: isActivityHandRaiseClicked: $it")
                onActivityHandRaiseClicked(it)
            }

            mLiveSessionViewModel.getMetaDataValues().observe(this@LiveSessionActivity) {
                // Metadata is applied and saved only while connected, but always passed to
                // updateMetaData.
                if (isInternetConnected()) {
                    applyMetaData(it)
                    mLiveSessionViewModel.saveMetaData(it)
                }
                mLiveSessionViewModel.updateMetaData(it)
            }
            mLiveSessionViewModel.getRoomMetaDataValues()
                .observe(this@LiveSessionActivity) { applyMetaData(it) }
        }

        mLiveSessionViewModel.getTutorCameraState().observe(this@LiveSessionActivity) {
            AppLogger.d(TAG, "observeLiveDataEvents: ")
            setTutorCameraState(it)
        }

    }




    private fun setTutorVideo(isVideoOn: Boolean) {
        // Only a tutor with video control enabled can switch the camera. The session manager or
        // view model handles it depending on the path in use.
        if (isTutor) {
            if (mLiveSessionViewModel.isVideoControlEnabled()) {
                AppLogger.d(TAG, "setTutorVideo onClick: VIDEO STATUS $isVideoOn")
                if (mLiveSessionViewModel.isUsingSessionManager()) {
                    SessionManager.getInstance().setCameraEnabled(isVideoOn)
                } else {
                    mLiveSessionViewModel.setVideoEnabled(isVideoOn)
                }
            }
        }
    }




    fun onSessionTimerUpdate(timerCount: Long) {
        // Checks run in this order, so a tick that matches two thresholds takes only the first
        // branch. With expectedDuration 3600 the alert appears at tick 3595, and only while tab
        // index 1 is selected.
        if (timerCount == expectedDuration - 5) {
            if (currentTabIndex != 1) {
                binding?.layoutControls?.tvClassEndAlert?.visibility = View.GONE
            }else {
                binding?.layoutControls?.tvClassEndAlert?.visibility = View.VISIBLE
            }

        }else if (timerCount == 300L) {
            binding?.layoutControls?.tvClassEndAlert?.visibility = View.GONE
            showRemoteError(getString(R.string.live_class_end), 5000, TimerEventType.SESSION_TIMER_UPDATE.ordinal)
        } else if (timerCount == 295L) {
            if (currentTabIndex != 1) {
                binding?.layoutControls?.tvClassEndAlert?.visibility = View.GONE
            }else {
                binding?.layoutControls?.tvClassEndAlert?.visibility = View.VISIBLE
            }
        } else if (timerCount == 0L) {
            binding?.layoutControls?.tvClassEndAlert?.visibility = View.GONE
            mLiveSessionViewModel.setSessionEnded(true)
            try {
                if (isResumePending) {
                    val restartIntent = Intent(this@LiveSessionActivity, LiveSessionActivity::class.java)
                    // REORDER_TO_FRONT brings the running instance forward rather than stacking a
                    // new one, so the time-exceeded dialog is shown on a visible screen.
                    restartIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    startActivity(restartIntent)
                }
                showTimeExceedDialog()
                // The dialog stays up for 6000 ms before the session is marked ended and torn
                // down.
                runDelayed({
                    setLiveEnded(true)
                    onRemoteSessionEnded()
                }, 6000)

            }catch (e: Exception) {
                FileUtils.logException(e)
            }
        }
    }


    fun getPollsApi(): PollsApi {
        return pollResultsLazy
    }

    private fun updateStudentRaiseHandStatus(json: String) {
        AppLogger.d(TAG, "updateStudentRaiseHandStatus: ")
        try {
            val data = Gson().fromJson(json, HMSMetaData::class.java).isHandraiseEnable()

            // Values other than these two leave hand-raise state unchanged. Enabling resets the
            // state to HR_NONE.
            if (data == "HANDRAISE_DISABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(false)
                launchSessionTask(getString(R.string.tutor_has_disabled_handraise), R.drawable.ic_new_hand_raise_message)
                handleHandRaiseUi()
            } else if (data == "HANDRAISE_ENABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(true)
                mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
            }
        } catch (e: Exception) {
            AppLogger.d(TAG, "updateStudentRaiseHandStatus: ERROR: " + e.message)
        }
    }



    companion object {
        const val TAG: String = "LiveSessionActivity"
    }
}
