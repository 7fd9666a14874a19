package mvp

import androidx.annotation.StringRes

/**
 * What every screen gives its presenter.
 */
interface MvpView {
    fun showProgress()
    fun hideProgress()
    fun isInternetConnected(): Boolean
    fun showErrorResource(@StringRes resId: Int)

    /**
     * Shows why a request failed, with a retry that runs retry.
     */
    fun showRetryPrompt(message: String?, retry: Runnable)
}
