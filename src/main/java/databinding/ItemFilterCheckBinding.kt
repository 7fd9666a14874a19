/*
 * Binds one filter checkbox layout: a LinearLayout root, an inner LinearLayout found by root_ll, a
 * name text and a CheckBox. inflate resolves layout params against the given parent and adds the
 * root only on request.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/item_filter_check.xml, written by hand.
 */
class ItemFilterCheckBinding(
    val root: LinearLayout,
    val rootLl: LinearLayout,
    val filterName: TextView,
    val filterCheckbox: CheckBox
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemFilterCheckBinding {
            val root = inflater.inflate(R.layout.item_filter_check, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * findViewById checks the view it is called on before its children. If the root itself
         * carried id root_ll, rootLl would be the same object as root.
         */
        @JvmStatic
        fun bind(view: View): ItemFilterCheckBinding = ItemFilterCheckBinding(
            view as LinearLayout,
            view.findViewById(R.id.root_ll)!!,
            view.findViewById(R.id.filter_name)!!,
            view.findViewById(R.id.filter_checkbox)!!
        )
    }
}
