/*
 * Stand-in for androidx.media3.common.util.Size (media3 is not served here): a width and a height
 * in pixels.
 */
package androidx.media3.common.util

class Size(val width: Int, val height: Int)
