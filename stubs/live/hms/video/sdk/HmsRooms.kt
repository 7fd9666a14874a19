/*
 * Part of the stand-in for the 100ms SDK: the in-process rooms that the SDK instances of one JVM
 * share in place of the conferencing service, a registry keyed by room id, with the tokens that
 * name them and the main-thread delivery of every callback.
 */
package live.hms.video.sdk

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSHLSRecordingState
import live.hms.video.sdk.models.HMSHLSStreamingState
import live.hms.video.sessionstore.HMSKeyChangeListener
import java.util.Base64

/** One room: its members (joined SDK instances, in join order), session store, HLS and its recording's state. */
internal class RoomState(val id: String) {
    val members = ArrayList<HMSSDK>()
    val store = LinkedHashMap<String, JsonElement>()
    val keyListeners = ArrayList<KeyListener>()
    var hls = HMSHLSStreamingState(false, arrayListOf())
    var hlsRecording = HMSHLSRecordingState(false)
}

internal class KeyListener(val owner: HMSSDK, val keys: List<String>, val listener: HMSKeyChangeListener)

/**
 * What an auth token says: a JWT-shaped "header.payload.signature" whose payload is base64url JSON
 * {"room_id": ..., "role": ..., "user_id": ...}; user_id may be missing. The signature isn't checked.
 */
internal class HmsToken(val roomId: String, val role: String, val userId: String?) {
    companion object {
        fun read(token: String): HmsToken? = try {
            val payload = token.split(".")[1]
            val json = JsonParser.parseString(String(Base64.getUrlDecoder().decode(payload))).asJsonObject
            val field = { name: String -> json.get(name)?.takeUnless { it.isJsonNull }?.asString }
            val roomId = field("room_id")
            val role = field("role")
            if (roomId.isNullOrEmpty() || role.isNullOrEmpty()) null else HmsToken(roomId, role, field("user_id"))
        } catch (e: RuntimeException) {
            null
        }
    }
}

internal object HmsRooms {
    private val rooms = HashMap<String, RoomState>()

    fun open(id: String) = rooms.getOrPut(id) { RoomState(id) }

    /** An empty room ends: its store and HLS state go with it. */
    fun closeIfEmpty(room: RoomState) {
        if (room.members.isEmpty()) rooms.remove(room.id)
    }

    /**
     * What a role publishes, as (audio, video): a tutor or host role, and a student raised on stage
     * ("studenthandraise"), its microphone and camera; other roles nothing.
     */
    fun media(role: String): Pair<Boolean, Boolean> {
        val name = role.lowercase()
        return when {
            "tutor" in name || "host" in name || name == "studenthandraise" -> true to true
            else -> false to false
        }
    }

    /** The service ends the room (as the app's server asks it to): every member hears onRemovedFromRoom (roomWasEnded). */
    fun end(roomId: String, reason: String) = synchronized(this) {
        rooms[roomId]?.members?.toList()?.forEach { it.removedBy(null, reason, true) }
    }

    fun hlsUrl(roomId: String) = "https://hls.invalid/$roomId/master.m3u8"

    /** Every callback runs on the main thread, after the call that caused it has returned (and delayMs). */
    fun post(delayMs: Long = 0, block: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed(block, delayMs)
    }

    /** How long the service takes to reconnect once the device's network is back. */
    const val RECONNECT_MS = 1000L

    fun succeed(listener: HMSActionResultListener?) = post { listener?.onSuccess() }

    fun fail(listener: HMSActionResultListener?, action: String) {
        val error = notInRoom(action)
        post { listener?.onError(error) }
    }

    fun notInRoom(action: String) =
        HMSException(2001, "NotInRoom", action, "$action: not in a room", "The SDK has not joined a room, or the peer is not in it")

    fun disconnected() =
        HMSException(1003, "WebSocketConnectionLost", "reconnect", "Network connection lost", "The device's network went away; the SDK reconnects")

    fun badToken() =
        HMSException(400, "InvalidToken", "join", "invalid token", "The auth token names no room id or role", true)
}
