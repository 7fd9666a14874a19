/*
 * Binds the live chat fragment layout: a pinned text, three RecyclerViews, a notice text, an input
 * field and a send button. inflate takes the container and an attach flag, so the root can get
 * layout params from that container. It then hands the layout root to bind.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/**
 * Binding of layout/fragment_live_chat.xml, written by hand.
 */
class FragmentLiveChatBinding(
    val root: LinearLayout,
    val chatPinned: TextView,
    val chatMessages: RecyclerView,
    val pollOptions: RecyclerView,
    val pollResults: RecyclerView,
    val chatNotice: TextView,
    val chatInput: EditText,
    val chatSend: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentLiveChatBinding {
            // attachToRoot is always false here, so inflate returns the layout root rather than
            // the parent. That keeps bind's LinearLayout cast valid. The XML's layout_ attributes
            // are still resolved against parent when one is given.
            val root = inflater.inflate(R.layout.fragment_live_chat, parent, false)
            // When attachToParent is true and parent is non-null, the view is added; when parent
            // is null, nothing is added and no error is raised.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(view: View): FragmentLiveChatBinding = FragmentLiveChatBinding(
            view as LinearLayout,
            view.findViewById(R.id.chat_pinned)!!,
            view.findViewById(R.id.chat_messages)!!,
            view.findViewById(R.id.poll_options)!!,
            view.findViewById(R.id.poll_results)!!,
            view.findViewById(R.id.chat_notice)!!,
            view.findViewById(R.id.chat_input)!!,
            view.findViewById(R.id.chat_send)!!
        )
    }
}
