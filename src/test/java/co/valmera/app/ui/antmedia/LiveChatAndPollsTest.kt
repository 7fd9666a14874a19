/*
 * Drives a student's live-class screen against a tutor and a classmate that join the same room as
 * separate SDK peers, and checks chat and polls end to end. Each test gets its screen from
 * studentScreen, which signs in user 60 and waits until both the room and the view model's session
 * store exist. Only then do broadcasts and store changes start. The tutor acts through broadcast
 * messages (send, chat) and session-store keys (store). The screen's reaction is read back from
 * the chat panel's lists (rows, details) and views, and what the screen sends lands in the tutor's
 * received list.
 */
package co.valmera.app.ui.antmedia

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import chat.ChatBottomSheet
import co.valmera.app.R
import co.valmera.app.find
import co.valmera.app.row
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.waitUntil
import com.google.gson.JsonParser
import hms.HmsSdkHolder
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.models.HMSMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * A student's screen in the class's room, with the tutor and another student as 100ms stand-in
 * SDKs driven directly (the SDK holder keeps one SDK per process, which the screen takes).
 */
@RunWith(RobolectricTestRunner::class)
class LiveChatAndPollsTest {
    @get:Rule
    val liveClass = LiveClassRule()
    /**
     * Read through the rule on every access, because the rule's server is a lateinit set only in
     * before(), after this class is constructed.
     */
    private val server get() = liveClass.server
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Fire-and-forget broadcast of the JSON body under the type; both outcomes are discarded, so a
     * test sees delivery only on the receiving side.
     */
    private fun HMSSDK.send(type: String, json: String) = sendBroadcastMessage(json, type, object : HMSMessageResultListener {
        override fun onSuccess(hmsMessage: HMSMessage) {}
        override fun onError(error: HMSException) {}
    })

    /**
     * The text and id are pasted into the JSON as they are, so the text must hold no quote or
     * backslash. For example, chat("Hi all", 61) sends {"message":"Hi
     * all","user":{"id":61,"name":"User 61"}}.
     */
    private fun HMSSDK.chat(text: String, userId: Int) = send("CHAT", """{"message":"$text","user":{"id":$userId,"name":"User $userId"}}""")

    /**
     * A null json writes null under the key, which is how a pin is cleared below. Otherwise the
     * string is parsed first, so "false" is stored as a JSON boolean, not as a string.
     */
    private fun HMSSDK.store(key: String, json: String?) = sessionStore.set(key, json?.let(JsonParser::parseString))

    private fun studentScreen(): ActivityController<LiveSessionActivity> {
        signIn(60, 1)
        val controller = openLiveClass(false)
        waitUntil { HmsSdkHolder.getHmsSdk()?.room != null && controller.get().mLiveSessionViewModel.getSessionStore() != null }
        return controller
    }

    private fun <T : View> LiveSessionActivity.view(id: Int): T = findViewById(id)!!

    /**
     * Null while the fragment container holds no ChatBottomSheet or its view isn't created yet;
     * callers inside waitUntil use ?. so they simply retry.
     */
    private fun LiveSessionActivity.panel(): View? =
        (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? ChatBottomSheet)?.view

    /**
     * Collects each adapter position's row_title text. A list with no adapter counts as 0 items
     * and gives an empty list.
     */
    private fun View.rows(id: Int): List<String> {
        val list = find<RecyclerView>(id)
        return (0 until (list.adapter?.itemCount ?: 0)).map { list.row(it).find<TextView>(R.id.row_title).text.toString() }
    }

    /**
     * Same walk as rows, reading each row_detail text instead; the poll results use it for
     * percentages.
     */
    private fun View.details(id: Int): List<String> {
        val list = find<RecyclerView>(id)
        return (0 until (list.adapter?.itemCount ?: 0)).map { list.row(it).find<TextView>(R.id.row_detail).text.toString() }
    }

