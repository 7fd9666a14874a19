package co.valmera.app.ui.antmedia.ui.session.activities

import analytics.HmsErrorEvent
import android.media.MediaPlayer
import android.view.View
import androidx.lifecycle.lifecycleScope
import chat.ChatFragment.ChatCountCallback
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.gson.GsonBuilder
import handraise.HandRaiseState
import hms.HmsSdkHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.SessionEventListener
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sessionstore.HMSKeyChangeListener
import logging.AppLogger
import session.SessionManager
import utils.StringUtils
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), SessionEventListener,
    HMSUpdateListener, View.OnClickListener,
    HMSKeyChangeListener, ChatCountCallback {

    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var isTutor = false
    var isBroadcasting = false
    var isHandRaiseVisible: Boolean = false
    var lastErrorMessage: String = ""
    var snackbar: Snackbar? = null

    /**
     * Dispatches peer events from the HMS SDK. Every branch depends on isTutor, so the same event
     * can lead to different actions for the tutor and for students.
     */
    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {
        when (type) {
            HMSPeerUpdate.PEER_JOINED -> {
                // Peers without a customer user id are ignored completely, so session details are
                // not refreshed for them either.
                if (!StringUtils.isNotNullOrEmpty(peer.customerUserID)) {
                    return
                }
                // 1 for any peer other than the tutor or the beam, 0 otherwise
                val userTypeEvent = if (peer.hmsRole.name != "tutor" && peer.hmsRole.name != "beam") 1 else 0

                fetchSessionDetails()
                // For a student, a joining tutor or beam peer triggers a resync on the main
                // thread.
                if( userTypeEvent == 0 && !isTutor) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        tutorJoinedSync()
                    }
                }

                // && binds tighter than ||, so a tutor reports only student peers here, while a
                // student reports every peer, including the tutor and the beam.
                if (isTutor && userTypeEvent == 1 || !isTutor) {
                    onPeerJoined(userTypeEvent,peer)
                }
                // The tutor's metadata is applied only when it is valid and the view model does
                // not ask for a separate tutor hand-raise check.
                if (userTypeEvent == 0 && !isTutor && StringUtils.isHmsMetaDataValid(peer.metadata)) {
                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_JOINED: tutor; meta: ${peer.metadata}")
                    if(mLiveSessionViewModel.shouldCheckForTutorHandraise().not()) {
                        checkTutorMetaData(peer.metadata)
                        updateStudentRaiseHandStatus(peer.metadata)
                    }
                }
            }

            HMSPeerUpdate.PEER_LEFT -> {
                AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; name: ${peer.name}; cid: ${peer.customerUserID}; pid: ${peer.peerID}")
                if (!StringUtils.isNotNullOrEmpty(peer.customerUserID)) {
                    return
                }
                // Uses the same rule as on join: 1 for any peer other than the tutor or the beam,
                // 0 otherwise.
                val userTypeEvent = if (peer.hmsRole.name != "tutor" && peer.hmsRole.name != "beam") 1 else 0
                AppLogger.d("LiveSessionActivity", "onPeerUpdate: : PEER_LEFT: userTypeEvent: $userTypeEvent")
                if( isTutor && userTypeEvent == 1 || !isTutor ) {
                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; calling leftSession; 2")
                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; ${peer.customerUserID}; ${peer.peerID};")
                    // Takes the first participant with the same peer id. Entries with no hmsPeer
                    // never match.
                    val participants = SessionManager.getInstance().getParticipants().filter {
                        it.hmsPeer?.peerID == peer.peerID
                    }.firstOrNull()
                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT: peerToBeRemoved: ${participants?.name}")
                    // A tutor reports a departure only for a peer already in the participant list.
                    // A student always reports it, even when no match was found.
                    if(isTutor && participants != null || !isTutor){
                        // Reset an accepted hand raise before reporting the peer as left
                        if(participants?.studentMetaData?.handraiseStatus == "HR_ACC") {
                            getPollsApi().setHandRaiseAccepted(false)
                        }
                        SessionManager.getInstance().leftSession(
                            Events(peer.customerUserID.toString(),
                                peer.peerID, "", 0,
                                false, userTypeEvent, peer.name, "",
                            )
                        )
                    }
                }
                // Runs for a tutor or beam departure, whether or not leftSession was called above.
                if( userTypeEvent == 0 && !isTutor ) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        tutorLeftSync()
                    }
                }
                AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; checking tutor disconnection case")
                // For tutor disconnection cases
                if(!isTutor){
                    // current is student
                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; current is student; peer role: ${peer.hmsRole.name}")
                    // Only the exact "tutor" role counts here, so a departing beam peer does not
                    // reset the hand raise.
                    if (peer.hmsRole.name == "tutor") {
                        AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is tutor; ${peer.name}")
                        //Get a local Instance of the sdk
                        val hmsSdkInstance = HmsSdkHolder.getSdk()

                        //Check the role of the current student
                        val hmsRole = hmsSdkInstance?.localPeer?.hmsRole?.name
                        // A student on stage through a hand raise loses it when the tutor drops
                        // out. The status is sent as withdrawn first, then the local flags return
                        // to none.
                        if(hmsRole == "studenthandraise"){
                            AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; handraise session & tutor disconnection")
                            mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_REQ_ACC_WITHDRAW)
                            mLiveSessionViewModel.setHandRaised(false)
                            mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                        }
                    }
                } else {
                    // current is tutor
                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; isTutor")
                    if (peer.hmsRole.name == "studenthandraise"){
                        AppLogger.d("LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is student; ${peer.name}")

                    }
                }
            }

            HMSPeerUpdate.METADATA_CHANGED -> {

                val metaData = peer.metadata
                AppLogger.d("LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED; metaData: $metaData")

                if (isTutor) {
                    // Gson yields null for null or empty metadata, and data?.let then skips all
                    // participant updates.
                    val data = GsonBuilder().create().fromJson(
                        metaData,
                        HmsStudentMetaData::class.java
                    )
                    data?.let {
                        val participants = SessionManager.getInstance().getParticipants()
                        AppLogger.d("LiveSessionActivity", "onPeerUpdate: HMSPeerUpdate.METADATA_CHANGED: participantsSize: ${participants.size}")

                        if (participants.size > 0) {
                            for(participant in participants) {
                                AppLogger.d("LiveSessionActivity", "onPeerUpdate: metaDataChanged  participant: ${participant.name}")
                                // Peers are matched by customer user id against hmsUniqueID, and
                                // every matching participant gets the new metadata.
                                if (peer.customerUserID == participant.hmsUniqueID)  {
                                    AppLogger.d("LiveSessionActivity", "onPeerUpdate: metaDataChanged: assigning meta to participant: ${participant.name}; ${data.handraiseStatus}")

                                    participant.studentMetaData = data
                                    if(data.handraiseStatus == "HR_REQ_ACC_WITHDRAW") {
                                        val newRoleOfPeer = mLiveSessionViewModel.getStudentRole()
                                        // Accepting a withdrawal sends the peer back to the
                                        // student role with force set to true. getStudentRole()
                                        // must not return null here, because of the !!.
                                        HmsSdkHolder.getSdk()?.changeRoleOfPeer(
                                            peer,
                                            newRoleOfPeer!!,
                                            true,
                                            roleChangeListener(participant, this)
                                        )
                                    } else if(data.handraiseStatus == "HR_REQ") {
                                        if (isTutor) {
                                            val sendHandRaiseMsg = String.format(getString(R.string.has_sent_hand_raise),peer.name)
                                            launchSessionTask(sendHandRaiseMsg,R.drawable.ic_new_hand_raise_message)
                                            // The hand-raise icon is shown only while the polls
                                            // panel is not attached.
                                            if(!getPollsApi().isAdded){
                                                runDelayed({
                                                    binding?.ivHandRaise?.let {
                                                        Glide.with(this).load(R.drawable.ic_new_hand_raise_yellow).into(it)
                                                    }
                                                    binding?.ivHandRaise?.let { StringUtils.makeVisible(it) }
                                                },0L)
                                            }
                                            // The sound plays only when it is enabled and the
                                            // session is active.
                                            if (mLiveSessionViewModel.isHandRaiseSoundEnabled()) {
                                                if(mLiveSessionViewModel.isSessionActive()) {
                                                    val mediaPlayer = MediaPlayer.create(this, R.raw.hand_raise_notication_sound)
                                                    mediaPlayer.start()
                                                }
                                            }
                                        }
                                    } else if(data.handraiseStatus == "HR_REQ_WITHDRAW") {
                                        runDelayed({
                                            binding?.ivHandRaise?.let { StringUtils.makeGone(it) }
                                        },0L)
                                    }
                                    // The participant is pushed to the view model for every
                                    // status, not only the ones handled above.
                                    mLiveSessionViewModel.updateParticipant(participant)
                                }
                            }
                        }
                    }
                } else {
                    //STUDENT METADATA SHOULD CHANGE ONLY WHEN; THIS PEER IS TUTOR
                    if (peer.hmsRole.name == "tutor") {
                        val metaDataTutor = GsonBuilder().create().fromJson(
                            metaData,
                            HMSMetaData::class.java
                        )
                        // A toast appears only on the switch from enabled to disabled, so repeated
                        // metadata updates with the same flag do not show it again.
                        if ((metaDataTutor.isHandraiseEnable() == "HANDRAISE_DISABLED")) {
                            /**IF hand raise was already enabled AND tutor disables handraise then we have to show toast to student**/
                            if(mLiveSessionViewModel.isHandRaiseEnabled()) {
                                mLiveSessionViewModel.setHandRaiseEnabled(false)
                                mLiveSessionViewModel.setHandRaiseButtonEnabled(false)
                                val tutorDisabledHandraiseMsg = getString(R.string.tutor_has_disabled_handraise)
                                launchSessionTask(tutorDisabledHandraiseMsg,R.drawable.ic_new_hand_raise_message)
                            }
                        } else {
                            // Enabling updates the flags without a toast.
                            if ((metaDataTutor.isHandraiseEnable() == "HANDRAISE_ENABLED")) {
                                /**IF hand raise was already disabled AND tutor enables handraise then we have to show toast to student**/
                                if(mLiveSessionViewModel.isHandRaiseEnabled().not()) {
                                    mLiveSessionViewModel.setHandRaiseEnabled(true)
                                    mLiveSessionViewModel.setHandRaiseButtonEnabled(true)
                                    if(!mLiveSessionViewModel.isCurrentUser(dataManager.getUserId().toString())) {
                                        if(mLiveSessionViewModel.isSessionActive()) {
                                            mLiveSessionViewModel.isHandRaiseEnabled()
                                        }
                                    }
                                }
                            }
                        }

                        // Poll results from the tutor's metadata are applied whatever the
                        // hand-raise flag says.
                        metaDataTutor.pollResults?.let {
                            updatePollResults(it)
                       }
                    }
                }
            }

            HMSPeerUpdate.ROLE_CHANGED -> {
                AppLogger.d("LiveSessionActivity", "onPeerUpdate: role changed to : ${peer.hmsRole.name}; pid: ${peer.peerID}")

                val meta = peer.metadata

                val metaData = GsonBuilder().create().fromJson(
                    meta,
                    HmsStudentMetaData::class.java
                )

                if (isTutor.not()) {
                    // The local student was moved back to a plain viewer role. Only a rejection
                    // shows a toast. Other known statuses reset silently. A null or unknown status
                    // skips the status update, but the local hand-raise state below is still
                    // cleared.
                    if ((peer.hmsRole.name == "student" || peer.hmsRole.name == "studentwebrtc") && peer.isLocal) {

                        when(metaData?.handraiseStatus) {
                            "HR_REQ_REJ" -> {
                                val tutorRejectHandRaise = getString(R.string.tutor_reject_your_handraise)
                                launchSessionTask(tutorRejectHandRaise,R.drawable.ic_new_hand_raise_message)
                                mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_NONE)
                            }

                            "HR_REQ_WITHDRAW",
                            "HR_REQ",
                            "HR_REQ_ACC_WITHDRAW",
                            "HR_ACC"-> {
                                mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_NONE)
                            }
                        }
                        mLiveSessionViewModel.setHandRaiseState(HandRaiseState.HR_NONE)
                        mLiveSessionViewModel.setHandRaised(false)
                        // The hand-raise session is cleared only on the HLS path. The zero-lag
                        // view keeps it.
                        if(mLiveSessionViewModel.isZeroLagLive()) {
                            switchStudentViewToZeroLagLive()
                        } else {
                            mLiveSessionViewModel.setHandRaiseSession(null)
                            switchStudentToHls()
                        }
                        mLiveSessionViewModel.setInHandRaise(false)
                        mLiveSessionViewModel.getHandRaiseModeLiveData().postValue(false)
                    } else {
                        // Being moved into the studenthandraise role is how the local student
                        // learns the tutor accepted the request.
                        if (peer.isLocal && peer.hmsRole.name == "studenthandraise") {
                            mLiveSessionViewModel.updateHandRaiseStatus(HandRaiseState.HR_ACC)
                            val tutorAcceptHandRaise = getString(R.string.tutor_accepted_your_handraise)
                            launchSessionTask(tutorAcceptHandRaise,R.drawable.ic_new_hand_raise_message)
                            mLiveSessionViewModel.setInHandRaise(true)
                            mLiveSessionViewModel.getHandRaiseModeLiveData().postValue(true)
                            switchToHandRaiseView()
                        } else {
                            AppLogger.d("LiveSessionActivity", "onPeerUpdate: ROLE_CHANGED: peer isn't local; pid: ${peer.peerID}")
                        }
                    }
                }
            }

            else -> {}
        }
    }

    override fun onPermissionsRequested(permissions: List<String>) {
        super.onPermissionsRequested(permissions)
    }

    override fun onReconnected() {
        super.onReconnected()
        AppLogger.d("LiveSessionActivity", "onReconnected: ")
        openChatPanel()
        fetchSessionDetails()
        // Only the no-internet snackbar is dismissed on reconnect. Snackbars for other errors stay
        // visible.
        if (snackbar != null) {
            if (snackbar?.isShown == true && (lastErrorMessage == getString(
                    R.string.no_internet_error
                ))
            ) {
                snackbar?.dismiss()
            }
        }
        // After a reconnect the tutor re-sends the stored camera and mic state.
        if (isTutor) {
            mLiveSessionViewModel.updateCamState(mLiveSessionViewModel.getMediaState().cam)
            mLiveSessionViewModel.updateMicState(mLiveSessionViewModel.getMediaState().mic)
        }
    }

    override fun onReconnecting(error: HMSException) {
        AppLogger.d("LiveSessionActivity", "onReconnecting: ")
        super.onReconnecting(error)
        AppLogger.e("LiveSessionActivity", "onReconnecting: error: ${error.description}")
        // Each reconnect attempt is reported with its error.
        reportHmsError(error, HmsErrorEvent.HMS_ERR_EVENT_RECONN)
    }

    override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {
        super.onRemovedFromRoom(notification)
        val reason = notification.reason
        val peerWhoRemoved = notification.peerWhoRemoved
        val roomWasEnded = notification.roomWasEnded
        AppLogger.d("onRemovedFromRoom","$reason $peerWhoRemoved $roomWasEnded")
        // The coroutine is tied to the activity's lifecycleScope, so the sync is cancelled if the
        // activity is destroyed first.
        lifecycleScope.launch(Dispatchers.Main) {
            removedFromRoomSync()
        }
    }

}
