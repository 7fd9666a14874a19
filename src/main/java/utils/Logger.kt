/*
 * Sends exceptions and debug messages to Android's log, with exceptions under one tag.
 */
package utils

import android.util.Log

object Logger {
    @JvmStatic
    fun logException(e: Exception) {
        Log.e("Valmera", e.message, e)
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