    @Test
    fun chatReachesTheRoomAndFollowsTheTutorsSwitchesWithAnUnreadBadge() {
        // Receives every message the tutor's SDK hears, including the student's chat and poll
        // answers.
        val toTutor = ArrayList<HMSMessage>()
        val tutor = streamingTutor(server, received = toTutor)
        val classmate = rawPeer("User 61", "student", "61")
        val student = studentScreen().get()
        val badge = student.view<TextView>(R.id.chat_count)

        tutor.chat("Welcome", 2)
        classmate.chat("Hi all", 61)
        // The badge counts the two unread messages, the tutor's and the classmate's, before the
        // panel is opened.
        waitUntil { badge.visibility == View.VISIBLE && badge.text == "2" }

        student.view<View>(R.id.chat_icon).performClick()
        waitUntil { student.panel()?.rows(R.id.chat_messages) == listOf("Welcome", "Hi all") }
        // Opening the panel marks the messages as read, so the badge goes away.
        waitUntil { badge.visibility == View.GONE }
        val panel = student.panel()!!
        panel.find<EditText>(R.id.chat_input).setText("Thanks")
        panel.find<Button>(R.id.chat_send).performClick()
        // The student's message is picked by its sender's customer user id, 60, which is the
        // signed-in user.
        waitUntil { toTutor.any { it.type == "CHAT" && it.sender?.customerUserID == "60" } }
        // single fails if the student sent more than one message.
        val sent = JsonParser.parseString(toTutor.single { it.sender?.customerUserID == "60" }.message).asJsonObject
        assertEquals("Thanks", sent["message"].asString)
        assertEquals(60, sent["user"].asJsonObject["id"].asInt)
        // The student's own message is appended to the local list after the two received ones.
        assertEquals(listOf("Welcome", "Hi all", "Thanks"), panel.rows(R.id.chat_messages))

        val input = panel.find<EditText>(R.id.chat_input)
        // Turning the chat key off disables the input and shows the off notice; turning it back on
        // re-enables the input.
        tutor.store("chat", "false")
        waitUntil { !input.isEnabled && panel.find<TextView>(R.id.chat_notice).text == app.getString(R.string.chat_turned_off) }
        tutor.store("chat", "true")
        waitUntil { input.isEnabled }

        // The pinned row shows the pin's message after a "Pinned: " prefix; the pin's name is not
        // shown there.
        tutor.store("pin", """{"message":"Read chapter 2","name":"User 2"}""")
        waitUntil { panel.find<TextView>(R.id.chat_pinned).text == "Pinned: Read chapter 2" }

        // With pc on, the classmate's message must not reach the student's list, but the tutor's
        // must. The tutor's is sent last, so waiting for it as the final row gives the classmate's
        // message a chance to arrive before the absence check.
        tutor.store("pc", "true")
        classmate.chat("Only for the tutor", 61)
        tutor.chat("Private chat is on", 2)
        waitUntil { panel.rows(R.id.chat_messages).last() == "Private chat is on" }
        assertFalse(panel.rows(R.id.chat_messages).contains("Only for the tutor"))

        tutor.store("pin", null)
        waitUntil { panel.find<TextView>(R.id.chat_pinned).visibility == View.GONE }
        // The blocked list names user 60, the signed-in student, so the input is disabled with the
        // blocked notice and a toast.
        tutor.store("blocked", """[{"userId":"60","name":"User 60"}]""")
        waitUntil { !input.isEnabled && panel.find<TextView>(R.id.chat_notice).text == app.getString(R.string.chat_blocked) }
        waitUntil { student.view<TextView>(R.id.toast_text).text == app.getString(R.string.user_blocked_successfully) }
    }

    @Test
    fun studentAnswersAPollOfflineSeesResultsAndSeesThemAgainOnRejoin() {
        val toTutor = ArrayList<HMSMessage>()
        val tutor = streamingTutor(server, received = toTutor)
        val controller = studentScreen()
        val student = controller.get()
        // Option 1 has empty text; the panel is expected to show its letter, "B", in its place.
        val poll = """{"pollId":"p1","sessionId":"1","optionList":[{"text":"Yes","index":"0"},{"text":"","index":"1"}]}"""

        tutor.send("POLL_CREATED", poll)
        waitUntil { student.panel()?.rows(R.id.poll_options) == listOf("Yes", "B") }
        val panel = student.panel()!!

        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Sets the active NetworkInfo first, then fires onLost on every registered callback with
        // the current active network. It does this for the connected state too.
        fun network(state: NetworkInfo.State, detailed: NetworkInfo.DetailedState) {
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state))
            shadowOf(manager).networkCallbacks.forEach { it.onLost(manager.activeNetwork!!) }
        }
        network(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED)
        // Taps option 0 while the network reads as disconnected.
        panel.find<RecyclerView>(R.id.poll_options).row(0).performClick()
        Thread.sleep(200)
        waitUntil { true }
        // While offline, no answer may have been broadcast yet.
        assertTrue(toTutor.none { it.type == "POLL_ANSWER" })
        network(NetworkInfo.State.CONNECTED, NetworkInfo.DetailedState.CONNECTED)
        // Once the network reads as connected again, the held answer goes out.
        waitUntil { toTutor.any { it.type == "POLL_ANSWER" } }
        val answer = JsonParser.parseString(toTutor.single { it.type == "POLL_ANSWER" }.message).asJsonObject
        assertEquals("p1", answer["pollId"].asString)
        // The answer carries the option index as the string "0" and the user id as the string
        // "60".
        assertEquals("0", answer["selectedOption"].asString)
        assertEquals("60", answer["userId"].asString)

        val results = """{"pollId":"p1","options":[{"index":"0","percent":100.0,"selection":1},{"index":"1","percent":0.0,"selection":0}]}"""
        tutor.store("pollLeaderboardResult", results)
        // Percentages are shown without decimals: 100.0 becomes "100%" and 0.0 becomes "0%".
        waitUntil { panel.details(R.id.poll_results) == listOf("100%", "0%") }
        // Result titles are prefixed by the option's letter. The empty option shows its letter
        // twice, as "B. B".
        assertEquals(listOf("A. Yes", "B. B"), panel.rows(R.id.poll_results))

        // The poll and its results are also put in the tutor's peer metadata, which the second
        // screen below reads after joining.
        tutor.changeMetadata("""{"poll":$poll,"pollResults":$results}""", object : HMSActionResultListener {
            override fun onSuccess() {}
            override fun onError(error: HMSException) {}
        })
        // The first screen is fully torn down before a second one is opened.
        controller.pause().stop().destroy()
        val again = studentScreen().get()
        // The rejoined screen rebuilds the poll with the percentages from the metadata, 100 and 0.
        waitUntil { again.mLiveSessionViewModel.currentPoll.value?.optionList?.map { it.percent } == listOf(100f, 0f) }
        // The poll notifier reopens the poll panel, which shows the same results again.
        again.view<View>(R.id.tvPollNotifier).performClick()
        waitUntil { again.panel()?.details(R.id.poll_results) == listOf("100%", "0%") }
    }
}
