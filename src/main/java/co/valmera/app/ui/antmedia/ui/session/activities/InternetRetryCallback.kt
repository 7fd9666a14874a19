package co.valmera.app.ui.antmedia.ui.session.activities

/**
 * Posted when the network status turns false: checks the connection again, and tells the user
 * when it is still down.
 */
class InternetRetryCallback(private val activity: LiveSessionActivity) : Runnable {
    override fun run() = activity.checkInternetConnection()
}
