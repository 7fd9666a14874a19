package co.valmera.app.data.model.chatV2

/**
 * A report of an abusive message, with one of the reasons that ReportChatModel offers.
 */
data class ReportAbusiveChat(val conversationId: String?, val messageId: String?, val reason: String?)

data class ReportConversationModel(val data: ReportChatModel?)

data class ReportChatModel(val reasons: List<String>?)
