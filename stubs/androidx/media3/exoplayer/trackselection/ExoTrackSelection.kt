/*
 * Stand-in for androidx.media3.exoplayer.trackselection.ExoTrackSelection (media3 is not served
 * here): the type and its Factory type only.
 */
package androidx.media3.exoplayer.trackselection

interface ExoTrackSelection {
    interface Factory
}
