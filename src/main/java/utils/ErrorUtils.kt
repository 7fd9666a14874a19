package utils

import com.google.firebase.crashlytics.FirebaseCrashlytics

object ErrorUtils {
    /** Logs the exception and records it in the crash reports. */
    @JvmStatic
    fun logException(e: Exception) {
        Logger.logException(e)
        FirebaseCrashlytics.getInstance().recordException(e)
    }
}
