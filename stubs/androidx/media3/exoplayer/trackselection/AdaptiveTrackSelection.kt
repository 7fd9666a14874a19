/*
 * Stand-in for androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection (media3 is not
 * served here): its Factory only, which a track selector is built with.
 */
package androidx.media3.exoplayer.trackselection

class AdaptiveTrackSelection private constructor() : ExoTrackSelection {
    class Factory : ExoTrackSelection.Factory
}
