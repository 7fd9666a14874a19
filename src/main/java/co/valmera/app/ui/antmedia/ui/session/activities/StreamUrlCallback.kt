/*
 * Stores the stream URL from a room data response into the shared reference and starts playback
 * with it.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import kotlin.jvm.internal.Ref

class StreamUrlCallback(
    private val urlRef: Ref.ObjectRef<String>,
    private val fallbackUrl: String,
    private val activity: LiveSessionActivity
) {
    fun handleStreamUrl(response: HmsStreamUrlResponse?) {
        urlRef.element = response?.data ?: fallbackUrl
        // An empty URL from the response stays in the reference, but playback then uses
        // fallbackUrl.
        if ((urlRef.element ?: "").isNotEmpty())
            activity.startPlayback(urlRef.element)
        else activity.startPlayback(fallbackUrl)
    }
}
