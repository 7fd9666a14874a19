/*
 * Shows an in-layout toast for a while. After 800 ms it sets the message and shows the container.
 * It shows or hides the icon according to iconRes, tints the icon white, and hides the container
 * 3000 ms later. The method suspends, so it must run in a coroutine. Cancelling it during either
 * delay skips the remaining steps and can leave the container visible.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.graphics.PorterDuff
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import extensions.hide
import extensions.show
import co.valmera.app.R
import kotlinx.coroutines.delay

class CustomToastCoroutine(
    private val activity: LiveSessionActivity,
    private val message: String,
    private val iconRes: Int?,

    ) {
    suspend operator fun invoke() {
        delay(800)

        activity.binding?.toastText?.text = message
        activity.binding?.toastContainer?.show()



        // A null or negative iconRes hides the icon; a toast with an icon shows it again.
        if (iconRes != null && iconRes > 0) {
            activity.binding?.toastIcon?.show()
            activity.binding?.toastIcon?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    activity.resources,
                    iconRes,
                    activity.theme
                )
            )
        } else {
            activity.binding?.toastIcon?.hide()
        }
        // The white tint is set on every call, so a hidden icon also gets it.
        activity.binding?.toastIcon?.setColorFilter(
            ContextCompat.getColor(activity, R.color.white),
            PorterDuff.Mode.SRC_IN
        )
        delay(3000)
        activity.binding?.toastContainer?.hide()

    }
}
