/*
 * Holds the chat window's views and builds itself from an inflated layout. inflate inflates with
 * no parent and passes the root to bind, which takes the root as a LinearLayout and finds each of
 * the nine children by id.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/**
 * Binding of layout/activity_chat_window.xml, written by hand.
 */
class ActivityChatWindowBinding(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val tvParticipants: TextView,
    val tvPinnedMessage: TextView,
    val tvConversationState: TextView,
    val tvEmptyState: TextView,
    val rvMessages: RecyclerView,
    val tvAttachment: TextView,
    val etMessage: EditText,
    val btnSend: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityChatWindowBinding = bind(inflater.inflate(R.layout.activity_chat_window, null, false))

        /**
         * The cast throws ClassCastException if the root is not a LinearLayout, and each !! throws
         * NullPointerException for an id the layout lacks, both at bind time.
         */
        @JvmStatic
        fun bind(view: View): ActivityChatWindowBinding = ActivityChatWindowBinding(
            view as LinearLayout,
            view.findViewById(R.id.toolbar)!!,
            view.findViewById(R.id.tv_participants)!!,
            view.findViewById(R.id.tv_pinned_message)!!,
            view.findViewById(R.id.tv_conversation_state)!!,
            view.findViewById(R.id.tv_empty_state)!!,
            view.findViewById(R.id.rv_messages)!!,
            view.findViewById(R.id.tv_attachment)!!,
            view.findViewById(R.id.et_message)!!,
            view.findViewById(R.id.btn_send)!!
        )
    }
}
