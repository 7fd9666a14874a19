package chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import databinding.FragmentLiveChatBinding
import hms.HmsSdkHolder
import m8.PollOptionsAdapter
import m8.PollResultsAdapter
import session.SessionManager
import u8.ChatType

/**
 * The live chat: a sheet of its own, or the side panel when the screen puts it in its fragment
 * container. It lists the room's chat messages with the pinned one above them, sends what is typed
 * to the room as a CHAT message, and shows the class's poll, whose options a student answers, with
 * its results. Sending is off for a student while the tutor has the chat off or has blocked them.
 */
class ChatBottomSheet : BottomSheetDialogFragment() {
    private val adapter = ChatAdapter()
    private val optionsAdapter = PollOptionsAdapter()
    private val resultsAdapter = PollResultsAdapter()
    private var binding: FragmentLiveChatBinding? = null
    private val host get() = activity as? LiveSessionActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentLiveChatBinding.inflate(inflater, container, false).also {
            binding = it
            it.chatMessages.adapter = adapter
            it.pollOptions.adapter = optionsAdapter
            it.pollResults.adapter = resultsAdapter
            it.chatSend.setOnClickListener { send() }
        }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewModel = host?.mLiveSessionViewModel ?: return
        SessionManager.getInstance().chatCount().observe(viewLifecycleOwner) { showMessages() }
        viewModel.getMetaDataValues().observe(viewLifecycleOwner) { showChatState() }
        viewModel.currentPoll.observe(viewLifecycleOwner) { showPoll(it) }
        optionsAdapter.onSelect = { position ->
            viewModel.currentPoll.value?.optionList?.getOrNull(position)?.let(viewModel::selectPollOption)
        }
        showChatState()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    private fun showMessages() {
        adapter.items = SessionManager.getInstance().messages.map { ChatAdapter.Message(it.name.orEmpty(), it.message.orEmpty()) }
    }

    private fun showChatState() {
        val viewModel = host?.mLiveSessionViewModel ?: return
        val binding = binding ?: return
        val pinned = viewModel.getSessionData().pinnedChat?.message
        binding.chatPinned.isVisible = !pinned.isNullOrEmpty()
        binding.chatPinned.text = getString(R.string.pinned_message, pinned)
        val notice = when {
            viewModel.isHost -> null
            !SessionManager.getInstance().chatEnabled().get() -> R.string.chat_turned_off
            viewModel.isUserBlocked() -> R.string.chat_blocked
            else -> null
        }
        binding.chatNotice.isVisible = notice != null
        notice?.let(binding.chatNotice::setText)
        binding.chatInput.isEnabled = notice == null
        binding.chatSend.isEnabled = notice == null
        showMessages()
    }

    private fun showPoll(poll: CreatedPollData?) {
        val binding = binding ?: return
        val options = poll?.optionList.orEmpty()
        binding.pollOptions.isVisible = options.isNotEmpty()
        binding.pollResults.isVisible = options.isNotEmpty()
        optionsAdapter.items = options.map { it.text }
        resultsAdapter.items = options.map { "${it.name ?: ""} ${it.text}".trim() to it.percent.toInt() }
    }

    /** Sends the typed text to the room; the sender's own list shows it at once. */
    private fun send() {
        val host = host ?: return
        val binding = binding ?: return
        val text = binding.chatInput.text.toString().trim()
        if (text.isEmpty()) return
        val dataManager = host.dataManager
        val name = dataManager.getCurrentUserName() ?: dataManager.getUserId().toString()
        val message = SendNewMessage(text, SendNewMessage.User(dataManager.getUserId(), name, dataManager.getCurrentUserImageUrl()))
        HmsSdkHolder.broadcast(message, "CHAT")
        SessionManager.getInstance().messages += Messages(name, text, "", ChatType.OUTGOING_MESSAGE.ordinal,
            dataManager.getUserId().toString(), false, message.user.imageUrl, host.mLiveSessionViewModel.isHost)
        binding.chatInput.text.clear()
        showMessages()
    }
}
