/*
 * Stand-in for androidx.media3.common.Format (media3 is not served here): a video track's width
 * and height in pixels and its bitrate in bits per second.
 */
package androidx.media3.common

class Format(@JvmField val width: Int, @JvmField val height: Int, @JvmField val bitrate: Int)
