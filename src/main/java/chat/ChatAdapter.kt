package chat

import m8.LiveRowAdapter

/** The live chat's messages, one row each: the sender and the text. */
class ChatAdapter : LiveRowAdapter<ChatAdapter.Message>() {

    /** The screen hosting the chat; the course panel's buy button asks it to leave the class. */
    interface ChatCountCallback {
        fun finishLiveSessionFromBuyPopup()
    }

    data class Message(val sender: String, val text: String)

    override fun bind(holder: Holder, item: Message, position: Int) {
        holder.binding.rowTitle.text = item.text
        holder.binding.rowDetail.text = item.sender
    }
}
