/*
 * Stand-in for androidx.media3.common.VideoSize (media3 is not served here): the width and height
 * of the video being played, in pixels.
 */
package androidx.media3.common

class VideoSize(@JvmField val width: Int, @JvmField val height: Int)
