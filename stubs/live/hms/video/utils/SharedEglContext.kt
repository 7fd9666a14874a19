/*
 * Stand-in for the 100ms SDK's SharedEglContext (live.hms.video.utils): the EGL context that the
 * app hands its renderer views. Nothing renders here, so it is an empty context.
 */
package live.hms.video.utils

import org.webrtc.EglBase

object SharedEglContext {
    val context: EglBase.Context = object : EglBase.Context {}
}
