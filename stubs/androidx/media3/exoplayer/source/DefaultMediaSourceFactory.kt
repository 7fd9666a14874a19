/*
 * Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory (media3 is not served
 * here): keeps the provider of DRM session managers it is given.
 */
package androidx.media3.exoplayer.source

import android.content.Context
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider

class DefaultMediaSourceFactory(context: Context) {
    private var drmSessionManagerProvider: DrmSessionManagerProvider? = null

    fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider?): DefaultMediaSourceFactory =
        apply { drmSessionManagerProvider = provider }
}
