package co.valmera.app.ui.base

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R
import co.valmera.app.di.component.ActivityComponent
import mvp.MvpView

abstract class BaseActivity : AppCompatActivity(), MvpView {
    private val component by lazy { ActivityComponent(this) }
    private var progress: Dialog? = null

    fun getActivityComponent(): ActivityComponent? = component

    override fun showProgress() {
        if (progress == null) {
            progress = AlertDialog.Builder(this).setView(ProgressBar(this)).setCancelable(false).show()
        }
    }

    override fun hideProgress() {
        progress?.dismiss()
        progress = null
    }

    @Suppress("DEPRECATION")
    override fun isInternetConnected(): Boolean =
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    override fun showErrorResource(resId: Int) = showToast(getString(resId))

    override fun showRetryPrompt(message: String?, retry: Runnable) {
        AlertDialog.Builder(this)
            .setMessage(message ?: getString(R.string.something_went_wrong))
            .setPositiveButton(R.string.retry) { _, _ -> retry.run() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    fun showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
