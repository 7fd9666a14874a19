package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import chat.ChatController
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import databinding.ActivityLiveSessionBinding
import entities.EntityInfo
import extensions.hide
import extensions.show
import hms.HmsSdkHolder
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.SessionEventListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import liveevents.ClassStarted
import liveevents.ParticipantCountUpdate
import liveevents.PollCreated
import liveevents.PollEndedWithResult
import liveevents.StartSessionEvent
import liveevents.TutorAudioDisabled
import liveevents.TutorAudioEnabled
import liveevents.TutorDisconnected
import liveevents.TutorEndedSession
import liveevents.TutorVideoDisabled
import liveevents.TutorVideoEnabled
import livesession.SessionManager
import livetools.AnalyticsTracker
import livetools.Preferences
import logging.AppLogger
import schedulers.SchedulerProvider
import utils.DeviceUtils
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener, View.OnClickListener,
    HMSKeyChangeListener, ChatController.ChatCountCallback {

    /**
     * Created on first access, not when the activity is built.
     */
    val preferences: Preferences by lazy {
        Preferences()
    }

    val analyticsTracker: AnalyticsTracker by lazy {
        AnalyticsTracker()
    }

    @Inject
    lateinit var schedulerProvider: SchedulerProvider


    var entityTitle: String = ""
    lateinit var sessionName: String

    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    /**
     * Stays -1 until a real session id is assigned.
     */
    var sessionId: Int = -1
    var menuState = 1
    var binding: ActivityLiveSessionBinding? = null
    var activeDialog: AlertDialog? = null
    var isTutor = false


    fun observeLiveEvents(){
        AppLogger.d("LiveSessionActivity", "observeLiveEvents()")
        // The subscription is kept in compositeDisposable. Events are taken on the io scheduler
        // and handled on the main thread, so the view work in each branch runs on the UI thread.
        compositeDisposable.add(
            SessionManager.get().bus.observe()
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.mainThread())
                .subscribe({
                    // Participant updates are frequent, so they are not logged
                    if(it !is ParticipantCountUpdate)
                        AppLogger.d("LiveSessionActivity", "observeLiveEvents $it")

                    when(it){
                        is ClassStarted -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnClassStarted")
                            mLiveSessionViewModel.setTutorConnected(true)
                            mLiveSessionViewModel.setStreamId(it.streamId)
                            // For serverUrl S and streamId 42 this gives
                            // "S/streams/42_adaptive.m3u8".
                            playerUrl = "${it.serverUrl}/streams/${it.streamId}_adaptive.m3u8"
                            AppLogger.d("LiveSessionActivity", "Player URL: $playerUrl")
                            // The player is set up from the new URL before the live views are
                            // shown.
                            initPlayer()
                            runOnUiDelayed({ showLiveStreamViews() }, 0L)
                            updateTutorView()
                        }
                        is StartSessionEvent -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnStartSession")
                            if (isInternetConnected()) {
                                AppLogger.d("LiveSessionActivity", "observeLiveEvents: startSession response received")
                                // startSession is posted 100 ms later and only when connected.
                                // Offline, the event is dropped.
                                runOnUiDelayed({ startSession() }, 100L)
                            }
                        }

                        is TutorVideoEnabled -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnTutorVideoEnabled")
                            isTutorVideoOn = true
                            updateTutorView()
                            if (mLiveSessionViewModel.isSessionLive()) {
                                startLiveTimer()
                            } else {
                                Log.i("##", "4")
                                showTutorPlaceholder(false)
                            }
                            Log.i("LiveSessionActivity","setObservers: calling tutorCameraStatusUpdateToStudentSite(): 2")
                            tutorCameraStatusUpdateToStudentSite(true)
                        }
                        is TutorVideoDisabled -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnTutorVideoDisabled")
                            isTutorVideoOn = false
                            // isTutorVideoOn is updated even when the tutor has not joined, but
                            // the status text, placeholder and student-side update are not.
                            if (mLiveSessionViewModel.isTutorJoined()) {
                                updateTutorStatusText(getTutorStatusText(false, false))
                                if (mLiveSessionViewModel.isSessionLive()) {
                                    startLiveTimer()
                                } else {
                                    Log.i("##", "5")
                                    showTutorPlaceholder(true)
                                }
                                Log.i("LiveSessionActivity","setObservers: calling tutorCameraStatusUpdateToStudentSite(): 3")
                                tutorCameraStatusUpdateToStudentSite(false)
                            }
                        }
                        is TutorAudioEnabled -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnTutorAudioEnabled")
                            if (isInternetConnected()) {
                                val message = getString(R.string.tutor_unmuted_mic)
                                // The delayed task is scheduled only when connected, after
                                // toastDelay. showTutorToast below runs either way.
                                runOnUiDelayed({ launchSessionTask(message, -1) }, toastDelay)
                            }
                            showTutorToast(getString(R.string.tutor_mic_is_unmuted),
                                R.drawable.ic_new_microphone_toast_on)
                            if (mLiveSessionViewModel.isTutorJoined()) {
                                updateTutorStatusText(getTutorStatusText(true, false))
                                tutorMicStatusUpdateToStudentSite(true)
                            }
                        }
                        is TutorAudioDisabled -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnTutorAudioDisabled")
                            if (isInternetConnected()) {
                                val message = getString(R.string.tutor_muted_mic)
                                runOnUiDelayed({ launchSessionTask(message, -2) }, toastDelay)
                            }
                            showTutorToast(getString(R.string.tutor_mic_is_muted),
                                R.drawable.ic_new_microphone_toast_off)
                            if (mLiveSessionViewModel.isTutorJoined()) {
                                updateTutorStatusText(formatStatus(false))
                                tutorMicStatusUpdateToStudentSite(false)
                            }
                        }
                        is TutorDisconnected -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnTutorDisconnected")
                            mLiveSessionViewModel.setTutorConnected(false)
                            runOnUiDelayed({ showTutorDisconnectedViews() }, 0L)
                        }
                        is TutorEndedSession -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnTutorEndedSession")
                            // Runs only while the user is not leaving, the device reports no
                            // connection, and the end has not already been handled or the session
                            // closed.
                            if (!isLeavingSession && !isInternetConnected() && !isSessionEndHandled && !isSessionClosed) {
                                lifecycleScope.launch(Dispatchers.Main) {
                                    showSessionEndedState()
                                }
                                // Entity sessions end through EntityInfo built from the entity
                                // name and id. Other sessions end by entity id and parent entity
                                // id.
                                if (mLiveSessionViewModel.isEntitySession()) {
                                    val id = entityId
                                    val entityName = entityDetails.entityName
                                    mLiveSessionViewModel.endEntitySession(
                                        EntityInfo(
                                            entityName,
                                            id
                                        )
                                    )
                                } else {
                                    mLiveSessionViewModel.endLiveSession(
                                        entityId,
                                        null,
                                        parentEntityId
                                    )
                                }
                                // A new observer bound to this activity's lifecycle is added each
                                // time this branch passes its guard.
                                mLiveSessionViewModel.getSessionEndLiveData()
                                    .observe(this@LiveSessionActivity) { result ->
                                        onSessionEndResult(result)
                                    }
                            }
                        }
                        is ParticipantCountUpdate -> {
                            if (isInternetConnected()) {
                                // Users with role 4 leave the count unchanged. For other roles,
                                // while online, every update lowers participantCount by one before
                                // the view refresh.
                                if (mLiveSessionViewModel.getUserRole() != 4) {
                                    participantCount = participantCount - 1L
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        updateParticipantCount()
                                    }
                                }
                            }
                            // Runs on every update, whether or not the device is connected.
                            onParticipantUpdate(it.participantId)
                        }

                        is PollCreated -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnPollCreated")
                            showCreatedPoll(it.pollData, it.isLive)
                            // The poll panel is opened only when pollFragment is not already added
                            // and the keyboard is hidden. performClick runs the same listener as a
                            // user tap, on the landscape banner or the portrait button.
                            if (!pollFragment.isAdded) {
                                if (!DeviceUtils.isKeyboardVisible(
                                        window, this@LiveSessionActivity
                                    )
                                ) {
                                    if (DeviceUtils.isLandscape(resources)) {
                                        binding?.tabletPromoBanner?.closeButton?.performClick()
                                    } else {
                                        binding?.phonePromoButton?.performClick()
                                    }
                                }
                            }
                        }
                        is PollEndedWithResult -> {
                            AppLogger.d("LiveSessionActivity", "observeLiveEvents: OnPollEndedWithResult")
                            // An exception thrown in this handler goes to the error lambda below,
                            // and that ends the subscription, so no later bus events are handled.
                            val pollResultData = Gson().fromJson(
                                it.resultJson, PollResultDataHMS::class.java
                            )
                            showPollResult(pollResultData)
                        }
                    }
                },
                    { throwable -> throwable.printStackTrace() }
                )
        )

        lifecycleScope.launch(Dispatchers.Main) {
        }
    }

    fun setStatusText(statusText: String) {
        binding?.statusBar?.statusText?.text = statusText
    }

    fun initViews() {
        AppLogger.d("LiveSessionActivity", "initViews: ")
        setSeekBar()
        setVideoRoundCorners(true)
    }

    fun syncViewModelData() {
        AppLogger.d("LiveSessionActivity", "setVMData: ")
        mLiveSessionViewModel.setUserName(getUserName())
        mLiveSessionViewModel.setMenuState(menuState)
        // Sent as text, so an unset sessionId reaches the view model as "-1".
        mLiveSessionViewModel.setSessionId(sessionId.toString())
        mLiveSessionViewModel.setEntityTitle(entityTitle)
    }

    fun updateVideoState(value: Boolean) {
        // Only the tutor changes the icon, toast, status text and SDK video state. Every user gets
        // the overlay update below.
        if (isTutor){
            if (value) {
                binding?.controls?.videoIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video, theme))
                launchSessionTask(getString(R.string.video_resumed), R.drawable.ic_new_video_on)
                // The status bar is hidden when video resumes, and this method never shows it
                // again.
                binding?.statusBar?.root?.hide()
            } else {
                binding?.controls?.videoIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_video_of, theme))
                launchSessionTask(getString(R.string.video_paused), R.drawable.ic_new_video_off)
            }
            setStatusText(formatStatus(value, true))
            Log.i("##","2")
            updateTutorAudioVideoVisibility(!value)
            // The SDK is told last, after the UI reflects the new state.
            HmsSdkHolder.setVideoEnabled(value)
        }
        // The overlay shows while video is off and hides while it is on.
        if (value) binding?.videoOverlay?.hide()
        else binding?.videoOverlay?.show()
    }

    fun updateMicState(value: Boolean) {
        if (isTutor){
            if (value) {
                binding?.controls?.micIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic, theme))
                launchSessionTask(getString(R.string.mic_enabled), R.drawable.ic_new_microphone_toast_on)
            } else {
                binding?.controls?.micIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_new_mic_off, theme))
                launchSessionTask(getString(R.string.mic_disabled), R.drawable.ic_new_microphone_toast_off)
            }
            // The status text follows the camera state stored in the view model, not the mic value
            // passed in.
            setStatusText(formatStatus(mLiveSessionViewModel.getTutorState().cam, true))
            HmsSdkHolder.setAudioEnabled(value)
            // The view model records the mic state only after the SDK has been updated.
            mLiveSessionViewModel.setMicEnabled(value)
        }
        // The mic overlay shows while the mic is off, for tutor and student alike.
        if (value) binding?.micOverlay?.hide()
        else binding?.micOverlay?.show()
    }

    fun setVideoRoundCorners(add: Boolean) {
        AppLogger.d("LiveSessionActivity", "setVideoRoundCorners: ")
        // With add true, child drawing is clipped to this layout's outline, which gives the
        // rounded corners.
        findViewById<FrameLayout>(R.id.flSnackbarParent).clipToOutline = add
    }
}
