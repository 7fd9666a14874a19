/*
 * Binds a promo card: a LinearLayout root with an image, a title and two buttons, each found once
 * by id under the given view.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/layout_promo.xml, written by hand.
 */
class LayoutPromoBinding(
    val root: LinearLayout,
    val promoImage: ImageView,
    val promoTitle: TextView,
    val promoPrimaryButton: Button,
    val promoSecondaryButton: Button
) {
    /**
     * A wrong root type or any absent id makes bind throw, through the cast or a !!.
     */
    companion object {
        @JvmStatic
        fun bind(view: View): LayoutPromoBinding = LayoutPromoBinding(
            view as LinearLayout,
            view.findViewById(R.id.promo_image)!!,
            view.findViewById(R.id.promo_title)!!,
            view.findViewById(R.id.promo_primary_button)!!,
            view.findViewById(R.id.promo_secondary_button)!!
        )
    }
}
