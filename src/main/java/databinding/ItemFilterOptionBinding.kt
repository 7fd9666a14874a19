/*
 * Binds one filter option layout: a LinearLayout root, an inner LinearLayout found by
 * ll_app_downloads_option, and an option text. inflate resolves layout params against the parent
 * and attaches only on request.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/item_filter_option.xml, written by hand.
 */
class ItemFilterOptionBinding(
    val root: LinearLayout,
    val llAppDownloadsOption: LinearLayout,
    val tvOptionText: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemFilterOptionBinding {
            val root = inflater.inflate(R.layout.item_filter_option, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * findViewById checks the root before its children. If the root itself had id
         * ll_app_downloads_option, both LinearLayout fields would be one object.
         */
        @JvmStatic
        fun bind(view: View): ItemFilterOptionBinding = ItemFilterOptionBinding(
            view as LinearLayout,
            view.findViewById(R.id.ll_app_downloads_option)!!,
            view.findViewById(R.id.tv_option_text)!!
        )
    }
}
