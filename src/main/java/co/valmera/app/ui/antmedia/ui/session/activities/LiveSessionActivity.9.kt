package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import android.view.View
import androidx.appcompat.app.b_2
import androidx.core.content.res.ResourcesCompat
import chat.ChatAdapter
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.google.gson.Gson
import databinding.ActivityLiveSessionBinding
import handraise.HandRaiseState
import hms.HmsSdkHolder
import live.hms.stats.PlayerEventsCollector
import live.hms.stats.PlayerStatsListener
import live.hms.stats.model.InitConfig
import live.hms.stats.model.PlayerStatsModel
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import livesession.AlertHelper
import livesession.LiveExoPlayer
import livesession.SessionEventListener
import logging.AppLogger
import utils.isValid
import viewmodel.LiveSessionViewModel

/**
 * Hosts a live session and listens to session events, HMS room updates, clicks, session-store key
 * changes and chat counts in one place.
 */
class LiveSessionActivity() : BaseActivity(), SessionEventListener, HMSUpdateListener,
    View.OnClickListener, HMSKeyChangeListener, ChatAdapter.ChatCountCallback {

    private var dialog: b_2? = null
    private var activeDialog: b_2? = null

    private lateinit var liveSessionViewModel: LiveSessionViewModel
    var sessionToken: String? = null
    private var whoCalledMe: String? = null
    private var entityTitle = ""
    lateinit var liveExoPlayer : LiveExoPlayer

    private lateinit var playerEventsCollector: PlayerEventsCollector

    private var cameraFacing = -1

    private var paramListExtra: String? = null
    private var paramList = ParamList()
    private var sessionId: Int = -1
    private var entityId: Int = -1
    private var agoraType: Int? = -1                //If video type is agora
    private var isTrialClass: Boolean? = false
    private var errorDialog: b_2? = null
    private var pollResults: ArrayList<PollResultData> = arrayListOf()
    private var createdPollData: CreatedPollData? = null
    private var isTutor = false
    private var binding: ActivityLiveSessionBinding? = null

    fun observeErrors() {
        AppLogger.d(TAG, "observeError: ")
        // The dialogs are built before any observer is registered, because each observer only
        // shows a message through `?.let`; a dialog that is still null would drop the message
        // silently.
        activeDialog = createActiveDialog()
        errorDialog = createErrorDialog()
        dialog = createDialog()
        liveSessionViewModel.getConnectionError().observe(this) { message ->
            if (isInternetConnected()) {
                activeDialog?.let {
                    AlertHelper.showMessage(
                        it, if (message != null && message.isNotEmpty())
                            message
                        else
                            getString(R.string.something_went_wrong_try_again)
                    )
                }
            } else showError(
                if (message != null && message.isNotEmpty()) {
                    message
                } else {
                    getString(R.string.something_went_wrong_try_again)
                }
            )
        }
        liveSessionViewModel.getGenericError().observe(this) { message ->
            dialog?.let {
                AlertHelper.showMessage(
                    it, if (message != null && message.isNotEmpty())
                        message
                    else
                        getString(R.string.something_went_wrong_try_again)
                )
            }
        }
        liveSessionViewModel.getErrorResponses().observe(this) { responses ->
            // 0: joining failed, 1: starting failed, 2: ending failed
            when (responses.code) {
                1 -> {
                    if (isInternetConnected()) {
                        activeDialog?.let { ad ->
                            AlertHelper.showMessage(
                                ad,
                                if (responses.message.isValid())
                                    responses.message
                                else
                                    getString(R.string.failed_to_start_the_live_session)
                            )
                        }
                        // When online, the session is left right after the start failure is shown.
                        // The offline branch only shows the error and does not call exitSession
                        // here.
                        exitSession()
                    } else showSessionError(
                        responses.code,
                        if (responses.message.isValid())
                            responses.message
                        else
                            getString(R.string.failed_to_start_the_live_session)
                    )
                }

                2 -> {
                    if (isInternetConnected()) {
                        errorDialog?.let { ed ->
                            AlertHelper.showMessage(
                                ed,
                                if (responses.message.isValid())
                                    responses.message
                                else
                                    getString(R.string.failed_to_end_the_live_session)
                            )
                        }
                        exitSession()
                    } else showSessionError(
                        responses.code,
                        if (responses.message.isValid())
                            responses.message
                        else
                            getString(R.string.failed_to_start_the_live_session)
                    )
                }

                0 -> {
                    // The join failure is flagged before either branch, so it is recorded whether
                    // or not the device is online.
                    setJoinFailed(true)

                    if (isInternetConnected()) {
                        activeDialog?.let { ad ->
                            AlertHelper.showMessage(
                                ad,
                                if (responses.message.isValid())
                                    responses.message
                                else
                                    getString(R.string.failed_to_join_the_live_session)
                            )
                        }
                        exitSession()
                    } else showSessionError(
                        responses.code,
                        if (responses.message.isValid())
                            responses.message
                        else
                            getString(R.string.failed_to_start_the_live_session)
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "LiveSessionActivity"
    }

    /**
     * Replaces the stored results rather than appending to them. A poll with no options passes an
     * empty list, which setPollResult then fills with zero entries.
     */
    fun updatePollResults(it: PollResultDataHMS) {
        if(pollResults.size > 0){
            pollResults.clear()
        }
        for(value in it.options){
            pollResults.add(PollResultData(value.index,value.percent,value.selection))
        }
        setPollResult(pollResults)
    }

    fun updateHandRaiseIcon(handRaiseState: HandRaiseState) {
        when  (handRaiseState) {
            HandRaiseState.HR_REQ -> {
                binding?.ivHandRaise?.let {
                    Glide.with(this)
                        .load(R.drawable.ic_new_hand_raise_student)
                        .into(it)
                }
            }
            HandRaiseState.HR_ACC -> {
                binding?.ivHandRaise?.let {
                    it.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ic_new_hand_raise_cancel,
                            theme
                        )
                    )
                }
            }
            else -> {
                // For any state other than a request or an acceptance, the local raised flag is
                // reset and the view refreshed only when the metadata "hr" value is off. The icon
                // is reset in every case.
                if(!liveSessionViewModel.getMetaDataValues().hr) {
                    liveSessionViewModel.setHandRaised(false)
                    updateHandRaiseView()
                }
                binding?.ivHandRaise?.let {
                    it.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ic_new_hand_raise,
                            theme
                        )
                    )
                }
            }
        }
    }

    // Tutors get audio with optional hardware echo cancelling and video; others get audio only
    fun buildTrackSettings(): HMSTrackSettings {
        return if(isTutor) {
            HMSTrackSettings.Builder()
                .audio(HMSAudioTrackSettings.Builder().setUseHardwareAcousticEchoCanceler(isTutor && liveSessionViewModel.isEchoCancellationEnabled()).build())
                .video(HMSVideoTrackSettings.Builder().disableAutoResize(true).build())
                .build()
        } else {
            // Non-tutors get audio settings only, with hardware echo cancelling always off.
            HMSTrackSettings.Builder()
                .audio(HMSAudioTrackSettings.Builder().setUseHardwareAcousticEchoCanceler(false).build())
                .build()
        }
    }

    fun registerKeyChangeListener() {
        // Nothing is registered when the session store is disabled or getSessionStore returns
        // null. Only the keys listed below reach this listener, so a new metadata key must be
        // added to the list.
        if (!liveSessionViewModel.isSessionStoreDisabled()) {
            liveSessionViewModel.getSessionStore()?.addKeyChangeListener(
                arrayListOf(
                    "pin",
                    "pc",
                    "blocked",
                    "hr",
                    "mic",
                    "cam",
                    "chat",
                    "dualVideos",
                    "screenshare",
                    "pollLeaderboardResult"
                ), this, object : HMSActionResultListener {
                    // The registration result is not acted on, in either outcome.
                    override fun onError(error: HMSException) {
                    }

                    override fun onSuccess() {
                    }
                }
            )
        }
    }

    fun setPollResult(resultList : ArrayList<PollResultData>) {

        // When no results have arrived yet but a poll exists, one zero entry is added per option.
        // For example, 3 options give indices "0", "1" and "2", each with 0f percent and 0
        // selections.
        if (resultList.size == 0 && createdPollData != null) {
            var i=0
            createdPollData?.optionList?.forEach { _ ->
                resultList.add(PollResultData(i.toString(),0f,0))
                i++
            }
        }

        // 65 is 'A', so options are labelled "A.", "B." and so on in list order. A 27th option
        // would get "[.".
        var alphabet = 65

        createdPollData?.optionList?.let { optionList ->
            optionList.forEach {
                it.name = alphabet.toChar().toString() + "."
                val matchResult = resultList.firstOrNull { pollResult ->
                    pollResult.index == it.index
                }
                // An option with no result of the same index keeps its earlier percent and
                // selection.
                matchResult?.let { pollRes ->
                    it.percent = pollRes.percent
                    it.selection = pollRes.selection
                }
                alphabet++
            }

            // Loading is cleared and the poll pushed to the view model only when createdPollData
            // exists. Otherwise this method does nothing visible.
            getAnalyticsTracker().setPollLoading(false)
            liveSessionViewModel.updatePollData(createdPollData, true)

            Log.i(TAG, "setPollResult: Poll Result Data ==> $createdPollData")
        }
    }

    fun withdrawHandRaise() {
        // An accepted raise maps to the accepted-withdraw state, and a pending request maps to
        // request-withdraw. Any other status, or null, sends nothing and leaves the requested flag
        // unchanged.
        when  (getStudentMetaData()?.handraiseStatus) {
            "HR_ACC" -> HandRaiseState.HR_REQ_ACC_WITHDRAW
            "HR_REQ" -> HandRaiseState.HR_REQ_WITHDRAW
            else -> null
        }?.let {
            liveSessionViewModel.sendHandRaiseState(it)
            liveSessionViewModel.setHandRaiseRequested(false)
        }
    }

    fun readIntentData() {
        AppLogger.d(TAG, "getIntentData: ")
        liveSessionViewModel.setPcSession(intent.getBooleanExtra("PARAM_PC_SESSION", false))
        liveSessionViewModel.applySessionConfig(liveSessionViewModel.getSessionConfig())

        sessionToken = intent.getStringExtra("PARAM_IS_EXISTING_SESSION")
        whoCalledMe = intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""
        isTrialClass = intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false)
        agoraType = intent.getIntExtra("PARAM_IS_AGORA", -1)

        liveSessionViewModel.setAgoraType(agoraType)
        // The SDK is handed to the holder here. setupPlayerEventsCollector returns early if the
        // holder is still empty.
        HmsSdkHolder.setHmsSdk(liveSessionViewModel.getHmsSdk())
        // A token of "0" means a new session, so the entity id, type and title come from extras. A
        // missing token becomes "0" only after this check, so the extras are not read for it.
        if (sessionToken.equals("0")) {
            entityId = intent.extras?.getInt("PARAM_ENTITY_ID")?: 0
            liveSessionViewModel.setEntityType(intent.extras?.getInt("PARAM_TYPE")?: 0)
            entityTitle = intent.extras?.getString("PARAM_TITLE") ?: ""
        } else {
            if (sessionToken == null) {
                sessionToken = "0"
            }
        }
        // The id is taken only when the extra is valid and not the literal "null". Non-numeric
        // text makes toInt throw.
        if (intent.getStringExtra("LIVE_SESSION_ID")
                .isValid() && intent.getStringExtra("LIVE_SESSION_ID") != "null"
        ) {
            sessionId = intent.getStringExtra("LIVE_SESSION_ID")?.toInt() ?: -1
        }

        liveSessionViewModel.getMetaDataValues().cam = intent.getBooleanExtra("PARAM_VIDEO_TYPE", true)
        liveSessionViewModel.getMetaDataValues().mic = intent.getBooleanExtra("PARAM_MIC_TYPE", true)
        // Bundle.getInt returns 0 for a missing key, and a null bundle also gives 0.
        cameraFacing = intent.extras?.getInt("PARAM_CAMERA_TYPE") ?: 0
        setPlayerUrl("${getDataManager().getProfileId()}")

        paramListExtra = intent.getStringExtra("PARAM_SCREEN_TYPE")

        // PARAM_LIST overrides the session id, entity id and title set above. The session id is
        // kept when the list has none, and only the first entity id is used.
        if (intent.getStringExtra("PARAM_LIST") != null && "${intent.getStringExtra("PARAM_LIST")}" != "null" && "${intent.getStringExtra("PARAM_LIST")}".isNotEmpty()) {

            val paramList: String = "${intent.getStringExtra("PARAM_LIST")}"
            this.paramList =
                Gson().fromJson(paramList, ParamList::class.java)
            sessionId = this.paramList.sessionId ?: this.sessionId
            entityId = Integer.parseInt(this.paramList.entityIds?.get(0) ?: -1.toString())
            // A null entityName becomes the text "null" through the template.
            entityTitle = "${this.paramList.entityName}"
        }

    }

    fun setupPlayerEventsCollector() {
        val initConfig = InitConfig(2000)
        // With no SDK held, playerEventsCollector stays uninitialized.
        if (HmsSdkHolder.getHmsSdk() == null) return
        playerEventsCollector = PlayerEventsCollector(HmsSdkHolder.getHmsSdk(), initConfig)
        // liveExoPlayer is lateinit and must be set before this call.
        playerEventsCollector.setExoPlayer(liveExoPlayer.getPlayer())
        playerEventsCollector.addStatsListener(object : PlayerStatsListener {
            override fun onError(error: HMSException) {
                AppLogger.d(TAG, "onError: ${error.message}")
            }

            override fun onEventUpdate(playerStatsModel: PlayerStatsModel) {
                AppLogger.d(TAG, "onEventUpdate: $playerStatsModel")
                liveSessionViewModel.updatePlayerStats(playerStatsModel)
            }
        })
    }


}
