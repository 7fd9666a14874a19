/*
 * Robolectric tests run ChatWindowActivity against an AppServer started before each test and
 * stopped after it, with user 60 stored in the DataManager preferences as the signed-in user.
 * openGroup opens conversation "c1" and waits for its first 20 messages. The small helpers find
 * views in the window, read rows of the message list and send text through the input and the send
 * button. Each test drives the screen and then checks the server's conversations or reports, which
 * group() and server read afresh on every call.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.find
import co.valmera.app.row
import co.valmera.app.startServer
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.waitUntil
import data.DataManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.AppServer

@RunWith(RobolectricTestRunner::class)
class ChatWindowActivityTest {
    private lateinit var server: AppServer
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        server = startServer()
        // commit writes synchronously, so the user id and name are stored before any activity
        // reads them.
        app.getSharedPreferences(DataManager.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putInt(DataManager.KEY_USER_ID, 60).putString(DataManager.KEY_USER_NAME, "Student 60").commit()
    }

    @After
    fun stop() = server.stop()

    private fun open(intent: Intent): ChatWindowActivity {
        // setup takes the activity through create, start and resume before it is returned.
        val activity = Robolectric.buildActivity(ChatWindowActivity::class.java, intent).setup().get()
        return activity
    }

    private fun openGroup(): ChatWindowActivity {
        val activity = open(Intent(app, ChatWindowActivity::class.java).putExtra(ChatWindowActivity.EXTRA_CONVERSATION_ID, "c1"))
        // 20 is the size of the first page. The wait also ensures the adapter exists before any
        // row is read.
        waitUntil { activity.messages().adapter!!.itemCount == 20 }
        return activity
    }

    private fun ChatWindowActivity.messages() = window.decorView.find<RecyclerView>(R.id.rv_messages)
    private fun ChatWindowActivity.text(id: Int) = window.decorView.find<TextView>(id).text.toString()
    /**
     * tv_message is the default view, and tests pass tv_time to read a row's status or time.
     */
    private fun ChatWindowActivity.rowText(position: Int, id: Int = R.id.tv_message) =
        messages().row(position).find<TextView>(id).text.toString()
    private fun ChatWindowActivity.send(text: String) {
        window.decorView.find<EditText>(R.id.et_message).setText(text)
        window.decorView.find<View>(R.id.btn_send).performClick()
    }
    /**
     * first throws if "c1" is gone, so the delete test checks the list with none instead.
     */
    private fun group() = server.conversations.first { it.conversationId == "c1" }

    @Test
    fun opensAConversationAndLoadsOlderPagesUntilNoneRemain() {
        val activity = openGroup()
        assertEquals("Batch 2 group", activity.window.decorView.find<Toolbar>(R.id.toolbar).title.toString())
        assertEquals("Pinned: Message 1", activity.text(R.id.tv_pinned_message))
        assertEquals("Student 60, Parent 1, Parent 46, Tutor 2", activity.text(R.id.tv_participants))
        // Row 19, the newest of the first page, is the attachment, and its text is the file name.
        assertEquals("notes.txt", activity.rowText(19))

        // Scrolling to the top asks for the next older page: the count goes from 20 to 40 and then
        // to 45. After the third scroll nothing is loaded, and hasMoreMessages turns false.
        activity.messages().scrollToPosition(0)
        waitUntil { activity.messages().adapter!!.itemCount == 40 }
        activity.messages().scrollToPosition(0)
        waitUntil { activity.messages().adapter!!.itemCount == 45 }
        activity.messages().scrollToPosition(0)
        waitUntil { !(activity.presenter.isLoading) }
        assertFalse(activity.presenter.hasMoreMessages())
        // With no more pages, asking for an older one sends no request.
        activity.presenter.loadMessages(false, "c1", "1")
        assertFalse(activity.presenter.isLoading)
        assertEquals(45, activity.messages().adapter!!.itemCount)
        // Row 0 now holds the oldest message.
        assertEquals("Message 1", activity.rowText(0))
    }

    @Test
    fun startsAChatWithAPickedUserWhoHasNone() {
        // The picker lists 20 recipients, and tapping the first one starts the chat screen for
        // that person.
        val picker = Robolectric.buildActivity(SelectRecipientActivity::class.java).setup().get()
        val recipients = picker.window.decorView.find<ListView>(R.id.lv_recipients)
        waitUntil { recipients.adapter.count == 20 }
        assertEquals("Parent 1", recipients.adapter.getItem(0))
        recipients.performItemClick(null, 0, 0)
        val activity = open(shadowOf(picker).nextStartedActivity)
        assertEquals("Parent 1", activity.window.decorView.find<Toolbar>(R.id.toolbar).title.toString())
        // The screen must have loaded, and not closed, before text is sent.
        waitUntil { !activity.presenter.isLoading && !activity.isFinishing }

        activity.send("Hello")
        // The wait ends once the server holds a second conversation, the list has the one row, and
        // its time no longer reads as sending.
        waitUntil { server.conversations.size == 2 && activity.messages().adapter!!.itemCount == 1 && activity.rowText(0, R.id.tv_time) != activity.getString(R.string.sending) }
        val started = server.conversations.last()
        // The participants are the signed-in user 60 and then the picked user 1.
        assertEquals(listOf(60, 1), started.participants)
        assertEquals("Hello", started.messages.single().messageText)
        // The application's current conversation id follows the new conversation.
        assertEquals(started.conversationId, ValmeraApplication.currentConversationId)
        assertEquals("Hello", activity.rowText(0))
    }

    @Test
    fun sentTextReachesTheServerAndShowsAsSent() {
        val activity = openGroup()
        activity.send("On my way")
        // The input is cleared right after sending, before the server has answered.
        assertEquals("", activity.text(R.id.et_message))
        // 46 is the 45 stored messages plus the new one.
        waitUntil { group().messages.size == 46 }
        // The new message takes row 20, just after the 20 loaded rows. Its time is "Today "
        // followed by the presenter's format of the server timestamp.
        waitUntil { activity.rowText(20, R.id.tv_time) == "Today " + activity.presenter.formatTimestamp(group().messages.last().messageTime) }
        assertEquals("On my way", group().messages.last().messageText)
        assertEquals(60, group().messages.last().userId)
        assertEquals(21, activity.messages().adapter!!.itemCount)
    }

    @Test
    fun managesTheConversation() {
        val activity = openGroup()
        // Mute sets isMute to 1 on the server. Reply permission then sets replyStatus to 0, and
        // the state line joins both with " · ".
        shadowOf(activity).clickMenuItem(R.id.action_mute)
        waitUntil { activity.text(R.id.tv_conversation_state) == "Muted" }
        assertEquals(1, group().isMute)
        shadowOf(activity).clickMenuItem(R.id.action_reply_permission)
        waitUntil { activity.text(R.id.tv_conversation_state) == "Muted · Only admins can reply" }
        assertEquals(0, group().replyStatus)

        // A long click on row 18, which holds "Message 44", selects it for the delete and report
        // actions.
        activity.messages().row(18).performLongClick()
        shadowOf(activity).clickMenuItem(R.id.action_delete_messages)
        waitUntil { activity.messages().adapter!!.itemCount == 19 }
        assertTrue(group().messages.none { it.messageText == "Message 44" })

        // Clear empties both the list and the server's messages. Leave then removes user 60 from
        // the participants.
        shadowOf(activity).clickMenuItem(R.id.action_clear)
        waitUntil { activity.messages().adapter!!.itemCount == 0 && group().messages.isEmpty() }
        shadowOf(activity).clickMenuItem(R.id.action_leave)
        waitUntil { 60 !in group().participants }
        // Delete finishes the screen and removes "c1" from the server.
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        waitUntil { activity.isFinishing }
        assertTrue(server.conversations.none { it.conversationId == "c1" })
    }

    @Test
    fun reportsASelectedMessage() {
        val activity = openGroup()
        activity.messages().row(18).performLongClick()
        shadowOf(activity).clickMenuItem(R.id.action_report)
        // The reasons dialog is an AlertDialog with a list, and the test waits until that list
        // exists.
        waitUntil { (ShadowDialog.getLatestDialog() as AlertDialog).listView != null }
        val reasons = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("Abusive language", reasons.adapter.getItem(1))
        reasons.performItemClick(null, 1, 1)
        waitUntil { server.reports.isNotEmpty() && ShadowToast.getTextOfLatestToast() == "Report submitted" }
        // The reported id is the message at index 43 of the server's list, the same one selected
        // on row 18.
        assertEquals(group().messages[43].messageId, server.reports[0].get("messageId").asString)
        assertEquals("Abusive language", server.reports[0].get("reason").asString)
    }

    @Test
    fun downloadsAnAttachmentAndOpensTheCopyOnTheDevice() {
        val activity = openGroup()
        // Tapping the attachment row downloads the file and opens it with ACTION_VIEW through a
        // content URI.
        activity.messages().row(19).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("content://co.valmera.app.fileprovider/downloads/notes.txt", opened.data.toString())
        // The copy sits in the app's external Downloads folder and holds the server's text.
        val file = File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "notes.txt")
        assertEquals("Notes for Batch 2", file.readText())

        // With the server stopped, a second tap still opens the same URI, so the copy already on
        // the device is used.
        server.stop()
        activity.messages().row(19).performClick()
        assertEquals(opened.data, shadowOf(activity).nextStartedActivity.data)
        // A new server is started so that @After has one to stop.
        server = startServer()
    }

    @Test
    fun withoutNetworkInputIsDisabledAndAFailedRequestOffersARetry() {
        val activity = openGroup()
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // With no active network, sending disables the input and shows the connection toast.
        connectivity.setActiveNetworkInfo(null)
        activity.send("Are you there?")
        assertFalse(activity.window.decorView.find<View>(R.id.et_message).isEnabled)
        assertEquals(activity.getString(R.string.internet_connection_error), ShadowToast.getTextOfLatestToast())

        connectivity.setActiveNetworkInfo(network)
        // The network is back but the server is stopped, so the mute request fails.
        server.stop()
        shadowOf(activity).clickMenuItem(R.id.action_mute)
        // The request's progress is an AlertDialog too: wait for the retry prompt that follows it.
        val retry = { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(AlertDialog.BUTTON_POSITIVE) }
        waitUntil { retry()?.text == app.getString(R.string.retry) }
        // The server is restarted before Retry is tapped, so the repeated request succeeds and the
        // mute shows.
        server = startServer()
        retry()!!.performClick()
        waitUntil { group().isMute == 1 && activity.text(R.id.tv_conversation_state) == "Muted" }
    }
}
