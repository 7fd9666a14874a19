/*
 * Binds the tablet promo banner: a FrameLayout root and its close_button image, looked up once;
 * bind throws if the cast or lookup fails.
 */
package databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import co.valmera.app.R

/**
 * Binding of layout/layout_tablet_promo_banner.xml, written by hand.
 */
class LayoutTabletPromoBannerBinding(
    val root: FrameLayout,
    val closeButton: ImageView
) {
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutTabletPromoBannerBinding = LayoutTabletPromoBannerBinding(
            view as FrameLayout,
            view.findViewById(R.id.close_button)!!
        )
    }
}
