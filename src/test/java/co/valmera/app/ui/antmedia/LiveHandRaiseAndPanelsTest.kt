/*
 * Checks the hand-raise flow from both sides, the tutor's participants panel and count, and the
 * side panels of the live-class screen. studentScreen starts a streaming tutor SDK before opening
 * the student's activity and waits until its HLS player plays. tutorScreen opens the tutor's
 * activity and waits until the screen's SDK streams HLS. The tutor from studentScreen and every
 * peer made with peer add to the same messages list, so a broadcast heard by any of them lands
 * there. A hand raise travels as a status string in a peer's metadata. Role changes move a student
 * between the student role and the studenthandraise role, which has audio and video tracks.
 */
package co.valmera.app.ui.antmedia

import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.view.children
import livetools.Preferences
import m8.LiveSettingsFactory
import o8.StatsForNerdsDialog
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.find
import co.valmera.app.row
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.waitUntil
import hms.HmsSdkHolder
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Hand raise, participants and side panels of the live class. One side is the screen, the other a
 * raw SDK of the 100ms stand-in in the same room (the SDK holder keeps one SDK per process).
 */
@RunWith(RobolectricTestRunner::class)
class LiveHandRaiseAndPanelsTest {
    @get:Rule
    val liveClass = LiveClassRule()
    /**
     * Read through the rule on each access, since the rule's server is a lateinit set in before(),
     * after this class is built.
     */
    private val server get() = liveClass.server
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by the tutor SDK from studentScreen and by every peer made with peer.
     */
    private val messages = ArrayList<HMSMessage>()

