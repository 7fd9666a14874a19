/*
 * Stand-in for androidx.media3.exoplayer.drm.DrmSessionManager (media3 is not served here): the
 * type only; no license is ever requested, since no renderer is rebuilt.
 */
package androidx.media3.exoplayer.drm

interface DrmSessionManager
