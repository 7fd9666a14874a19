/*
 * Does the same blocked-package handling as HarmfulPackagesCallback, for OnlineExoPlayerActivity.
 * With an active scope and a non-empty list, it logs a "recording" analytics event with the
 * comma-joined names and notifies the activity. It then shows a warning that cannot be cancelled,
 * lists one name per line, and finishes the activity when OK is pressed.
 */
package co.valmera.app.ui.common.offline.player

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import co.valmera.app.R
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import utils.BlockedPackagesChecker

class OnlineHarmfulPackagesCallback(
    private val scope: CoroutineScope,
    private val activity: OnlineExoPlayerActivity
) : BlockedPackagesChecker.Callback {
    override fun onHarmfulPackages(harmfulPackageNames: List<String>) {
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
            val bundle = Bundle()
            bundle.putString("app_name", harmfulPackageNames.joinToString())
            firebaseAnalytics.logEvent(
                "recording",
                bundle
            )
            activity.onHarmfulAppsDetected()
            AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(
                    activity.getString(R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString(
                        "\n"
                    )
                )
                .setCancelable(false)
                .setPositiveButton(R.string.okay) { di, _ ->
                    di?.dismiss()
                    activity.finish()
                }
                .show()
        } else {
            // This branch runs both when nothing was found and when the scope is no longer active,
            // so the log line alone does not prove the list was empty.
            Log.v(OnlineExoPlayerActivity::class.java.simpleName, "No harmful Package Found!")
        }
    }
}
