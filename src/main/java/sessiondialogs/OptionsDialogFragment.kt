package sessiondialogs

import androidx.fragment.app.DialogFragment

/** The session's options dialog. */
class OptionsDialogFragment : DialogFragment() {

    /** The screen that hosts the options. */
    interface Listener
}
