/*
 * Builds a read-only settings panel. newSettings packs the flags into a boolean array in the
 * fragment's arguments, and onCreateView reads that array back and adds one disabled check box per
 * entry in LABELS. The array and LABELS are matched by index, so the fragment has to be created
 * through newSettings.
 */
package m8

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import co.valmera.app.R
import databinding.FragmentLivePanelBinding

/** The settings panel: the class's settings, each a row that is ticked when it is on. */
class LiveSettingsFactory : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentLivePanelBinding.inflate(inflater, container, false).apply {
            panelTitle.setText(R.string.label_settings)
            panelList.visibility = View.GONE
            // The !! and requireArguments fail if the fragment was not made by newSettings. The
            // array has seven entries, one per label.
            val on = requireArguments().getBooleanArray(SETTINGS)!!
            LABELS.forEachIndexed { i, label ->
                root.addView(CheckBox(inflater.context).apply {
                    setText(label)
                    // on[i] is paired with LABELS by position, so reordering either one alone
                    // mislabels the rows.
                    isChecked = on[i]
                    // Disabled, so a tap changes nothing; the panel only reports the settings.
                    isEnabled = false
                })
            }
        }.root

    companion object {
        private const val SETTINGS = "settings"
        private val LABELS = intArrayOf(
            R.string.label_chat, R.string.label_polls, R.string.label_recording, R.string.label_screen_share,
            R.string.label_viewers, R.string.label_front_camera, R.string.label_restricted
        )

        /**
         * cameraFacing is 1 for the front camera and 0 for the back one. The fourth flag (false at
         * the one caller) is not shown.
         */
        @JvmStatic
        fun newSettings(
            chatEnabled: Boolean,
            pollsEnabled: Boolean,
            recording: Boolean,
            @Suppress("UNUSED_PARAMETER") fourth: Boolean,
            screenShareAvailable: Boolean,
            viewersAllowed: Boolean,
            cameraFacing: Int,
            restricted: Boolean
        ) = LiveSettingsFactory().apply {
            arguments = Bundle().apply {
                // The order must match LABELS. cameraFacing 1 becomes true and any other value
                // false. The fourth parameter is not stored.
                putBooleanArray(SETTINGS, booleanArrayOf(
                    chatEnabled, pollsEnabled, recording, screenShareAvailable, viewersAllowed,
                    cameraFacing == 1, restricted
                ))
            }
        }
    }
}
