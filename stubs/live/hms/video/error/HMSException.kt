/*
 * Stand-in for the 100ms SDK's HMSException (live.hms.video.error): the error its listeners are
 * handed. The stand-in room raises it for a token it can't read and for calls made outside a room.
 */
package live.hms.video.error

class HMSException(
    val code: Int,
    val name: String,
    val action: String,
    override val message: String,
    val description: String,
    val isTerminal: Boolean = false
) : Exception(message) {

    /** The error's fields for an analytics event. */
    fun toAnalyticsProperties(): HashMap<String, Any> = hashMapOf(
        "error_code" to code,
        "error_name" to name,
        "error_action" to action,
        "error_message" to message,
        "error_description" to description,
        "is_terminal" to isTerminal
    )
}
