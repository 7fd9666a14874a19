/*
 * Stand-in for androidx.media3.common.C (media3 is not served here): the constants the app names,
 * the UUID of the Widevine DRM scheme, the video track type and the unset time.
 */
package androidx.media3.common

import java.util.UUID

object C {
    @JvmField
    val WIDEVINE_UUID: UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

    const val TRACK_TYPE_VIDEO = 2

    const val TIME_UNSET = Long.MIN_VALUE + 1
}
