/*
 * Wraps an already inflated tabs view holding three text views, built by bind only.
 */
package databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/layout_live_session_tabs.xml, written by hand.
 */
class LayoutLiveSessionTabsBinding(
    val root: LinearLayout,
    val chatTab: TextView,
    val pollsTab: TextView,
    val courseTab: TextView
) {
    companion object {
        /**
         * The field names differ from their ids: chatTab comes from tvLiveSessionChatHeader,
         * pollsTab from tvLiveSessionChatPolls, and courseTab from tvLiveSessionCourse.
         */
        @JvmStatic
        fun bind(view: View): LayoutLiveSessionTabsBinding = LayoutLiveSessionTabsBinding(
            view as LinearLayout,
            view.findViewById(R.id.tvLiveSessionChatHeader)!!,
            view.findViewById(R.id.tvLiveSessionChatPolls)!!,
            view.findViewById(R.id.tvLiveSessionCourse)!!
        )
    }
}
