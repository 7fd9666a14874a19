/*
 * Stand-in for androidx.media3's PlayerView (media3 is not served by any registry here): a frame
 * holding a video surface (a plain SurfaceView, which draws nothing here), the player it shows
 * and its resize mode. Java, as the library's, so that callers may write both
 * `resizeMode = ...` and `setResizeMode(...)`.
 */
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private final SurfaceView surfaceView;
    @Nullable private Player player;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }

    /** Hands the video surface over from the player shown before to this one. */
    public void setPlayer(@Nullable Player player) {
        if (this.player == player) return;
        if (this.player != null) this.player.clearVideoSurfaceView(surfaceView);
        this.player = player;
        if (player != null) player.setVideoSurfaceView(surfaceView);
    }

    public int getResizeMode() {
        return resizeMode;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    @Nullable
    public View getVideoSurfaceView() {
        return surfaceView;
    }
}
