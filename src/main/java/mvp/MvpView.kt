package mvp

/**
 * What every screen gives its presenter.
 */
interface MvpView
