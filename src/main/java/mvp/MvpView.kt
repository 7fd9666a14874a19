package mvp

import androidx.annotation.StringRes

/**
 * What every screen gives its presenter.
 */
interface MvpView {
    fun showProgress()
    fun hideProgress()
    fun isNetworkAvailable(): Boolean
    fun showErrorResource(@StringRes resId: Int)
}
