package logging

import android.util.Log

/**
 * The app's log, by tag: debug lines (d, debug, log) and errors (e, error).
 */
object AppLogger {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun debug(tag: String, message: String) = d(tag, message)

    @JvmStatic
    fun log(tag: String, message: String) = d(tag, message)

    @JvmStatic
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    @JvmStatic
    fun error(tag: String, message: String) = e(tag, message)
}
