/*
 * Holds the online player layout's root, PlayerView and watermark image. bind fills them from an
 * already inflated tree, and inflate creates that tree without a parent first. Because the
 * constructor is public, callers may also pass the three views in directly, with no lookup.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.ui.PlayerView
import co.valmera.app.R

/**
 * Binding of layout/activity_online_exo_player.xml, written by hand.
 */
class ActivityOnlineExoPlayerBinding(
    val root: ConstraintLayout,
    val playerView: PlayerView,
    val ivExoWatermark: ImageView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityOnlineExoPlayerBinding =
            bind(inflater.inflate(R.layout.activity_online_exo_player, null, false))

        /**
         * The arguments are evaluated in order: first the ConstraintLayout cast, then player_view,
         * then iv_exo_watermark. The first failure throws and no binding is returned.
         */
        @JvmStatic
        fun bind(view: View): ActivityOnlineExoPlayerBinding = ActivityOnlineExoPlayerBinding(
            view as ConstraintLayout,
            view.findViewById(R.id.player_view)!!,
            view.findViewById(R.id.iv_exo_watermark)!!
        )
    }
}
