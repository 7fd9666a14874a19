package co.valmera.app.data.model.chat

/**
 * The conversation that a start or an existence check found; isExisting is YesNo's value.
 */
data class CreateConversationResponse(val conversationDetail: ConversationDetail) {
    data class ConversationDetail(
        val conversationId: String?,
        @get:JvmName("getIsExisting") val isExisting: Int
    )
}

/**
 * The other person of a one-to-one chat.
 */
data class DbParticipant(val userId: Int, val name: String?)

/**
 * A stored chat message.
 */
class DbMessage
