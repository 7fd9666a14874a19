/*
 * Stand-in for androidx.media3.exoplayer.trackselection.DefaultTrackSelector (media3 is not served
 * here): keeps the track-selection factory it is built with.
 */
package androidx.media3.exoplayer.trackselection

import android.content.Context

class DefaultTrackSelector(context: Context, private val trackSelectionFactory: ExoTrackSelection.Factory)
