/*
 * Handles the buttons of a network-retry dialog. The positive button dismisses the dialog and
 * refetches player data only once the network is back; otherwise it keeps the dialog open and
 * shows a toast. The negative button dismisses the dialog and exits the player.
 */
package co.valmera.app.ui.common.offline.player

import co.valmera.app.R
import dialogs.ProgressDialog
import listeners.DialogButtonListener

class NetworkRetryListener(private val progressDialog: ProgressDialog,
                            private val activity: ExoPlayerActivity
) : DialogButtonListener {
    override fun onPositive() {
        when{
            activity.isInternetConnected() -> {
                progressDialog.dismiss()
                activity.viewModel.fetchPlayerData(activity.videoDetails?.getPlayUrl(), activity.videoDetails?.getDrmLicenseUrl())
            }
            else -> activity.showToast(activity.getString(R.string.no_network_connectivity))
        }
    }

    override fun onNegative() {
        progressDialog.dismiss()
        activity.exitPlayer()
    }

}
