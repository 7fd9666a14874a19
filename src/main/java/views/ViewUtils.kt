/*
 * Shows or hides a view by setting its visibility flag.
 */
package views

import android.view.View

object ViewUtils {
    @JvmStatic
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(view: View) {
        // GONE also removes the view's space from layout.
        view.visibility = View.GONE
    }
}
