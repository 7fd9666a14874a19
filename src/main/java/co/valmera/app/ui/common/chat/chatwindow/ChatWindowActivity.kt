/*
 * Runs one chat conversation as the view of ChatWindowPresenter. Scrolls, taps, long presses and
 * menu picks are forwarded to the presenter, and results come back through the ChatWindowView
 * overrides. Those overrides edit the shared messages list and selectedIds set, which the inner
 * adapter draws from. The presenter must be injected and attached in onCreate before any request.
 * A new message first appears locally as unsent in onMessageUpdated, is posted, and is replaced in
 * place when onMessageSent delivers the server copy.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import callbacks.DownloadCallback
import co.valmera.app.R
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.MessageStatus
import co.valmera.app.data.model.chatV2.MessageV2
import co.valmera.app.data.model.chatV2.PinnedMessageDetails
import co.valmera.app.data.model.chatV2.ReportAbusiveChat
import co.valmera.app.data.model.chatV2.ReportChatModel
import co.valmera.app.ui.base.BaseActivity
import databinding.ActivityChatWindowBinding
import databinding.ItemChatMessageBinding
import javax.inject.Inject
import utils.ApiConstants.YesNo

/**
 * A conversation: its messages (older pages load when the list reaches the top), pinned message,
 * participants and input. Opened with a conversation id, or with a user, for whom the existing
 * conversation is looked up and otherwise started by the first message.
 */
class ChatWindowActivity : BaseActivity(), ChatWindowView {
    /**
     * Filled by ActivityComponent.inject. It also supplies paging state, text trimming, date
     * labels and attachment handling.
     */
    @Inject
    lateinit var presenter: ChatWindowPresenter<ChatWindowView>
    private lateinit var binding: ActivityChatWindowBinding
    private var conversation: Conversation? = null
    /**
     * Messages in display order, oldest first. The adapter reads this list directly, so each
     * change is followed by a notifyDataSetChanged.
     */
    private val messages = ArrayList<MessageV2>()
    /**
     * Ids of long-pressed messages. Insertion order is kept, so a report names the first one
     * selected.
     */
    private val selectedIds = LinkedHashSet<String>()
    private val adapter = MessageAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatWindowBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        getActivityComponent()?.inject(this)
        presenter.attachView(this)

