/*
 * Binds one chat message layout: sender, message and time texts under a LinearLayout root. inflate
 * resolves the root's layout params against the given parent and attaches it only when asked.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R

/**
 * Binding of layout/item_chat_message.xml, written by hand.
 */
class ItemChatMessageBinding(
    val root: LinearLayout,
    val tvSender: TextView,
    val tvMessage: TextView,
    val tvTime: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemChatMessageBinding {
            // A RecyclerView adapter passes the RecyclerView as parent and false. The row then
            // gets proper layout params without being added, which RecyclerView does itself;
            // passing true there would throw.
            val root = inflater.inflate(R.layout.item_chat_message, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): ItemChatMessageBinding = ItemChatMessageBinding(
            view as LinearLayout,
            view.findViewById(R.id.tv_sender)!!,
            view.findViewById(R.id.tv_message)!!,
            view.findViewById(R.id.tv_time)!!
        )
    }
}
