/*
 * Logs an HMS session error and reports it to analytics. Then, by error code, it ends the session
 * with a message, keeps it open with a toast or offline notice, or does nothing more.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.R
import logging.AppLogger
import live.hms.video.error.HMSException
import analytics.AnalyticsErrorCode

class SessionErrorTask(
    private val error: HMSException,
    private val activity: LiveSessionActivity
) {
    fun run() {
        AppLogger.log("LiveSessionActivity", "HMS Session Error ${error.message}")
        activity.reportHmsError(error, AnalyticsErrorCode.HMS_STANDARD_ERR)
        // This message embeds the numeric code and is shown by the 400, online-1003 and terminal
        // branches.
        val appContextString = activity.getString(
            R.string.label_live_session_connectivity_error,
            error.code.toString()
        )

        when (error.code) {
            400 -> {
                activity.hideProgress()
                activity.isReconnecting = false
                activity.mLiveSessionViewModel.showError(appContextString)
                activity.finishSession()
            }
            // This code clears reconnecting but never finishes the session. Online, progress stays
            // visible with a toast. Offline, an error shows the slow-network text with the code
            // appended.
            1003 -> {
                activity.isReconnecting = false
                if (activity.isInternetConnected()) {
                    activity.showProgress()
                    activity.showToast(appContextString)
                } else {
                    activity.hideProgress()
                    val offlineMsg = activity.getString(R.string.network_slow_error_student)
                    activity.mLiveSessionViewModel.showError("$offlineMsg(${error.code})")
                }
            }
            in 4001..4005, 6000, 6004, 6002, 6008 -> {
                val rejoinMsg = activity.getString(R.string.rejoin_session)
                activity.hideProgress()
                activity.isReconnecting = false
                activity.mLiveSessionViewModel.showError(rejoinMsg)
                activity.finishSession()
            }
            else -> if (error.isTerminal) {
                activity.hideProgress()
                activity.isReconnecting = false
                activity.mLiveSessionViewModel.showError(appContextString)
                activity.finishSession()
            }
        }
    }
}
