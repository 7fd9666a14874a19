/*
 * Shapes of the chat server's answers: conversation lists, a conversation's messages and its
 * participants, plus the pinned and parent message summaries that conversations and messages
 * carry.
 */
package co.valmera.app.data.model.chatV2

import java.io.Serializable

/**
 * isMute and replyStatus hold ApiConstants.YesNo values; conversationType ConversationType's.
 */
data class Conversation(
    val conversationId: String?,
    val conversationName: String?,
    val conversationType: Int,
    val isMute: Int,
    val replyStatus: Int,
    val pinnedMessageDetails: PinnedMessageDetails?
)

data class PinnedMessageDetails(val messageId: String?, val messageText: String?, val userName: String?)

/**
 * Serializable because MessageV2 writes it into a Parcel with writeSerializable.
 */
data class ParentMessageDetails(val messageId: String?, val messageText: String?, val userName: String?) : Serializable

data class ConversationMessagesResponse(val data: Data) {
    /**
     * conversation may be null. messages is declared non-null, but Gson can still leave it null
     * when the field is absent.
     */
    data class Data(val messages: ArrayList<MessageV2>, val conversation: Conversation?)
}

data class ConversationModelV2(val conversationResponse: ConversationResponse?) {
    data class ConversationResponse(val conversationList: List<Conversation>?)
}

data class ParticipantsResponseModel(val participantsResponse: ParticipantsResponse?) {
    data class ParticipantsResponse(val participantList: ArrayList<ChatUser>?)
}

/**
 * The answer to a sent message: the message as the server stored it.
 */
data class MessageResponse(val data: MessageV2)
