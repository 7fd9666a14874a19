/*
 * Stand-in for the 100ms player statistics models (live.hms.stats.model): the collector's config
 * (how often it would report, in ms) and a report.
 */
package live.hms.stats.model

data class InitConfig(val eventRate: Long)

data class PlayerStatsModel(
    val bitrate: Long = 0,
    val bufferedDuration: Long = 0,
    val droppedFrames: Int = 0,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val distanceFromLive: Long = 0
)
