/*
 * Stand-in for firebase-crashlytics (com.google.firebase.crashlytics), which no registry here
 * serves: the members the app calls. Nothing is sent anywhere; the log lines and the exceptions it
 * is given are kept, in order.
 */
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val logs = mutableListOf<String>()
    val exceptions = mutableListOf<Throwable>()

    fun log(message: String) {
        logs += message
    }

    fun recordException(throwable: Throwable) {
        exceptions += throwable
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
