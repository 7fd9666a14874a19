package chat

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemLiveRowBinding

/** The live chat's messages, one row each: the sender and the text. */
class ChatAdapter : RecyclerView.Adapter<ChatAdapter.Holder>() {

    /** The screen hosting the chat; the course panel's buy button asks it to leave the class. */
    interface ChatCountCallback {
        fun finishLiveSessionFromBuyPopup()
    }

    data class Message(val sender: String, val text: String)

    class Holder(val binding: ItemLiveRowBinding) : RecyclerView.ViewHolder(binding.root)

    var messages: List<Message> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemLiveRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.rowTitle.text = messages[position].text
        holder.binding.rowDetail.text = messages[position].sender
    }
}
