package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.v3.JoinHmsSessionResponseV3
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import databinding.ActivityLiveSessionBinding
import dialogs.LiveSessionDialog.ChatCountCallback
import dialogs.PollFragment
import extensions.hide
import extensions.show
import handraise.HandRaiseState
import listeners.SessionEventListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sessionstore.HMSKeyChangeListener
import logging.AppLogger
import session.SessionManager
import viewmodel.LiveSessionViewModel

/**
 * Screen for a live session: joins the HMS room from the join response, tracks participants, and
 * shows status, polls, promos and the end screen.
 */
class LiveSessionActivity : BaseActivity(), SessionEventListener,
    HMSUpdateListener, View.OnClickListener, HMSKeyChangeListener, ChatCountCallback {

    private var createdPollData: CreatedPollData? = null

    private var binding: ActivityLiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var hlsUrl: String? = null
    private var paramListExtra: String? = null
    private var sessionToken: String? = null
    private var sessionId: Int = -1
    private var pendingMessage: String = ""
    private var agoraType: Int? = -1
    private var entityType: String? = null
    private var paramList = ParamList()
    var isTutor = false
    private var isBroadcasting = false
    lateinit var whoCalledMe: String
    private var canFinishOnBack = false

    fun handleJoinHmsResponse(response: JoinHmsSessionResponseV3) {
        hlsUrl = response.data.hms.hlsUrl
        AppLogger.d("LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")

        runDelayed({
            if (isTutor) {
                showLoaderMessage(getString(R.string.joining_the_live_session))
                hideLoader()
            }
            binding?.liveSessionControls?.titleText?.text = response.data.title
        }, 0)

        AppLogger.d("LiveSessionActivity", "joinHMSSession: response received: url: $hlsUrl")
        AppLogger.d("LiveSessionActivity", "joinHMSSession: token received")
        mLiveSessionViewModel.setStreamKey(response.data.hms.streamKey)
        mLiveSessionViewModel.setSeekbar(response.data.hms.seekbar)
        mLiveSessionViewModel.setHmsToken(response.data.hms.token)
        // A missing meeting URL is stored as an empty string, never null.
        mLiveSessionViewModel.setMeetingUrl(response.data.hms.meetingUrl ?: "")
        mLiveSessionViewModel.setRejoinDelay(response.data.hms.rejoinDelay)
        mLiveSessionViewModel.setSessionTitle(response.data.title)
        // Screen mirroring is only switched on here; a false flag leaves whatever value the view
        // model already holds.
        if (response.data.hms.screenMirroring)
            mLiveSessionViewModel.setScreenMirroring(1)
        mLiveSessionViewModel.setEchoCancellation(response.data.hms.echoCancellation)
        
        mLiveSessionViewModel.setDoubleStudentCount(response.data.hms.doubleStudentCount)

        entityType = response.data.entityType
        setDefaultParticipantCountForTutor()

        mLiveSessionViewModel.setHideStudentCount(response.data.hms.hideStudentCount)
        setSecondaryTextVisibility(response.data.hms.hideStudentCount)

        val hybridSession = response.data.hms.hybridSession
        mLiveSessionViewModel.setHybridSession(hybridSession)
        // A hybrid session forces zero lag and hand raise off, whatever the server sent for those
        // flags.
        if (hybridSession) {
            mLiveSessionViewModel.setZeroLag(false)
            mLiveSessionViewModel.setAllowHandraise(false)
        } else {
            mLiveSessionViewModel.setZeroLag(response.data.hms.zeroLag)
            val allowHandraise = response.data.hms.allowHandraise
            mLiveSessionViewModel.setAllowHandraise(allowHandraise)

            // The hand raise button is shown and enabled only when sessionToken is exactly "0";
            // other tokens keep the allowHandraise setting without the button.
            if (sessionToken == "0") {
                mLiveSessionViewModel.setHandraiseButtonVisible(allowHandraise)
                mLiveSessionViewModel.setHandraiseEnabled(allowHandraise)
            }
        }

        // With join restricted, only the tutor joins the HMS room and others stop after the
        // settings above; without the restriction everyone joins.
        if (mLiveSessionViewModel.isJoinRestricted()) {
            if (isTutor)
                joinHmsSession(response.data.hms.token)
        } else
            joinHmsSession(response.data.hms.token)
        // Reconnecting is cleared only after the join call is issued, then the end button and
        // raised hand are reset for the new connection.
        mLiveSessionViewModel.setReconnecting(false)
        updateEndButtonLabel()
        resetRaisedHand()
        mLiveSessionViewModel.setDualVideos(response.data.dualVideos)
        // Metadata is applied 2000 ms later, after the join call above has been made.
        runDelayed({ setMetaData(response.data.metadata) }, 2000)
    }

    fun showHmsStatus(message: String) {
        AppLogger.d("LiveSessionActivity", "showHmsStatus: $message")
        runDelayed({
            // A status message is shown only while no stream is active; once the stream is live,
            // late messages are dropped.
            if (!mLiveSessionViewModel.isStreamActive()){
                binding?.statusText?.text = message
                binding?.statusText?.hide()
                binding?.statusContainer?.hide()
                var title = ""
                if (isTutor) {
                    title = getString(R.string.interact_with_your_students_live_in_the_chat)
                }
                if (isTutor) {
                    try {
                        // Tutors get one poll dialog that is reused: the first message creates and
                        // shows it, later ones only update its text.
                        if (pollDialog == null) {
                            pollDialog = PollFragment.newInstance(message, title)
                            pollDialog?.show(supportFragmentManager, "LiveSessionActivity")
                        } else {
                            pollDialog?.updateStatus(message, title)
                        }
                    } catch (e: Exception) {
                    }
                } else
                {
                    // Students see the message on the placeholder with the org logo instead of a
                    // dialog.
                    binding?.placeholderLayout?.root?.show()
                    binding?. placeholderLayout?.placeholderText?.text = message
                    binding?.placeholderLayout?.placeholderImage?.let {
                        Glide.with(this)
                            .load(getDataManager().getOrgLogo())
                            .into(it)
                    }
                }
            }

        }, 0)
    }

    override fun finishLiveSessionFromBuyPopup() {
        println("finishLiveSessionFromBuyPopup")
        performCleanUp2(0, true)
    }

    /**
     * Any listed participant with the same customerUserID as the joining peer is removed before
     * the peer is added, so a user who rejoins appears once, under the new peer.
     */
    fun onPeerJoined(eventCode: Int, peer: HMSPeer) {
        SessionManager.getInstance().getParticipantsList().forEach {
            AppLogger.d(
                "LiveSessionActivity",
                "onPeerUpdate: PEER_JOINED: connid: " + it.connectionID + "; cid: " + peer.customerUserID + "; pid: " + peer.peerID
            )
            if (it.hmsUniqueID == peer.customerUserID) {
                AppLogger.d(
                    "LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: removing duplicate student: peer: " + it.name + "; pid: " + it.hmsPeer?.peerID
                )
                AppLogger.d(
                    "LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: connID: ${it.connectionID}; huid: ${it.hmsUniqueID}; uid: ${it.uniqueID}"
                )
                SessionManager.getInstance().removeParticipant(
                    Events(
                        it.connectionID.toString(),
                        it.uniqueID.toString(),
                        "",
                        0,
                        false,
                        eventCode,
                        it.name.toString(),
                        ""
                    )
                )
                AppLogger.d(
                    "LiveSessionActivity",
                    "participantJoinedSession: metaData: ${peer.metadata}: previous meta:${it.studentMetaData}"
                )
                // If the replaced entry had an accepted hand raise, the accepted state is cleared,
                // because the new peer starts without one.
                it.studentMetaData?.let { studentMetaData ->
                    if (studentMetaData.handraiseStatus == "HR_ACC")
                        mLiveSessionViewModel.setHandraiseAccepted(false)
                }
            }
        }
        // The tutor flag comes only from the HMS role name matching "tutor" exactly; any other
        // role joins as a non-tutor.
        SessionManager.getInstance().addParticipant(
            JoinSession(
                peer.peerID,
                peer.hmsRole.name == "tutor",
                peer.customerUserID.toString(),
                peer.name,
                "",
                "",
                "",
                peer.customerUserID.toString()
            ), peer
        )
    }

    /**
     * The flag controls only the mute icon and raise hand label; the bottom icon and label are
     * always hidden.
     */
    fun hideTutorControls(hideMuteIcons : Boolean) {
        if (hideMuteIcons) {
            binding?.liveSessionControls?.muteIcon?.hide()
            binding?.liveSessionControls?.raiseHandLabel?.hide()
        }
        binding?.bottomIcon?.hide()
        binding?.bottomLabel?.hide()
    }

    /**
     * An answer is sent only before the poll time is over and only when poll data exists; with
     * none, the tap does nothing.
     */
    fun onPollOptionSelected(option: OptionData) {
        if (!mLiveSessionViewModel.isPollTimeOver()) {
            createdPollData?.let { submitPollAnswer(it, option) }
        } else showToast(R.string.time_over_poll)
    }

    fun setupPromoBanner(bannerId: Int, bannerTitle: String) {
        binding?.promoLayout?.root?.show()
        binding?.promoLayout?.promoTitle?.text = bannerTitle
        binding?.promoLayout?.promoImage?.let {
            Glide.with(this)
                .load(getDataManager().getOrgLogo())
                .into(it)
        }
        binding?.promoLayout?.promoPrimaryButton?.setOnClickListener {
            onPromoPrimaryClick(it)
        }
        binding?.promoLayout?.promoSecondaryButton?.setOnClickListener {
            onPromoSecondaryClick(bannerId, it)
        }
    }

    fun openEndSessionScreen() {
        val titleText = binding?.liveSessionControls?.sessionTitleText?.text.toString()
        // Missing course details become empty strings so the end screen always gets non-null
        // course fields.
        val courseName = mLiveSessionViewModel.getLiveCourseDetails()?.details?.name ?: ""
        val courseDescription = mLiveSessionViewModel.getLiveCourseDetails()?.details?.description ?: ""
        val courseImage = mLiveSessionViewModel.getLiveCourseDetails()?.details?.imageUrl ?: ""
        startActivity(
            EndSessionActivity.createIntent(
                    this@LiveSessionActivity,
                    mLiveSessionViewModel.getLiveSessionId(),
                    isTutor,
                    mLiveSessionViewModel.isSessionEnded(),
                    canFinishOnBack,
                    titleText,
                    sessionId,
                    whoCalledMe,
                    agoraType,
                    intent.getStringExtra("PARAM_LIST").toString(),
                    paramListExtra,
                    entityType,
                    getDataManager().getOrgLogo(),
                    mLiveSessionViewModel.isFeedbackEnabled(),
                    courseName,
                    courseDescription,
                    courseImage,
                    mLiveSessionViewModel.isCourseLinked(),
                    mLiveSessionViewModel.getCourseId()
            )
        )
    }

    fun setChatEnabled(enableChat: Boolean) {
        if (enableChat) binding?.chatIcon?.hide()
        else if (mLiveSessionViewModel.getHandraiseState().value == HandRaiseState.HR_REQ || mLiveSessionViewModel.getHandraiseState().value == HandRaiseState.HR_ACC) {
            if (binding?.handRaiseContainer?.visibility == View.GONE)
                binding?.chatIcon?.hide()
        } else binding?.chatIcon?.hide()
    }
}
