package listeners

import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener

/**
 * Hears the live session's HLS player (player.LiveExoPlayer): its player events (first frame,
 * video size, errors) and its analytics events (audio errors).
 */
interface SessionEventListener : Player.Listener, AnalyticsListener
