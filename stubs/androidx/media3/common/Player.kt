/*
 * Placeholder for androidx.media3's Player (media3 is not served by any registry here), the type
 * that PlayerView shows; the media3 stand-in gives it its members.
 */
package androidx.media3.common

interface Player
