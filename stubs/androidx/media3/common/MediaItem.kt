/*
 * Stand-in for androidx.media3.common.MediaItem (media3 is not served here): what to play, its URI
 * and, for a protected video, its DRM configuration (scheme and license URI). Only the members the
 * app calls.
 */
package androidx.media3.common

import android.net.Uri
import java.util.UUID

class MediaItem private constructor(@JvmField val localConfiguration: LocalConfiguration?) {

    class LocalConfiguration(@JvmField val uri: Uri, @JvmField val drmConfiguration: DrmConfiguration?)

    class DrmConfiguration private constructor(@JvmField val scheme: UUID, @JvmField val licenseUri: Uri?) {
        class Builder(private val scheme: UUID) {
            private var licenseUri: Uri? = null

            fun setLicenseUri(licenseUri: String?): Builder = apply { this.licenseUri = licenseUri?.let(Uri::parse) }

            fun build(): DrmConfiguration = DrmConfiguration(scheme, licenseUri)
        }
    }

    class Builder {
        private var uri: Uri? = null
        private var drmConfiguration: DrmConfiguration? = null

        fun setUri(uri: String?): Builder = apply { this.uri = uri?.let(Uri::parse) }

        fun setDrmConfiguration(drmConfiguration: DrmConfiguration?): Builder = apply { this.drmConfiguration = drmConfiguration }

        fun build(): MediaItem = MediaItem(uri?.let { LocalConfiguration(it, drmConfiguration) })
    }

    companion object {
        @JvmStatic
        fun fromUri(uri: String): MediaItem = Builder().setUri(uri).build()

        @JvmStatic
        fun fromUri(uri: Uri): MediaItem = MediaItem(LocalConfiguration(uri, null))
    }
}
