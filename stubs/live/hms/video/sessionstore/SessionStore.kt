/*
 * Stand-in for the 100ms SDK's session store (live.hms.video.sessionstore): keys with JSON values
 * kept by the room. A value set at one SDK instance reaches every instance of the room that
 * listens to its key, the setter's own included; a new listener hears the current values of its
 * keys that are set.
 */
package live.hms.video.sessionstore

import com.google.gson.Gson
import com.google.gson.JsonElement
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HmsRooms
import live.hms.video.sdk.KeyListener

interface HMSKeyChangeListener {
    fun onKeyChanged(key: String, value: JsonElement?)
}

class HmsSessionStore internal constructor(private val sdk: HMSSDK) {

    /** value is any object Gson can write, or a JsonElement; null removes the key. */
    fun set(key: String, value: Any?, hmsActionResultListener: HMSActionResultListener? = null) {
        val element = (value as? JsonElement ?: value?.let { Gson().toJsonTree(it) })?.takeUnless { it.isJsonNull }
        synchronized(HmsRooms) {
            val room = sdk.joinedRoom ?: return HmsRooms.fail(hmsActionResultListener, "set")
            if (element == null) room.store.remove(key) else room.store[key] = element
            room.keyListeners.filter { key in it.keys }.forEach { deliver(it, key, element) }
        }
        HmsRooms.succeed(hmsActionResultListener)
    }

    fun addKeyChangeListener(
        forKeys: List<String>,
        keyChangeListener: HMSKeyChangeListener,
        hmsActionResultListener: HMSActionResultListener? = null
    ) {
        synchronized(HmsRooms) {
            val room = sdk.joinedRoom ?: return HmsRooms.fail(hmsActionResultListener, "addKeyChangeListener")
            val registration = KeyListener(sdk, forKeys.toList(), keyChangeListener)
            room.keyListeners += registration
            forKeys.forEach { key -> room.store[key]?.let { deliver(registration, key, it) } }
        }
        HmsRooms.succeed(hmsActionResultListener)
    }

    fun removeKeyChangeListener(keyChangeListener: HMSKeyChangeListener) {
        synchronized(HmsRooms) {
            sdk.joinedRoom?.keyListeners?.removeAll { it.listener === keyChangeListener }
        }
    }

    private fun deliver(registration: KeyListener, key: String, value: JsonElement?) {
        val room = sdk.joinedRoom ?: return
        HmsRooms.post { if (registration in room.keyListeners) registration.listener.onKeyChanged(key, value) }
    }
}
