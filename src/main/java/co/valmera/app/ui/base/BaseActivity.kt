/*
 * Base for the app's screens and their MvpView behaviour. Progress, errors and retry prompts are
 * shown as dialogs and toasts. A lazily built ActivityComponent fills each screen's injected
 * fields. vmFactory builds view models reflectively from the application's DataManager. At most
 * one progress dialog exists at a time, tracked in progress.
 */
package co.valmera.app.ui.base

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import b10.NetworkMonitor
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.di.component.ActivityComponent
import data.DataManager
import mvp.MvpView

abstract class BaseActivity : AppCompatActivity(), MvpView {
    /**
     * Built on first request, when the activity already has its application, which
     * ActivityComponent reads.
     */
    private val component by lazy { ActivityComponent(this) }
    /**
     * The progress dialog on screen, or null when none is shown.
     */
    private var progress: Dialog? = null

    fun getActivityComponent(): ActivityComponent = component

    /** Builds the screen's view models, which take the app's DataManager. */
    val vmFactory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        // The model class needs a public constructor taking exactly one DataManager; any other
        // shape throws from getConstructor.
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            modelClass.getConstructor(DataManager::class.java).newInstance((application as ValmeraApplication).dataManager)
    }

    fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    fun hideKeyboard() {
        // With no focused view there is no window token to hide from, so nothing happens.
        val focus = currentFocus ?: return
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(focus.windowToken, 0)
    }

    /** The packages that may not run beside the app (screen recorders ...); a screen that cares overrides it. */
    open fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {}

    override fun showProgress() {
        // Repeated calls don't stack dialogs. The dialog can't be cancelled, so only hideProgress
        // removes it.
        if (progress == null) {
            progress = AlertDialog.Builder(this).setView(ProgressBar(this)).setCancelable(false).show()
        }
    }

    override fun hideProgress() {
        progress?.dismiss()
        // Cleared so that the next showProgress builds a new dialog.
        progress = null
    }

    override fun isInternetConnected(): Boolean = NetworkMonitor.isConnected(this)

    override fun showErrorResource(resId: Int) = showToast(getString(resId))

    override fun showRetryPrompt(message: String?, retry: Runnable) {
        // A null message falls back to the generic error text. Retry runs the callback, and Cancel
        // only closes the dialog.
        AlertDialog.Builder(this)
            .setMessage(message ?: getString(R.string.something_went_wrong))
            .setPositiveButton(R.string.retry) { _, _ -> retry.run() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
