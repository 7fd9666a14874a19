/*
 * Binds one row layout with a title and a detail text under a LinearLayout root. inflate resolves
 * layout params against the given parent, then adds the root only if attachToParent is true and
 * parent is non-null.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/item_live_row.xml, written by hand.
 */
class ItemLiveRowBinding(
    val root: LinearLayout,
    val rowTitle: TextView,
    val rowDetail: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemLiveRowBinding {
            val root = inflater.inflate(R.layout.item_live_row, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The cast runs before the two lookups, so a wrong root type fails before any id is
         * searched.
         */
        @JvmStatic
        fun bind(view: View): ItemLiveRowBinding = ItemLiveRowBinding(
            view as LinearLayout,
            view.findViewById(R.id.row_title)!!,
            view.findViewById(R.id.row_detail)!!
        )
    }
}
