/*
 * Gathers the figures once, when the dialog is created, and shows them as plain text. They do not
 * update while the dialog stays open.
 */
package o8

import android.app.Dialog
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.getSystemService
import androidx.fragment.app.DialogFragment
import co.valmera.app.R

/** Technical figures of the playback: device, screen, network and the player's size. */
class StatsForNerdsDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val screen = resources.displayMetrics.run { "${widthPixels}x$heightPixels" }
        @Suppress("DEPRECATION")
        val network = requireContext().getSystemService<ConnectivityManager>()?.activeNetworkInfo?.typeName
        // Looks up the player view in the hosting activity. Before layout its size reads 0x0, and
        // without the view a dash is shown.
        val player = activity?.findViewById<View>(R.id.player_view)?.run { "${width}x$height" }
        val stats = getString(
            R.string.stats_for_nerds_text, Build.MODEL, Build.VERSION.RELEASE, screen,
            network ?: "-", player ?: "-"
        )
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.stats_for_nerds)
            .setMessage(stats)
            .setPositiveButton(R.string.close, null)
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance() = StatsForNerdsDialog()
    }
}
