package utils

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds which packages of a blocked list (screen recorders and the like) are installed here.
 */
class BlockedPackagesChecker(private val context: Context) {

    interface Callback {
        fun onHarmfulPackages(harmfulPackageNames: List<String>)
    }

    /**
     * Reads the installed packages off the main thread, then hands callback the blocked ones among
     * them, in the list's order: an empty list when none is installed.
     */
    suspend fun check(blockedPackages: List<String>, callback: Callback) {
        val installed = withContext(Dispatchers.IO) {
            @Suppress("DEPRECATION")
            context.packageManager.getInstalledPackages(0).map { it.packageName }.toSet()
        }
        callback.onHarmfulPackages(blockedPackages.filter { it in installed })
    }
}
