package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.Analytics
import android.util.Log
import android.view.View
import androidx.core.content.res.ResourcesCompat
import callbacks.SessionEventListener
import chat.ChatAdapter
import co.valmera.app.R
import co.valmera.app.data.model.hms.MetaDataStateFromDB
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import databinding.ActivityLiveSessionBinding
import dialogs.ConfirmationDialog
import extensions.hide
import extensions.invisible
import extensions.show
import listeners.ConfirmationDialogListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import logging.AppLogger
import requests.EndSessionRequest
import session.SessionManager
import viewmodel.LiveSessionViewModel
import java.util.HashMap

class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener,
    View.OnClickListener, HMSKeyChangeListener, ChatAdapter.ChatCountCallback {

    var sessionToken: String? = null
    var entityType: String? = null
    @JvmField
    var isTutor: Boolean = false
    var menuState = 1
    var binding: ActivityLiveSessionBinding? = null
    lateinit var liveSessionViewModel: LiveSessionViewModel
    var hlsUrl: String? = null

    var batchCode: String = ""

    fun showEndSessionDialog2() {
        // Logged each time the dialog opens, before the user confirms or cancels.
        sendAnalyticsEvent("batch_live_class_end_click", "", batchCode)
        var confirmationDialog: ConfirmationDialog = ConfirmationDialog.newInstance(
            getString(R.string.no_cancel),
            getString(R.string.yes_quite),
            getString(R.string.are_you_sure_you_want_to_quit),
            if (isTutor) getString(R.string.student_will_not_be_able_to_join_again) else ""
        )

        confirmationDialog.setListener(object : ConfirmationDialogListener {
            override fun onConfirm() {
                showProgress()
                // The observer is attached before the end request is sent, so even a quick result
                // closes the dialog and finishes the screen; it is bound to this activity's
                // lifecycle.
                liveSessionViewModel.getEndSessionResult().observe(this@LiveSessionActivity) {
                    confirmationDialog.dismiss()
                    finish()
                }

                // Entity sessions end with the entity name and session id; others end by id
                // together with the current session state.
                if (liveSessionViewModel.isEntitySession()) {
                    val sessionId = getSessionId()
                    val entityName = getParamList().entityName
                    val request = EndSessionRequest(entityName, sessionId)
                    liveSessionViewModel.endEntitySession(request)
                } else {
                    liveSessionViewModel.endSession(getSessionId(), null, getSessionState())
                }
                // The dialog closes at once, but the screen finishes only when the end result
                // arrives.
                confirmationDialog.dismiss()
            }

            override fun onCancel() {
                // Clears the exit flag so the dialog can be opened again.
                setExitDialogShowing(false)
                confirmationDialog.dismiss()
            }
        })
        confirmationDialog.show(supportFragmentManager, getString(R.string.exit))
    }

    fun handleJoinSessionMetaData(data: MetaDataStateFromDB?) {
        Log.i("LiveSessionActivity", "handleSessionMetaDataFromJoinApi invoked with metadata: $data")
        // While rejoining, stored metadata is ignored so it cannot overwrite the state of the
        // ongoing session.
        if (liveSessionViewModel.isRejoining()) {
            return
        }
        // A null result or a null session both mark the metadata as missing, and any peer data is
        // skipped too.
        if (data?.session == null) {
            liveSessionViewModel.setHasSessionMetaData(false)
            return
        }

        liveSessionViewModel.setHasSessionMetaData(true)
        liveSessionViewModel.setSessionMetaData(data.session)
        liveSessionViewModel.setInitialSessionMetaData(data.session)

        // Only the tutor takes cam and mic from stored metadata, and a missing value counts as
        // off.
        if (isTutor) {
            liveSessionViewModel.setCamEnabled(data.session?.cam ?: false)
            liveSessionViewModel.setMicEnabled(data.session?.mic ?: false)
        }

        data.peer?.let {
            val pcSession = it.pcSession
            liveSessionViewModel.setPcSession(pcSession)
            liveSessionViewModel.setPeerPcSession(pcSession)
        }
    }


    fun openLiveChat() {
        val map = HashMap<String, Any>()
        map["status"] = true
        Analytics.logEvent("live_class_chat", map, this)
        showFragment(eventTracker)
        SessionManager.getInstance().onChatOpened()
    }


    fun hideLocalVideoPreview() {
        if (!isTutor) {
            // A student who is off stage while the stage is on, with the preview showing and a
            // hand raised or pending, keeps the hand-raised icon and skips the visible() call.
            if (!liveSessionViewModel.isUserOnStage(dataManager.getUserId().toString()) &&
                liveSessionViewModel.isStageEnabled() &&
                binding?.localVideoContainer?.visibility == View.VISIBLE &&
                (isHandRaised() || liveSessionViewModel.isHandRaisePending())
            ) {
                binding?.ivHandRaised?.show()
                return
            }
            visible()
        } else visible()
    }

    fun updateMicStatus(isMute: Boolean) {
        if (isMute) {
            binding?.sessionControls?.ivMic?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_new_mic_off,
                    theme
                )
            )
            launchSessionTask(
                getString(R.string.mic_disabled),
                R.drawable.ic_new_microphone_toast_off
            )
        } else {
            binding?.sessionControls?.ivMic?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_new_mic,
                    theme
                )
            )
            launchSessionTask(
                getString(R.string.mic_enabled),
                R.drawable.ic_new_microphone_toast_on
            )
        }
    }

    fun onJoinSessionResponse(response: JoinHMSSessionResponseModel) {
        hlsUrl = response.data.hlsUrl
        AppLogger.d("LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")
        if (isTutor)
            runDelayed({
                setSessionMessage(getString(R.string.joining_the_live_session))
                handleAndUpdateParticipantCountView()
            }, 0L)
        AppLogger.d("LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")
        AppLogger.d("LiveSessionActivity", "joinHMSSession: token received")
        liveSessionViewModel.setStreamKey(response.data.streamKey)
        liveSessionViewModel.setToken(response.data.token)
        liveSessionViewModel.setMeetingUrl(response.data.meetingUrl)
        liveSessionViewModel.setRejoinDelay(response.data.rejoinDelay)
        liveSessionViewModel.setSeekbar(response.data.seekbar)
        entityType = response.data.entityType
        if (response.data.screenMirroring) {
            liveSessionViewModel.setScreenMirroring(1)
        }
        liveSessionViewModel.setEchoCancellation(response.data.echoCancellation)
        liveSessionViewModel.setDoubleStudentCount(response.data.doubleStudentCount)
        setDefaultParticipantCountForTutor()
        liveSessionViewModel.setHideStudentCount(response.data.hideStudentCount)
        setSecondaryTextVisibility(response.data.hideStudentCount)
        response.data.metadata?.session?.let {
            liveSessionViewModel.setNoChats(it.noChats)
        }
        val isHybridSession = response.data.hybridSession
        liveSessionViewModel.setHybridSession(isHybridSession)
        // A hybrid session always turns off zero lag and hand raise, whatever the response says.
        if (isHybridSession) {
            liveSessionViewModel.setZeroLag(false)
            liveSessionViewModel.setAllowHandraise(false)
        } else {
            liveSessionViewModel.setZeroLag(response.data.zeroLag)
            val allowHandraise = response.data.allowHandraise
            liveSessionViewModel.setAllowHandraise(allowHandraise)
            // Hand raise is switched on and shown only when the session token is "0"; otherwise
            // only the allow flag is stored.
            if(sessionToken == "0"){
                liveSessionViewModel.setHandraiseEnabled(allowHandraise)
                liveSessionViewModel.setHandraiseVisible(allowHandraise)
            }
        }
        // On rejoin or reconnect only the tutor joins the room again with the new token; a student
        // instead gets the HLS url, if present, and the saved mic and cam state is pushed to
        // SessionManager so both stay as they were.
        if (liveSessionViewModel.isRejoining() || liveSessionViewModel.isReconnecting()) {
            if (isTutor) {
                joinHmsSession(response.data.token)
            } else {
                hlsUrl?.let { showParticipantName(it) }
            }
            SessionManager.getInstance().updateMediaState(
                liveSessionViewModel.getMediaState().mic,
                liveSessionViewModel.getMediaState().cam
            )
        } else {
            joinHmsSession(response.data.token)
        }
        // The joining flag is cleared only after the join or rejoin step above has run.
        liveSessionViewModel.setJoining(false)
        updateEndButtonLabel()
        resetRaisedHand()
        liveSessionViewModel.setDualVideos(response.data.dualVideos)

        // Metadata from the join response is applied 2000 ms later, after the join above has been
        // started.
        runDelayed({
            applySessionMetaData(response.data.metadata)
        }, 2000L)
    }

    fun toggleSessionControls() {
        AppLogger.d("LiveSessionActivity", "showHideSessionControls: ")
        if (binding?.sessionControls?.root?.visibility == View.VISIBLE) {
            binding?.sessionControls?.root?.hide()
            binding?.sessionControls?.tvSessionInfo?.invisible()
            binding?.seekBarLayout?.root?.hide()
        } else {
            binding?.sessionControls?.root?.show()
            binding?.sessionControls?.tvSessionInfo?.show()
            if (binding?.seekBarLayout?.root?.visibility == View.VISIBLE) binding?.seekBarLayout?.root?.show()
        }
    }

    fun updateTutorAudioVideoVisibility(isVisible: Boolean) {
        Log.i("##", "handleTutorAudioVideoStatusVisibility: $isVisible")
        // The status card appears only when asked to show while the tutor's video is off; every
        // other case hides it.
        if (isVisible && !liveSessionViewModel.isTutorVideoOn()) {
            binding?.tutorStatus?.root?.show()
            binding?.tutorStatus?.ivTutorImage?.let {
                Glide.with(this@LiveSessionActivity).load(dataManager.getProfileImageUrl())
                    .into(it)
            }
        } else binding?.tutorStatus?.root?.hide()
    }
}
