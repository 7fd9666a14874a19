/*
 * Stand-in for androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider (media3 is not
 * served here): a session manager for the item's DRM configuration, which holds the scheme and the
 * license URI.
 */
package androidx.media3.exoplayer.drm

import androidx.media3.common.MediaItem

class DefaultDrmSessionManagerProvider : DrmSessionManagerProvider {
    private class Manager(val drmConfiguration: MediaItem.DrmConfiguration?) : DrmSessionManager

    override fun get(mediaItem: MediaItem): DrmSessionManager = Manager(mediaItem.localConfiguration?.drmConfiguration)
}
