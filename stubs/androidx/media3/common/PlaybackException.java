/*
 * Stand-in for androidx.media3.common.PlaybackException (media3 is not served by any registry
 * here): an error of playback with its error code. Java, as the library's.
 */
package androidx.media3.common;

import androidx.annotation.Nullable;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;

    public final int errorCode;

    public PlaybackException(@Nullable String message, @Nullable Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
