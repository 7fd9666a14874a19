package util

/** The live session's type as the server gives it. */
class LiveSessionType private constructor() {
    /** The type's number ("1" is 1); UNKNOWN for one that isn't a number. */
    fun parseType(type: String): Int = type.trim().toIntOrNull() ?: UNKNOWN

    companion object {
        const val UNKNOWN = -1
        private val instance = LiveSessionType()

        @JvmStatic
        fun getInstance() = instance
    }
}
