package hms

import co.valmera.app.data.model.antmedia.SubmitPollData
import com.google.gson.Gson
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.models.HMSMessage

/**
 * Holds the live session's SDK instance and the local states the screen sets before and after it
 * joins: microphone muted, chat on, and the tutor's flags (batch admin, recording, host
 * online, session started). An instance that is replaced or released leaves its room.
 */
object HmsSdkHolder {
    private var sdk: HMSSDK? = null
    private var micMuted = false
    private var chatEnabled = true
    var isBatchAdmin = false
        private set
    var isRecording = false
        private set
    var isHostOnline = false
        private set
    var isSessionStarted = false
        private set

    fun getHmsSdk() = sdk

    fun setHmsSdk(hmsSdk: HMSSDK?) {
        if (sdk !== hmsSdk) sdk?.leave()
        sdk = hmsSdk
    }

    /** Leaves the room and forgets the instance and the states. */
    fun release() {
        setHmsSdk(null)
        micMuted = false
        chatEnabled = true
    }

    fun isChatEnabled() = chatEnabled

    fun isChatDisabled() = !chatEnabled

    fun isMuted() = sdk?.localPeer?.audioTrack?.isMute ?: micMuted

    fun setMuted(muted: Boolean) {
        micMuted = muted
        sdk?.localPeer?.audioTrack?.setMute(muted)
    }

    fun setMicEnabled(enabled: Boolean) = setMuted(!enabled)

    fun setVideoEnabled(enabled: Boolean) {
        sdk?.localPeer?.videoTrack?.setMute(!enabled)
    }

    fun updateState(micMuted: Boolean, camMuted: Boolean, chatEnabled: Boolean, isBatchAdmin: Boolean, isRecording: Boolean) {
        this.micMuted = micMuted
        this.chatEnabled = chatEnabled
        this.isBatchAdmin = isBatchAdmin
        this.isRecording = isRecording
    }

    fun updateLocalMetaData(audioMuted: Boolean, videoMuted: Boolean, chatDisabled: Boolean, hostOnline: Boolean, sessionStarted: Boolean) {
        micMuted = audioMuted
        chatEnabled = !chatDisabled
        isHostOnline = hostOnline
        isSessionStarted = sessionStarted
    }

    /** Sends the student's answer to the room, where the tutor counts it. */
    fun submitPoll(data: SubmitPollData) = broadcast(data, "POLL_ANSWER")

    /** Sends data, as JSON, to everyone in the room as a message of the type. */
    fun broadcast(data: Any, type: String) {
        sdk?.sendBroadcastMessage(Gson().toJson(data), type, object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) {}
            override fun onError(error: HMSException) {}
        })
    }
}