    @Before
    fun start() {
        // The hand-raise sound plays on the tutor's screen: every source is a short clip here.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /** A raw SDK in room live-1 with the role, as the user; it keeps the messages it hears. */
    private fun peer(name: String, role: String, userId: String) = rawPeer(name, role, userId, received = messages)

    /**
     * Set only by studentScreen; a test that uses tutorScreen and then reads it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tutor: HMSSDK

    /**
     * The tutor must already be streaming before the student's screen opens.
     */
    private fun studentScreen(): LiveSessionActivity {
        tutor = streamingTutor(server, received = messages)
        signIn(60, 1)
        val student = openLiveClass(false).get()
        // runCatching turns a player that isn't created yet (the !! throws) into false, so
        // waitUntil keeps polling.
        waitUntil { runCatching { student.liveExoPlayer.getPlayer()!!.isPlaying }.getOrDefault(false) }
        return student
    }

    /**
     * Signs in user 2 with role 3, the tutor, then opens the screen in tutor mode.
     */
    private fun tutorScreen(): LiveSessionActivity {
        signIn(2, 3)
        val tutor = openLiveClass(true).get()
        waitUntil { HmsSdkHolder.getHmsSdk()?.room?.hlsStreamingState?.running == true }
        return tutor
    }

    /**
     * When binding is null, toString() gives "null", which never matches an expected message, so
     * waits simply continue.
     */
    private fun toast(activity: LiveSessionActivity) = activity.binding?.toastText?.text.toString()

    /**
     * Takes the first peer that isn't the SDK's own. Here that is the only other peer, the
     * student; with no other peer, first throws NoSuchElementException.
     */
    private fun remote(sdk: HMSSDK) = sdk.peers.first { !it.isLocal }

    @Test
    fun studentRaisesHandGoesOnStageAndBackToHls() {
        val student = studentScreen()
        val hand = student.findViewById<View>(R.id.ivHandRaise)!!
        // Hand raise is on from the join; the tutor turns it off and on: the button hides and shows.
        waitUntil { hand.isShown }
        // The hr key hides and shows the hand-raise button on the student's screen.
        tutor.getSessionStore().set("hr", false)
        waitUntil { !hand.isShown }
        tutor.getSessionStore().set("hr", true)
        waitUntil { hand.isShown }

        hand.performClick()
        // The tap writes HR_REQ into the student's peer metadata, which the tutor's SDK sees.
        waitUntil { remote(tutor).metadata.contains("\"HR_REQ\"") }
        // The test plays the tutor's part: the role change is forced, so the student isn't asked
        // to accept it.
        tutor.changeRoleOfPeer(remote(tutor), HMSRole("studenthandraise"), true, ignored)
        waitUntil { student.findViewById<View>(R.id.hand_raise_container)!!.isShown }
        val me = HmsSdkHolder.getHmsSdk()!!.localPeer!!
        assertEquals("studenthandraise", me.hmsRole.name)
        assertNotNull(me.audioTrack)
        assertNotNull(me.videoTrack)
        // Once on stage, the student's metadata reads HR_ACC.
        assertTrue(remote(tutor).metadata.contains("\"HR_ACC\""))
        waitUntil { toast(student) == app.getString(R.string.tutor_accepted_your_handraise) }

        // The student withdraws; the tutor's code sends an accepted student who withdraws back to the student role.
        hand.performClick()
        // Withdrawing asks for confirmation in an AlertDialog; the positive button confirms it.
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { remote(tutor).metadata.contains("\"HR_REQ_ACC_WITHDRAW\"") }
        // The test again plays the tutor's part, sending the student back to the student role.
        tutor.changeRoleOfPeer(remote(tutor), HMSRole("student"), true, ignored)
        // Back in the student role, the HLS player plays again and the on-stage container is
        // hidden.
        waitUntil { runCatching { student.liveExoPlayer.getPlayer()!!.isPlaying }.getOrDefault(false) && !student.findViewById<View>(R.id.hand_raise_container)!!.isShown }
        assertEquals("student", me.hmsRole.name)
    }

    /**
     * Replaces the peer's whole metadata with just the status. The status is inserted as it is, so
     * it must hold no quote.
     */
    private fun raise(student: HMSSDK, status: String) =
        student.changeMetadata("""{"handraiseStatus":"$status"}""", ignored)

    /**
     * Taps the row, waits until an AlertDialog is showing, then presses the given button of the
     * latest dialog.
     */
    private fun answer(list: RecyclerView, position: Int, button: Int) {
        list.row(position).performClick()
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    }

    /**
     * Here the screen is the tutor's and the student is a raw peer, so the screen itself handles
     * requests and role changes.
     */
    @Test
    fun tutorIsToldOfARaisedHandAndAcceptsOrRejectsItInTheParticipantsPanel() {
        val screen = tutorScreen()
        val student = peer("Student 60", "student", "60")
        screen.findViewById<View>(R.id.tvPeople)!!.performClick()
        waitUntil { screen.findViewById<View>(R.id.panel_list) != null }
        val list = screen.findViewById<RecyclerView>(R.id.panel_list)!!
        // The tutor heads the list, the student follows.
        waitUntil { list.adapter?.itemCount == 2 }

        raise(student, "HR_REQ")
        // The toast names the student by the peer's name, "Student 60".
        waitUntil { toast(screen) == app.getString(R.string.has_sent_hand_raise, "Student 60") }
        assertTrue(screen.findViewById<View>(R.id.ivHandRaise)!!.isShown)
        // Row 1 is the student. The positive button accepts, and the screen moves them to
        // studenthandraise with a video track.
        answer(list, 1, DialogInterface.BUTTON_POSITIVE)
        waitUntil { student.localPeer?.hmsRole?.name == "studenthandraise" }
        assertNotNull(student.localPeer?.videoTrack)

        // The student withdraws the accepted hand: the tutor's screen sends them back.
        raise(student, "HR_REQ_ACC_WITHDRAW")
        waitUntil { student.localPeer?.hmsRole?.name == "student" }

        raise(student, "HR_REQ")
        // A new request gives the student's row_detail a left compound drawable, which marks the
        // raised hand.
        waitUntil { list.row(1).find<android.widget.TextView>(R.id.row_detail).compoundDrawables[0] != null }
        // The negative button rejects the request. The screen broadcasts HR_REQ_REJ carrying "60"
        // and leaves the role as student.
        answer(list, 1, DialogInterface.BUTTON_NEGATIVE)
        waitUntil { messages.any { it.type == "HR_REQ_REJ" && it.message.contains("\"60\"") } }
        assertEquals("student", student.localPeer?.hmsRole?.name)
    }

    /**
     * The count includes the tutor, so two joined students make 3 and each leave lowers it by one.
     */
    @Test
    fun participantCountAndListFollowPeersJoiningAndLeaving() {
        val screen = tutorScreen()
        screen.findViewById<View>(R.id.tvPeople)!!.performClick()
        waitUntil { screen.findViewById<View>(R.id.panel_list) != null }
        val list = screen.findViewById<RecyclerView>(R.id.panel_list)!!
        val count = screen.binding!!.layoutControls.tvParticipantCount
        val first = peer("Student 60", "student", "60")
        val second = peer("Student 61", "student", "61")
        // The tutor heads the list and is counted.
        waitUntil { list.adapter?.itemCount == 3 && count.text == "3" }
        // The later peer, Student 61, is last in the list.
        assertEquals("Student 61", list.row(2).find<android.widget.TextView>(R.id.row_title).text.toString())
        first.leave()
        waitUntil { list.adapter?.itemCount == 2 && count.text == "2" }
        // After Student 60 leaves, Student 61 moves up to row 1.
        assertEquals("Student 61", list.row(1).find<android.widget.TextView>(R.id.row_title).text.toString())
        second.leave()
        waitUntil { list.adapter?.itemCount == 1 && count.text == "1" }
    }

    @Test
    fun sidePanelsSettingsShareOptionsAndBuyCourseOpenFromTheScreen() {
        val screen = studentScreen()
        val panels = screen.supportFragmentManager
        fun panel() = panels.findFragmentById(R.id.fragmentContainer)
        val side = screen.findViewById<View>(R.id.fragmentContainer)!!
        val settings = screen.findViewById<View>(R.id.tvSettings)!!

        settings.performClick()
        waitUntil { panel() is LiveSettingsFactory && side.isShown }
        // The settings panel's first CheckBox is the chat switch, checked because chat is on.
        val chat = (panel()!!.requireView() as ViewGroup).children.filterIsInstance<CheckBox>().first()
        assertEquals(app.getString(R.string.label_chat), chat.text.toString())
        assertTrue(chat.isChecked)
        // Clicking settings again toggles the panel off: the fragment is removed and its container
        // hidden.
        settings.performClick()
        waitUntil { panel() == null && !side.isShown }

        screen.findViewById<View>(R.id.ivShareLiveClass)!!.performClick()
        // Sharing starts a chooser that wraps a text intent whose text is the base url followed by
        // "live/1".
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val link = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals(app.getString(R.string.base_url) + "live/1", link)

        screen.findViewById<View>(R.id.ivDots)!!.performClick()
        val popup = shadowOf(app).latestPopupWindow!!
        popup.contentView.findViewById<View>(R.id.tvStateNerds)!!.performClick()
        waitUntil { panels.findFragmentByTag(app.getString(R.string.stats_for_nerds)) is StatsForNerdsDialog }
        // Choosing the stats item also dismisses the popup.
        assertTrue(!popup.isShowing)

        // Class 1 belongs to course 1: its info shows; the course panel shows it and its details open its page.
        waitUntil { screen.binding!!.tvCourseInfo.isShown }
        assertEquals("Course 1", screen.binding!!.courseInfoBinding.tvCourseName.text.toString())
        screen.findViewById<View>(R.id.tvBuyCourse)!!.performClick()
        waitUntil { panel() is Preferences && side.isShown }
        val course = (panel()!!.requireView() as ViewGroup).children.filterIsInstance<TextView>()
        assertTrue(course.map { it.text.toString() }.toList().containsAll(listOf("Course 1", "The lessons and tests of Course 1")))
        course.first { it.text == app.getString(R.string.course_details) }.performClick()
        // The details button starts an activity with the course's deep link.
        assertEquals("valmera://COURSE_DETAILS?paramOne=1&paramFive=1", shadowOf(app).nextStartedActivity.dataString)
        course.first { it.text == app.getString(R.string.buy_course) }.performClick()
        // Buying leaves the class: the student is out of the room.
        waitUntil { tutor.peers.none { !it.isLocal } }
    }
}
