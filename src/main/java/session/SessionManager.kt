package session

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.RoomParticipants
import hms.HmsSdkHolder
import java.util.concurrent.atomic.AtomicBoolean
import live.hms.video.sdk.models.HMSPeer
import u8.RequestStatus

/**
 * The state of the live session that the screen and its panels share: the event bus, the
 * participants, the chat (messages, unread count, on or off) and the tutor's microphone and camera,
 * which it switches in the room. A new session view model starts a new one (newSession).
 */
class SessionManager private constructor() {
    private val bus = EventBus()
    val selectedSession = SelectedSession()
    val messages = ArrayList<Messages>()
    val participantCount = MutableLiveData<Int>()
    val tutorMicEnabled = MutableLiveData<Boolean>()
    val tutorCameraEnabled = MutableLiveData<Boolean>()
    private val participants = ArrayList<RoomParticipants>()
    private val chatCount = MutableLiveData(0)
    /** The unread count as messages come, ahead of chatCount's posted value. */
    private var unread = 0
    private val chatEnabled = AtomicBoolean(true)

    /** The session being watched: where its HLS stream plays. */
    class SelectedSession {
        var roomPlaybackUrl: String? = null
    }

    fun getEventBus() = bus

    /** The room's peers as the SDK sees them. */
    val peers: List<HMSPeer> get() = HmsSdkHolder.getHmsSdk()?.peers.orEmpty()

    fun getLocalPeerId(): String? = HmsSdkHolder.getHmsSdk()?.localPeer?.peerID

    fun getParticipants(): MutableList<RoomParticipants> = participants

    fun getAttendees(): List<RoomParticipants> = participants

    fun addParticipant(joined: JoinSession, peer: HMSPeer) {
        participants += RoomParticipants(
            joined.name, joined.connectionId, android.R.drawable.sym_contact_card, false, false,
            RequestStatus.REJECTED.ordinal, if (joined.isTutor) 0 else 1, joined.imageUrl, joined.peerId,
            joined.isTutor, peer, null, joined.hmsUniqueId
        )
        notifyParticipantsChanged()
    }

    /** Drops the participant with the event's peer id (uniqueId). */
    fun removeParticipant(event: Events) {
        participants.removeAll { it.uniqueID == event.uniqueId }
        notifyParticipantsChanged()
    }

    fun leftSession(event: Events) = removeParticipant(event)

    fun notifyParticipantsChanged() = participantCount.postValue(participants.size)

    fun chatCount(): LiveData<Int> = chatCount

    fun chatEnabled() = chatEnabled

    /** Keeps the message and counts it as unread. */
    fun chatMsgReceived(message: Messages) {
        messages += message
        chatCount.postValue(++unread)
    }

    fun clearChatBadge() {
        unread = 0
        chatCount.postValue(0)
    }

    fun onChatOpened() = clearChatBadge()

    /** Mutes or unmutes the tutor's microphone in the room. */
    fun setAudioMuted(muted: Boolean) {
        HmsSdkHolder.setMuted(muted)
        tutorMicEnabled.postValue(!muted)
    }

    /** Turns the tutor's camera on or off in the room. */
    fun setCameraEnabled(enabled: Boolean) {
        HmsSdkHolder.setVideoEnabled(enabled)
        tutorCameraEnabled.postValue(enabled)
    }

    /** Puts the microphone and camera back as they were. */
    fun updateMediaState(mic: Boolean, cam: Boolean) {
        setAudioMuted(!mic)
        setCameraEnabled(cam)
    }

    companion object {
        private var instance = SessionManager()

        @JvmStatic
        fun getInstance() = instance

        /** Starts the state of a new live session. */
        @JvmStatic
        fun newSession() = SessionManager().also { instance = it }
    }
}
