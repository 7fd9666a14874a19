package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.VideoSize
import b10.NetworkMonitor
import bc.show
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.antmedia.VideoQuality
import co.valmera.app.ui.base.BaseActivity
import ej.AppLogger
import f8.ActivityLiveSessionBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sessionstore.HMSKeyChangeListener
import live.hms.video.sessionstore.HmsSessionStore
import n8.HmsSdkHolder
import o8.ChatCountNotifier
import q8.BitratePopupMenu
import r8.LiveExoPlayer
import r8.SessionEventListener
import s8.SessionManager
import t8.LiveSessionViewModel

/**
 * Receives both SDK room and track callbacks and player events, so the same session state is read
 * from several callback paths.
 */
class LiveSessionActivity : BaseActivity(), SessionEventListener, HMSUpdateListener, View.OnClickListener,
    HMSKeyChangeListener, ChatCountNotifier.ChatCountCallback {

    private lateinit var bitratePopupMenu: BitratePopupMenu
    private lateinit var liveExoPlayer: LiveExoPlayer
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var sessionID = -1
    private var sessionToken: String? = null
    private var binding: ActivityLiveSessionBinding? = null
    private var camEnabled: Boolean = false
    private var micEnabled: Boolean = false
    private var hlsUrl: String? = null
    private var skipStopHandling: Boolean = false
    private var hasPendingJoin: Boolean = false
    private var isFirstResume: Boolean = true
    private var isResumePending: Boolean = false
    private var isHandRaiseVisible: Boolean = false
    var isTutor: Boolean = false


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            16 -> {
                // Stays false unless the loop reaches the end of every permission without
                // breaking, so an empty permissions array also counts as not granted.
                var allPermissionsGranted = false
                for (permission in permissions) {
                    if (q3.b_2.x(this, permission)) {
                        showRequiredPermissionMessage()
                        allPermissionsGranted = false
                        break
                    } else if (!isPermissionGranted(permission)) {
                        showEnablePermissionsMessage()
                        allPermissionsGranted = false
                        break
                    }
                    allPermissionsGranted = true
                }

                // Network observers start here only after every requested permission passed both
                // checks.
                if (allPermissionsGranted) {
                    observeNetworkChange()
                    observeInternetConnection()
                }
            }
        }
    }

    override fun onResume() {
        AppLogger.d("LiveSessionActivity", "onResume: ")
        // Both flows are launched on every resume, including the first. They run on
        // Dispatchers.Default, so LiveData is updated with postValue rather than setValue.
        NetworkMonitor().observeNetworkState().onEach { isConnected ->
            mLiveSessionViewModel.setNetworkCallbackReceived(true)
            val baseUIStateLiveData = mLiveSessionViewModel.getUiState()
            // The flag is set before posting, so only the first network callback after the flag is
            // cleared reaches networkAvailable.
            if (baseUIStateLiveData?.networkStateHandled == false && !mLiveSessionViewModel.isSessionEnded()) {
                mLiveSessionViewModel.setNetworkStateHandled(true)
                mLiveSessionViewModel.getUiState()?.networkAvailable?.postValue(isConnected)
            }
        }.launchIn(CoroutineScope(Dispatchers.Default))
        NetworkMonitor().observeInternetState(applicationContext).onEach {
            val baseUIStateLiveData = mLiveSessionViewModel.getUiState()
            // Unlike the network flow, this never sets internetStateHandled, so every internet
            // change is posted while the flag stays false.
            if (baseUIStateLiveData?.internetStateHandled == false && !mLiveSessionViewModel.isSessionEnded()) {
                mLiveSessionViewModel.getUiState()?.internetAvailable?.postValue(it.isAvailable())
            }
        }.launchIn(CoroutineScope(Dispatchers.Default))
        // The first resume only calls super and returns. Restoring media and setObservers apply
        // only to later resumes, after onStop has captured state.
        if (isFirstResume) {
            isFirstResume = false
            // super.onResume is called on both paths, because Android throws if an activity skips
            // it.
            super.onResume()
            return
        }
        if (mLiveSessionViewModel.isSessionJoined()) {
            if (isTutor) {
                binding?.clAntMediaControls?.root?.visibility = View.VISIBLE
                binding?.clAntMediaControls?.root?.invalidate()
                AppLogger.d("LiveSessionActivity", "OnResume Cam: $camEnabled")
                AppLogger.d("LiveSessionActivity", "OnResume Mic: $micEnabled")
                // camEnabled and micEnabled hold what onStop captured before switching the devices
                // off, so only what was on is turned back on.
                if (camEnabled) {
                    setTutorVideo(true)
                }
                if (micEnabled) {
                    setMuteStatus(true)
                }
            } else {
                if (!mLiveSessionViewModel.isHmsViewUpdated()) {
                    runDelayed({
                        updateHMS()
                    }, 0)
                }
            }
        }
        setObservers()
        isResumePending = false
        super.onResume()
    }


    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {
        AppLogger.d("LiveSessionActivity", "onRoleChangeRequest: ")

    }

    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {
        AppLogger.d(
            "LiveSessionActivity",
            "onRoomUpdate: roomName: ${hmsRoom.name} type: $type; isExistingSession: $sessionToken"
        )
        when (type) {
            HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED -> {
                // Only the first HLS state update that yields a URL is handled. getOrNull(0) gives
                // null when there are no variants, and then nothing happens.
                if (hlsUrl.isNullOrEmpty()) {
                    val url: String? =
                        HmsSdkHolder.hmsSdk?.room?.hlsStreamingState?.variants?.getOrNull(0)?.hlsStreamUrl
                    AppLogger.d("LiveSessionActivity", "onRoomUpdate: url: $url")
                    if (url != null) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            mLiveSessionViewModel.getRoomData()?.roomDetails?.message?.apply {
                                roomId = mLiveSessionViewModel.getSessionDetails()?.sessionId.toString()
                            }
                        }
                        if (!isTutor) {
                            if (!mLiveSessionViewModel.isZeroLagLiveAvailable()) {
                                try {
                                    var participants: List<RoomParticipants>? = null
                                    // This block runs later on the main thread, so updateStreamUrl
                                    // below may run before roomPlaybackUrl is set.
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        participants = SessionManager.getInstance().getParticipantList()
                                        SessionManager.getInstance().selectedSession.roomPlaybackUrl = url
                                    }
                                    mLiveSessionViewModel.updateStreamUrl(sessionID.toString(), url)
                                } catch (e: Exception) {
                                    showParticipantName(url)
                                    reportLiveError(
                                        e,
                                        w7.ErrorType.API_ERR,
                                        "streamUrl api error"
                                    )
                                }
                            } else {
                                mLiveSessionViewModel.setZeroLagLiveEnabled(true)
                                switchStudentViewToZeroLagLive()
                            }
                            showEndPollDialog()
                        }
                    }
                }
            }

            else -> {}
        }
    }

    override fun onSessionStoreAvailable(sessionStore: HmsSessionStore) {
        AppLogger.d("LiveSessionActivity", "onSessionStoreAvailable Invoked!!")
        mLiveSessionViewModel.setSessionStore(sessionStore)
        registerKeyChangeListener()

        // When sessionToken is "0", stored values are reset before the fetch, so the fetch reads
        // the cleared state.
        if (sessionToken == "0")
            mLiveSessionViewModel.resetSessionStoreValues()
        mLiveSessionViewModel.fetchSessionStoreValues()
        super.onSessionStoreAvailable(sessionStore)
    }

    override fun onStart() {
        AppLogger.d("LiveSessionActivity", "onStart")
        super.onStart()
        // If the SDK is already initialized, setup continues directly. Otherwise tutors go through
        // the permission check, whose result starts network observation, and students load blocked
        // packages.
        if (isSdkInitialized()) {
            onSdkInitializationSuccess()
        } else {
            if (isTutor) {
                checkPermissions()
            } else {
                loadBlockedPackages()
            }

        }
    }

    override fun onStop() {
        AppLogger.d("LiveSessionActivity", "onStop")
        if (!skipStopHandling) {
            if (isTutor) {
                if (!mLiveSessionViewModel.isAntMediaSession()) {
                    AppLogger.d("LiveSessionActivity", "onStop isAMS")
                    // The media state is saved before the camera and mic are disabled, so onResume
                    // can restore it.
                    camEnabled = mLiveSessionViewModel.getTutorMediaState().cam
                    micEnabled = mLiveSessionViewModel.getTutorMediaState().mic
                    HmsSdkHolder.setCameraEnabled(false)
                    HmsSdkHolder.setMicEnabled(false)
                }
            } else {
                showConnectionLost()
            }
        }

        super.onStop()

    }

    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
        if (isTutor) {
            var roomParticipants: RoomParticipants?  = null

            if (SessionManager.getInstance().getParticipantList().size > 0) {
                // The lookup matches hmsUniqueID against the peer's customerUserID. If nothing
                // matches, the mute and unmute branches change no participant.
                roomParticipants = SessionManager.getInstance().getParticipantList().find { it.hmsUniqueID == peer.customerUserID }
            }

            when (type) {
                HMSTrackUpdate.TRACK_ADDED -> {
                    AppLogger.d("LiveSessionActivity", "onTrackUpdate: Track_Added for Tutor")
                    // Only the local peer's "regular" track is attached to selfPreview. Tracks
                    // from other sources are ignored.
                    if (peer is HMSLocalPeer && track.source == "regular") {
                        runDelayed({
                            videoTrack = (peer as HMSLocalPeer).videoTrack
                            binding?.selfPreview?.let { videoRender ->
                                videoTrack?.addSink(videoRender)
                            }
                        }, 0)
                    }
                }

                HMSTrackUpdate.TRACK_MUTED -> {
                    roomParticipants?.muted = true
                    roomParticipants?.let { mLiveSessionViewModel.updateParticipant(it) }
                }

                HMSTrackUpdate.TRACK_UNMUTED -> {
                    roomParticipants?.muted = false
                    roomParticipants?.let { mLiveSessionViewModel.updateParticipant(it) }

                }

                else -> {}
            }
        } else {
            lifecycleScope.launch(Dispatchers.Main) {
                AppLogger.d("LiveSessionActivity", "onTrackUpdate: $type for ${peer.name}")
                if (type == HMSTrackUpdate.TRACK_ADDED && track is HMSVideoTrack) {
                    videoTrack = track
                }
            }
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        AppLogger.d(
            "LiveSessionActivity",
            "onVideoSizeChanged: width :" + videoSize.width + " height :" + videoSize.height
        )
        val hashMap = HashMap<String, String>()
        val resolution = " width :" + videoSize.width + " height :" + videoSize.height
        hashMap["Video resolution"] = resolution

        // The menu is built only while the resolution button is hidden. Once the button shows,
        // later size changes do not rebuild it. If no qualities are found, the button stays hidden
        // and the next size change tries again.
        val isQualityLayoutVisible = binding?.clAntMediaControls?.ivResolution?.isVisible == true
        if (!isQualityLayoutVisible) {
            mLiveSessionViewModel.setVideoTracks(liveExoPlayer.getVideoTracks())
            bitratePopupMenu = BitratePopupMenu(getDataManager().getLastSelectedQuality()) { isSelected, selectedQuality ->
                if (isSelected) {
                    AppLogger.d(
                        "LiveSessionActivity",
                        "onVideoSizeChanged: saving lastSelectedQuality: $selectedQuality"
                    )
                    getDataManager().setLastSelectedQuality(selectedQuality)
                    // A chosen quality is saved first and then the player is re-prepared with the
                    // same stream URL.
                    liveExoPlayer.preparePlayer(lifecycleScope, mLiveSessionViewModel.getStreamUrl(), true)
                }
            }
            // Only the height is stored. For example, a 1280x720 frame stores "720".
            mLiveSessionViewModel.setCurrentResolution("${videoSize.height}")
            val list: ArrayList<VideoQuality> = mLiveSessionViewModel.getVideoQualities()
            bitratePopupMenu.setupQualities(this, liveExoPlayer.getVideoTracks(), list)
            if (mLiveSessionViewModel.getVideoQualities().isNotEmpty()) {
                binding?.clAntMediaControls?.ivResolution?.show()
            }

        }

    }
}
