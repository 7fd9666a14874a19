/*
 * Shows a platform Toast with the activity as context, passing message and duration straight to
 * Toast.makeText.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.widget.Toast

class ToastMessageCoroutine(
    private val activity: LiveSessionActivity,
    private val message: String,
    private val duration: Int,

    ) {
    operator fun invoke() {
        Toast.makeText(activity, message, duration).show()
    }
}
