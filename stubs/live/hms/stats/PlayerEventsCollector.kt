/*
 * Stand-in for the 100ms player statistics collector (live.hms.stats): it takes the SDK, the app's
 * ExoPlayer and a listener, as the app calls it. It measures nothing, so the listener hears
 * nothing.
 */
package live.hms.stats

import live.hms.stats.model.InitConfig
import live.hms.stats.model.PlayerStatsModel
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSSDK

interface PlayerStatsListener {
    fun onError(error: HMSException)
    fun onEventUpdate(playerStatsModel: PlayerStatsModel)
}

class PlayerEventsCollector(private val hmsSdk: HMSSDK?, private val initConfig: InitConfig) {
    private var player: Any? = null
    private var listener: PlayerStatsListener? = null

    /** The player is the app's ExoPlayer; it is only held. */
    fun setExoPlayer(exoPlayer: Any?) {
        player = exoPlayer
    }

    fun addStatsListener(listener: PlayerStatsListener) {
        this.listener = listener
    }

    fun removeStatsListener() {
        listener = null
    }
}
