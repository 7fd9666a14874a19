package co.valmera.app.ui.antmedia.ui.session.activities

import android.util.Log
import android.view.View
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.common.deeplink.ParamList
import co.valmera.app.data.model.hms.HMSMetaDataValues
import co.valmera.app.data.model.liveClasses.LiveCourseDetails
import co.valmera.app.ui.base.BaseActivity
import com.google.android.material.snackbar.Snackbar
import util.AppLogger
import util.DeeplinkHelper
import extensions.hide
import extensions.show
import events.ChatDisabledEvent
import events.ChatEnabledEvent
import events.SeatRangeEvent
import javax.inject.Inject
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sessionstore.HMSKeyChangeListener
import adapter.SessionAdapter.ChatCountCallback
import listener.SessionEventListener
import session.SessionManager
import data.DataManager
import viewmodel.LiveSessionViewModel

class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener, View.OnClickListener,
    HMSKeyChangeListener,
    ChatCountCallback {

    private var snackbar: Snackbar? = null

    private var expectedDuration = 0L
    private var sessionToken: String? = null


    @Inject
    lateinit var dataManager: DataManager
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    lateinit var paramList: ParamList

    /**
     * paramList is assigned at construction, so it is set before any method can read it.
     */
    init {
        paramList = ParamList()
    }


    /**
     * Registers LiveData observers with this activity as lifecycle owner. In observer mode the
     * option, answer and metadata observers are never attached. initChatView runs only after all
     * observers are in place.
     */
    fun setObservers() {
        AppLogger.d("LiveSessionActivity", "setObservers: ")
        if (!mLiveSessionViewModel.isObserverMode()) {
            mLiveSessionViewModel.getOptionData().observe(this, { optionData: OptionData ->
                optionSelectionUpdate(optionData)
            })

            mLiveSessionViewModel.getAnswerAction().observe(this, { actionType ->
                answerAction(actionType)
            })

            mLiveSessionViewModel.getMetaDataValues().observe(this, { hmsMetaDataValues: HMSMetaDataValues? ->
                // Set when the current user is in the room's blocked list
                var roleChange = false
                if (hmsMetaDataValues != null && hmsMetaDataValues.blocked != null) {
                    // The user id is turned into a string because it is matched against the
                    // blocked entries.
                    roleChange =
                        hmsMetaDataValues.blocked.contains(dataManager.getUserId().toString())

                    // While the session is closing, hand-raise controls are left as they are so
                    // the view being torn down is not touched.
                    if (!isSessionClosing()) {
                        if (roleChange) {
                            lowerHand()
                            setHandRaiseBlocked(true)
                        } else {
                            // A user who is not blocked still has the hand lowered and blocked
                            // when hand raise is disabled for the room.
                            if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                                if (binding?.handRaiseLayout?.visibility == View.VISIBLE)
                                    binding?.ivHandRaise?.show()
                            } else {
                                lowerHand()
                                setHandRaiseBlocked(true)
                            }
                        }
                    }
                }

                val micStatus = hmsMetaDataValues!!.mic
                AppLogger.d("LiveSessionActivity", "micStatus : $micStatus")
                updateMicStatus(micStatus)
                updateStatusText(getMediaStatusText(hmsMetaDataValues.cam))


                val cameraStatus = hmsMetaDataValues.cam
                AppLogger.d("LiveSessionActivity", "camStatus : $cameraStatus")
                updateCameraStatus(cameraStatus)
                updateStatusText(getMediaStatusText(cameraStatus))
                // When the tutor video is pinned, the whole layout is refreshed instead of
                // toggling the placeholder.
                if (mLiveSessionViewModel.isTutorVideoPinned()) {
                    refreshVideoLayout()
                } else {
                    Log.i("##", "1")
                    // The placeholder is shown exactly when the camera is off.
                    setVideoPlaceholderVisible(!cameraStatus)
                }
                AppLogger.d(
                    "LiveSessionActivity",
                    "setObservers: calling tutorCameraStatusUpdateToStudentSite(): 1"
                )
                tutorCameraStatusUpdateToStudentSite(cameraStatus)


                // If hr is true, the stored hand-raised flag is forced to true; otherwise the
                // current value is written back unchanged.
                var muteStatus = true
                if (!hmsMetaDataValues.hr) {
                    muteStatus = mLiveSessionViewModel.isHandRaised()
                }
                mLiveSessionViewModel.setHandRaised(muteStatus)
                // roleChange stays false when the metadata has no blocked list, so only the
                // visibility and enabled checks decide here.
                if (hmsMetaDataValues.hr) {
                    if (roleChange) {
                        resetHandRaiseView()
                    } else if (binding?.handRaiseLayout?.visibility == View.VISIBLE) {
                        if (mLiveSessionViewModel.isHandRaiseEnabled()) {
                            binding?.ivHandRaise?.show()
                        } else {
                            resetHandRaiseView()
                        }
                    } else {
                        resetHandRaiseView()
                    }
                } else {
                    resetHandRaiseView()
                }

                val roomChatStatus = hmsMetaDataValues.chat
                // Chat enable and disable events are not sent while closing, so chat is not
                // reopened during shutdown.
                if (!isSessionClosing()) {
                    if (roomChatStatus)
                        SessionManager.get().eventEmitter.event(ChatEnabledEvent())
                    else
                        SessionManager.get().eventEmitter.event(ChatDisabledEvent())
                }

            })
        }

        mLiveSessionViewModel.getRoomStatus().observe(this, { })

        mLiveSessionViewModel.getFragmentChangeEvent().observe(this, {
            // Fragment names are compared as plain strings. onFragmentChanged runs for every
            // value, including unknown ones.
            if (it == "ChatFragment") {
                hideLoading()
            } else if (it == "RoomFragment") {
                binding?.ivRoomIcon?.hide()
            }
            onFragmentChanged()
        })

        mLiveSessionViewModel.getHideControlsEvent().observe(this, {
            binding?.controlsBinding?.root?.hide()
        })

        mLiveSessionViewModel.getGridSize().observe(this, { viewMode: Int ->
            setGridSizeUI(viewMode)
            refreshGrid()
        })

        mLiveSessionViewModel.getCourseDetailsEvent().observe(this, { data: LiveCourseDetails? ->
            val id = data?.metaData?.id ?: -1
            if (id != -1) {
                val model =
                    DeeplinkModel()
                model.screen = "COURSE_DETAILS"
                model.paramOne = id.toString()
                model.paramFive = "1"
                DeeplinkHelper.openDeeplink(this, model, null)
                onCourseDetailsOpened()
            }
        })

        mLiveSessionViewModel.getEndSessionEvent().observe(this, {
            endSession()
        })

        mLiveSessionViewModel.getLiveSessionCourseDetails().observe(this, {
            mLiveSessionViewModel.setCourse(it.data.course)
            if (mLiveSessionViewModel.isCourseAttached() && !mLiveSessionViewModel.isCourseInfoHidden()) {
                binding?.tvCourseInfo?.show()
                binding?.courseInfoBinding?.tvCourseName?.show()
            }
        })

        mLiveSessionViewModel.getTutorCameraEnabled().observe(this, {
            // Null emissions are ignored, so the tutor camera UI keeps its last state.
            it?.let {
                AppLogger.d("LiveSessionActivity", "updateUiOnTutorCameraEnabled")
                updateUiOnTutorCameraEnabled(it)
            }
        })

        mLiveSessionViewModel.getTutorMicEnabled().observe(this, {
            it?.let {
                AppLogger.d("LiveSessionActivity", "updateUiOnTutorMicEnabled")
                updateUiOnTutorMicEnabled(it)
            }
        })

        mLiveSessionViewModel.getLoadingState().observe(this, {
            // A null loading state leaves the loading indicator as it is.
            if (it != null) {
                if (it) {
                    showLoading()
                } else {
                    hideLoading()
                }
            }
        })
        initChatView()
    }

    // Asks for the seats from 0 up to the current peer count
    fun requestSeatRefresh() {
        // Only runs when the token is "1" and the user is not an observer. With 5 peers, this asks
        // for SeatRangeEvent(0, 5).
        if (sessionToken == "1" && !mLiveSessionViewModel.isObserverMode()) {
            SessionManager.get().eventEmitter.event(SeatRangeEvent(0, SessionManager.get().peers.size))
        }
    }


}
