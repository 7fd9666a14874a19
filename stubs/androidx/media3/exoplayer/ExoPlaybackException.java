/*
 * Stand-in for androidx.media3.exoplayer.ExoPlaybackException (media3 is not served by any
 * registry here): a playback error with its type and the exception behind it. Java, as the
 * library's, so that its TYPE_* constants import as static fields.
 */
package androidx.media3.exoplayer;

import androidx.media3.common.PlaybackException;
import java.io.IOException;

public final class ExoPlaybackException extends PlaybackException {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;
    public static final int TYPE_REMOTE = 3;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause, int errorCode) {
        super(cause.getMessage(), cause, errorCode);
        this.type = type;
    }

    /** An error of the media source: the stream could not be loaded. */
    public static ExoPlaybackException createForSource(IOException cause, int errorCode) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, errorCode);
    }

    public IOException getSourceException() {
        if (type != TYPE_SOURCE) throw new IllegalStateException();
        return (IOException) getCause();
    }

    public Exception getRendererException() {
        if (type != TYPE_RENDERER) throw new IllegalStateException();
        return (Exception) getCause();
    }

    public RuntimeException getUnexpectedException() {
        if (type != TYPE_UNEXPECTED) throw new IllegalStateException();
        return (RuntimeException) getCause();
    }
}
