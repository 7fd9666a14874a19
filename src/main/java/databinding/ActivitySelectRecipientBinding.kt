/*
 * Binds the recipient-selection screen's LinearLayout root, filter button and ListView. inflate
 * builds the tree with no parent, and bind resolves the two child views by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import co.valmera.app.R

/**
 * Binding of layout/activity_select_recipient.xml, written by hand.
 */
class ActivitySelectRecipientBinding(
    val root: LinearLayout,
    val btnFilter: Button,
    val lvRecipients: ListView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivitySelectRecipientBinding = bind(inflater.inflate(R.layout.activity_select_recipient, null, false))

        /**
         * The root cast runs before either lookup. Passing a non-LinearLayout throws
         * ClassCastException, and a missing btn_filter or lv_recipients throws
         * NullPointerException.
         */
        @JvmStatic
        fun bind(view: View): ActivitySelectRecipientBinding = ActivitySelectRecipientBinding(
            view as LinearLayout,
            view.findViewById(R.id.btn_filter)!!,
            view.findViewById(R.id.lv_recipients)!!
        )
    }
}
