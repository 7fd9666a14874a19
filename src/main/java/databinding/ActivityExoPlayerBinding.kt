/*
 * Holds the FrameLayout root and the PlayerView that ExoPlayerActivity attaches its player to,
 * found by id in bind after inflate.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import co.valmera.app.R

/**
 * Binding of layout/activity_exo_player.xml, written by hand.
 */
class ActivityExoPlayerBinding(
    val root: FrameLayout,
    val playerView: PlayerView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityExoPlayerBinding = bind(inflater.inflate(R.layout.activity_exo_player, null, false))

        /**
         * Throws if the root is not a FrameLayout or player_view is missing.
         */
        @JvmStatic
        fun bind(view: View): ActivityExoPlayerBinding = ActivityExoPlayerBinding(
            view as FrameLayout,
            view.findViewById(R.id.player_view)!!
        )
    }
}
