/*
 * One shared instance, from instance(), opens the system chooser for a plain-text ACTION_SEND so
 * the user picks an app to receive text.
 */
package ej

import android.content.Context
import android.content.Intent

class ShareUtils private constructor() {
    /** Offers the apps that share text. */
    fun share(context: Context, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(send, null))
    }

    companion object {
        private val instance = ShareUtils()

        @JvmStatic
        fun instance() = instance
    }
}
