/*
 * Wraps the activity's DRM player setup as a suspend callable: invoking it passes the stored
 * session manager and track-selection factory to setupDrmPlayer on the activity.
 */
package co.valmera.app.ui.common.offline.player

import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.trackselection.ExoTrackSelection

class InitPlayerDrmCoroutine(private val activity: ExoPlayerActivity,
                             private val manager: DrmSessionManager,
                             private val factory: ExoTrackSelection.Factory) {

    suspend operator fun invoke() {
        activity.setupDrmPlayer(manager, factory)
    }
}