        binding.rvMessages.layoutManager = LinearLayoutManager(this)
        binding.rvMessages.adapter = adapter
        // Paging upward: the next older page is requested when the top row is visible, no request
        // is running and the presenter reports more. The oldest shown message id is the cursor,
        // and the non-empty check keeps messages[0] in range.
        binding.rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val first = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                if (first == 0 && messages.isNotEmpty() && !presenter.isLoading() && presenter.hasMoreMessages()) {
                    presenter.loadMessages(false, getConversationId(), messages[0].messageId)
                }
            }
        })
        // Blank input sends nothing. Otherwise the trimmed text goes out as message type 1, with
        // no file and no parent message.
        binding.btnSend.setOnClickListener {
            if (!getMessageText().isNullOrBlank()) {
                presenter.sendMessage(null, 1, presenter.trimText(getMessageText()), false, null)
            }
        }

        // With a conversation id, the participants and the first page load directly. Otherwise the
        // screen starts from the user extras, with the id defaulting to -1 when absent, and asks
        // whether a conversation with that user exists.
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID)
        if (conversationId != null) {
            presenter.loadParticipants(conversationId)
            presenter.loadMessages(true, conversationId, null)
        } else {
            val userId = intent.getIntExtra(EXTRA_USER_ID, -1)
            title = intent.getStringExtra(EXTRA_USER_NAME)
            presenter.setParticipant(DbParticipant(userId, intent.getStringExtra(EXTRA_USER_NAME)))
            presenter.checkConversation(userId)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.chat_window, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Until a conversation id is known, every item falls through to the default handling.
        val id = getConversationId() ?: return super.onOptionsItemSelected(item)
        val yes = YesNo.YES.value
        val no = YesNo.NO.value
        when (item.itemId) {
            // Sends the opposite of the current mute flag, or YES when no conversation is loaded
            // yet. The last argument is the update type that onConversationChanged reacts to. The
            // reply-permission item toggles the same way.
            R.id.action_mute -> presenter.updateConversation(id, if (conversation?.isMute == yes) no else yes, 4)
            R.id.action_clear -> presenter.updateConversation(id, yes, 3)
            R.id.action_delete -> presenter.updateConversation(id, yes, 1)
            R.id.action_reply_permission -> presenter.updatePermission(id, if (conversation?.replyStatus == yes) no else yes)
            R.id.action_delete_messages -> presenter.deleteMessages(id, ArrayList(selectedIds))
            R.id.action_report -> presenter.loadReportMeta()
            R.id.action_leave -> presenter.leaveConversation(id)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun onMessageClick(message: MessageV2) {
        // A downloaded attachment opens at once. One with only a URL is downloaded first, its
        // local path is stored under the message id, and then it opens. A message with neither
        // does nothing.
        if (presenter.isAttachmentDownloaded(message)) {
            presenter.openAttachment(message)
        } else if (presenter.hasAttachmentUrl(message)) {
            presenter.downloadAttachment(message.messageAttachmentUrl, object : DownloadCallback {
                override fun onSuccess(path: String) {
                    presenter.storeValue(message.messageId, path)
                    presenter.openAttachment(message)
                }

                override fun onError(message: String) = showError(message)
            })
        }
    }

    private fun toggleSelection(message: MessageV2) {
        // remove returns false when the id was not selected, so the toggle adds it instead. A
        // message with no id can't be selected.
        message.messageId?.let { if (!selectedIds.remove(it)) selectedIds.add(it) }
        adapter.notifyDataSetChanged()
    }

    override fun showLoading() = showProgress()

    override fun hideLoading() = hideProgress()

    override fun onConversationLoaded(conversation: Conversation) {
        this.conversation = conversation
        presenter.setConversation(conversation)
        title = conversation.conversationName
        // Joins whichever of muted and replies-off apply with a dot. With neither, the text is
        // empty and the line is hidden.
        binding.tvConversationState.text = listOfNotNull(
            getString(R.string.muted).takeIf { conversation.isMute == YesNo.YES.value },
            getString(R.string.replies_off).takeIf { conversation.replyStatus == YesNo.NO.value }
        ).joinToString(" · ")
        binding.tvConversationState.visibility = if (binding.tvConversationState.text.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onMessagesLoaded(refresh: Boolean, messages: ArrayList<MessageV2>) {
        if (refresh) this.messages.clear()
        // A refresh has just emptied the list, so its page fills it; an older page is inserted at
        // the front. The scroll then shows the newest message after a refresh, or keeps the
        // earlier top row in view. For example, with 20 messages shown and 10 older ones loaded,
        // the former first message moves to index 10 and the list scrolls there.
        this.messages.addAll(if (refresh) this.messages.size else 0, messages)
        adapter.notifyDataSetChanged()
        binding.rvMessages.scrollToPosition(if (refresh) this.messages.size - 1 else messages.size)
        if (this.messages.isEmpty()) showEmptyState() else hideEmptyState()
    }

    /**
     * The server's copy of a message replaces the unsent one with the same key.
     */
    override fun onMessageSent(message: MessageV2) {
        val index = messages.indexOfFirst {
            // Only an unsent message with the same identifier key is replaced. Without a match,
            // the server copy is appended.
            it.messageStatus == MessageStatus.NOT_SENT.status && it.messageIdentifierKey == message.messageIdentifierKey
        }
        if (index >= 0) messages[index] = message else messages.add(message)
        adapter.notifyDataSetChanged()
    }

    /**
     * A new unsent message: it shows at once and goes to the server, starting the conversation
     * when there is none yet.
     */
    override fun onMessageUpdated(message: MessageV2) {
        messages.add(message)
        adapter.notifyDataSetChanged()
        binding.rvMessages.scrollToPosition(messages.size - 1)
        hideEmptyState()
        clearInput()
        // A message with no conversation id means no conversation exists yet, so starting one
        // sends it, with -1 for both source fields.
        if (message.conversationId != null) {
            presenter.postMessage(message)
        } else {
            presenter.startConversation(message.messageText, null, message, -1, -1)
        }
    }

    override fun onAttachmentAdded(type: Int, filename: String?, url: String?) {
        binding.tvAttachment.text = filename ?: url
        binding.tvAttachment.visibility = View.VISIBLE
    }

    override fun clearInput() = binding.etMessage.setText("")

    override fun showError(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    override fun showEmptyState() {
        binding.tvEmptyState.visibility = View.VISIBLE
    }

    override fun hideEmptyState() {
        binding.tvEmptyState.visibility = View.GONE
    }

    override fun setInputEnabled(enabled: Boolean) {
        binding.etMessage.isEnabled = enabled
        binding.btnSend.isEnabled = enabled
    }

    /**
     * The loaded conversation's id wins. Before it loads, the opening intent's id is used; it is
     * null when the screen was opened for a user.
     */
    override fun getConversationId(): String? = conversation?.conversationId ?: intent.getStringExtra(EXTRA_CONVERSATION_ID)

    override fun getPresenter(): BaseActivity = this

    override fun getMessageText(): String? = binding.etMessage.text?.toString()

    override fun refreshChat() = presenter.loadMessages(true, getConversationId(), null)

    /**
     * What changed in the conversation, by the update's type: 1 deleted, 2 messages deleted,
     * 3 cleared; the others show when the conversation reloads.
     */
    override fun onConversationChanged(type: Int, value: Int) {
        when (type) {
            1 -> finish()
            // Removes the selected messages, then empties the selection.
            2 -> messages.removeAll { it.messageId in selectedIds }.also { clearSelection() }
            3 -> messages.clear()
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * The report reasons arrived: the one picked reports the selected message.
     */
    override fun onReportReasonsLoaded(response: ReportChatModel) {
        // Null reasons give an empty list. The report carries the first selected message id, or
        // null when nothing is selected.
        val reasons = response.reasons.orEmpty().toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.report_message)
            .setItems(reasons) { _, which ->
                presenter.reportChat(ReportAbusiveChat(getConversationId(), selectedIds.firstOrNull(), reasons[which]))
            }
            .show()
    }

    override fun showChatUsers(mChatUsers: List<ChatUser>?) {
        binding.tvParticipants.text = mChatUsers.orEmpty().joinToString(", ") { it.name.orEmpty() }
    }

    override fun showPinnedMessage(pinnedMessage: PinnedMessageDetails) {
        binding.tvPinnedMessage.text = getString(R.string.pinned_message, pinnedMessage.messageText)
        binding.tvPinnedMessage.visibility = View.VISIBLE
    }

    override fun onApiResponse(resp: BaseResponseModel?) {
        // Any server message is shown, and the selection is dropped either way.
        resp?.message?.let { showError(it) }
        clearSelection()
    }

    override fun clearSelection() {
        selectedIds.clear()
        adapter.notifyDataSetChanged()
    }

    override fun hideHint() {
        binding.etMessage.hint = null
    }

    override fun onStartConversationFailed() {
        // Messages without a conversation id were queued before a conversation existed; they are
        // removed when starting it fails.
        messages.removeAll { it.conversationId == null }
        adapter.notifyDataSetChanged()
    }

    private inner class MessageAdapter : RecyclerView.Adapter<MessageAdapter.Holder>() {
        inner class Holder(val binding: ItemChatMessageBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemChatMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val message = messages[position]
            holder.binding.tvSender.text = message.userName
            holder.binding.tvMessage.text = message.messageText
            /**
             * Unsent messages show the sending label instead of a time. Others show the
             * presenter's date label followed by the formatted time.
             */
            holder.binding.tvTime.text = if (message.messageStatus == MessageStatus.NOT_SENT.status) {
                getString(R.string.sending)
            } else {
                "${presenter.getDateLabel(message.messageTime)} ${presenter.formatTimestamp(message.messageTime)}"
            }
            holder.binding.root.setBackgroundColor(if (message.messageId in selectedIds) SELECTED_COLOR else Color.TRANSPARENT)
            holder.binding.root.setOnClickListener { onMessageClick(message) }
            /**
             * Returning true consumes the long press, so it doesn't also count as a click.
             */
            holder.binding.root.setOnLongClickListener { toggleSelection(message).let { true } }
        }

        override fun getItemCount() = messages.size
    }

    companion object {
        const val EXTRA_CONVERSATION_ID = "EXTRA_CONVERSATION_ID"
        const val EXTRA_USER_ID = "EXTRA_USER_ID"
        const val EXTRA_USER_NAME = "EXTRA_USER_NAME"
        private val SELECTED_COLOR = Color.parseColor("#D6EEFB")

        /**
         * Puts only the user id and name, so onCreate takes the user branch and looks the
         * conversation up.
         */
        fun createIntent(context: Context, user: ChatUser): Intent = Intent(context, ChatWindowActivity::class.java)
            .putExtra(EXTRA_USER_ID, user.userId)
            .putExtra(EXTRA_USER_NAME, user.name)
    }
}
