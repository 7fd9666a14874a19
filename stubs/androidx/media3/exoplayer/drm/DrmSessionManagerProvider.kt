/*
 * Stand-in for androidx.media3.exoplayer.drm.DrmSessionManagerProvider (media3 is not served
 * here): gives the DRM session manager for a media item.
 */
package androidx.media3.exoplayer.drm

import androidx.media3.common.MediaItem

fun interface DrmSessionManagerProvider {
    fun get(mediaItem: MediaItem): DrmSessionManager
}
