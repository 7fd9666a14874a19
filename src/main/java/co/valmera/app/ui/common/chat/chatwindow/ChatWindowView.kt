/*
 * Defines the calls a chat presenter can make on its screen: most push loaded data, errors or UI
 * state one way, and only getConversationId, getPresenter and getMessageText hand values back.
 */
package co.valmera.app.ui.common.chat.chatwindow

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.PinnedMessageDetails
import co.valmera.app.data.model.chatV2.ReportChatModel
import co.valmera.app.ui.base.BaseActivity
import mvp.MvpView

/**
 * Callbacks a chat screen gives its presenter: loading, messages, attachments, input state,
 * conversation changes, reports, users and the pinned message.
 */
interface ChatWindowView : MvpView {

    fun showLoading()
    fun hideLoading()
    fun onConversationLoaded(conversation: Conversation)
    fun onMessagesLoaded(refresh: Boolean, messages: ArrayList<MessageV2>)
    fun onMessageSent(message: MessageV2)
    fun onMessageUpdated(message: MessageV2)
    fun onAttachmentAdded(type: Int, filename: String?, url: String?)
    fun clearInput()
    fun showError(message: String)
    fun showEmptyState()
    fun setInputEnabled(enabled: Boolean)
    /**
     * Nullable, so callers must handle a screen with no conversation id.
     */
    fun getConversationId(): String?
    fun getPresenter(): BaseActivity
    fun getMessageText(): String?
    fun refreshChat()
    fun onConversationChanged(type: Int, value: Int)
    fun onReportReasonsLoaded(response: ReportChatModel)
    /**
     * The list may be null, not just empty.
     */
    fun showChatUsers(mChatUsers: List<ChatUser>?)
    fun showPinnedMessage(pinnedMessage: PinnedMessageDetails)
    /**
     * resp may be null, so implementations must not assume a response body.
     */
    fun onApiResponse(resp: BaseResponseModel?)
    fun clearSelection()
    fun hideHint()
    fun onStartConversationFailed()
    fun hideEmptyState()
}
