/*
 * Handles a blocked-package check result for ExoPlayerActivity. It acts only when the scope is
 * still active and the list is non-empty; otherwise it does nothing. It logs a "recording"
 * analytics event that carries the comma-joined names and notifies the activity. It then shows a
 * warning that cannot be cancelled and lists one name per line. The dialog's only button finishes
 * the activity.
 */
package co.valmera.app.ui.common.offline.player

import android.app.AlertDialog
import android.os.Bundle
import co.valmera.app.R
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import utils.BlockedPackagesChecker

class HarmfulPackagesCallback(
    private val scope: CoroutineScope,
    private val activity: ExoPlayerActivity,
) : BlockedPackagesChecker.Callback {
    override fun onHarmfulPackages(harmfulPackageNames: List<String>) {
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
            val bundle = Bundle()
            bundle.putString("app_name",harmfulPackageNames.joinToString ())
            firebaseAnalytics.logEvent(
                "recording",
                bundle
            )
            activity.onHarmfulAppsDetected()
            AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(activity.getString(R.string.please_uninstall_following_apps)+ harmfulPackageNames.joinToString("\n"))
                .setCancelable(false)
                .setPositiveButton(R.string.okay) { di, _ ->
                    di?.dismiss()
                    activity.finish()
                }
                .show()
        }
    }
}
