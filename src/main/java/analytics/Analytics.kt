/*
 * Sends named events to Firebase Analytics and stores every parameter value as a string in a
 * Bundle; sendEvent and trackEvent first drop null parameters, then hand over to logEvent.
 */
package analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object Analytics {
    fun logEvent(name: String, params: HashMap<String, Any>, context: Context) {
        val bundle = Bundle()
        // toString turns non-string values into text, so 3 arrives as "3" and true as "true".
        params.forEach { (key, value) -> bundle.putString(key, value.toString()) }
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle)
    }

    /** logEvent for parameters that may be missing: a missing one is left out. */
    fun sendEvent(name: String, params: Map<String, Any?>, context: Context) =
        logEvent(name, HashMap(params.filterValues { it != null }.mapValues { it.value!! }), context)

    fun trackEvent(name: String, params: Map<String, Any?>, context: Context) = sendEvent(name, params, context)
}
