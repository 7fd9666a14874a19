package analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object Analytics {
    fun logEvent(name: String, params: HashMap<String, Any>, context: Context) {
        val bundle = Bundle()
        params.forEach { (key, value) -> bundle.putString(key, value.toString()) }
        FirebaseAnalytics.getInstance(context).logEvent(name, bundle)
    }
}
