/*
 * Stand-in for androidx.media3.exoplayer.analytics.AnalyticsListener (media3 is not served here):
 * the audio error callbacks the app overrides, with the time of the event. No renderer is rebuilt,
 * so the stand-in player never reports them.
 */
package androidx.media3.exoplayer.analytics

interface AnalyticsListener {
    /** When the event happened: the clock's time and the playback position, in milliseconds. */
    class EventTime(@JvmField val realtimeMs: Long, @JvmField val currentPlaybackPositionMs: Long)

    fun onAudioCodecError(eventTime: EventTime, audioCodecError: Exception) {}

    fun onAudioSinkError(eventTime: EventTime, audioSinkError: Exception) {}
}
