/*
 * Robolectric tests drive LiveSessionActivity through network loss and return, room errors, ending
 * and leaving the class, and entering it, against the server held by the liveClass rule.
 * startedTutor and watchingStudent sign in, open the class and block until the tutor's session
 * runs with HLS streaming, or until the student's player is playing. The dialog helpers look only
 * at dialogs still showing, or at dialog fragments found by tag, and match them by their text. The
 * tests that end a class finish through closedToTheEndScreen. It waits for the activity to finish,
 * destroys it, and then checks the next screen and that the HMS SDK holder is empty.
 */
package co.valmera.app.ui.antmedia

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.R
import co.valmera.app.idle
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import co.valmera.app.ui.common.offline.player.ShadowFirebaseAnalytics
import co.valmera.app.waitUntil
import data.DataManager
import requests.EndSessionRequest
import dialogs.ErrorDialog
import hms.HmsSdkHolder
import java.time.Duration
import live.hms.video.error.HMSException
import o8.LiveClassTimeOverDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.AppServer

/** Connectivity and the room's errors, ending and leaving the class, and entering it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class])
class LiveSessionLifecycleTest {
    /**
     * The rule is built with cameraAndMicrophone = false. Tests that need the permissions grant
     * them through grantCameraAndMicrophone; the entry test skips that so that it can assert the
     * permission request.
     */
    @get:Rule
    val liveClass = LiveClassRule(cameraAndMicrophone = false)
    /**
     * This is a getter, so each use reads liveClass.server at that moment. A plain field would
     * read it at construction, which comes before the rule runs.
     */
    private val server get() = liveClass.server
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // The shadow's events list outlives a single test, and the entry test compares the whole
        // list, so it is emptied before every test.
        ShadowFirebaseAnalytics.events.clear()
    }

    /** What the class asks for: camera, microphone, phone state, bluetooth and storage. */
    private fun grantCameraAndMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * This signs in through signIn(2, 3) and opens the class with true as the first argument,
     * passing newServices on. The wait holds while the SDK or its room is null, because the
     * safe-call chain then yields null rather than true.
     */
    private fun startedTutor(newServices: Boolean = false): ActivityController<LiveSessionActivity> {
        grantCameraAndMicrophone()
        signIn(2, 3)
        val controller = openLiveClass(true, newServices)
        waitUntil { controller.get().mLiveSessionViewModel.isSessionStarted() && HmsSdkHolder.getHmsSdk()?.room?.hlsStreamingState?.running == true }
        return controller
    }

    /**
     * No permissions are granted here, so tests that need them grant them first. runCatching turns
     * any exception from reading a player that does not exist yet (the !! on null) into false, so
     * the wait simply tries again.
     */
    private fun watchingStudent(userId: Int): ActivityController<LiveSessionActivity> {
        signIn(userId, 1)
        val controller = openLiveClass(false)
        waitUntil { runCatching { controller.get().liveExoPlayer.getPlayer()!!.isPlaying }.getOrDefault(false) }
        return controller
    }

    /**
     * getShownDialogs also keeps dialogs that were dismissed since. The filter leaves only those
     * still showing, and distinct drops a dialog that was shown more than once.
     */
    private fun shown(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }.distinct()

    /**
     * The match is exact text equality. An AlertDialog with no message view gives null and never
     * matches.
     */
    private fun alertWith(message: String) =
        shown().filterIsInstance<AlertDialog>().any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == message }

    /**
     * A dialog without a window gives null here, which counts as no progress.
     */
    private fun progressShown() = shown().any { it.window?.decorView?.hasProgressBar() == true }

    /**
     * This walks the whole view tree depth-first, so a ProgressBar nested at any level counts.
     */
    private fun View.hasProgressBar(): Boolean =
        this is ProgressBar || (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasProgressBar() })

    /**
     * This returns null both when there is no snackbar view and when it is not shown. The network
     * test waits on that null to know the snackbar has gone.
     */
    private fun snackbarText(activity: LiveSessionActivity) =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.takeIf { it.isShown }?.text?.toString()

    /**
     * The safe cast gives null for a missing tag or for a fragment that is not a DialogFragment.
     */
    private fun dialogFragment(activity: LiveSessionActivity, tag: String) =
        activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment

    /**
     * This throws if the fragment is absent (the !!) or if its dialog is not an AlertDialog, so a
     * wrong tag fails the test at this point.
     */
    private fun button(fragment: DialogFragment?, which: Int) = (fragment!!.dialog as AlertDialog).getButton(which)

    /** Closes the finishing screen as the system does: it leaves the room and opens the end screen. */
    private fun closedToTheEndScreen(controller: ActivityController<LiveSessionActivity>, ended: Boolean) {
        // Destroying before the activity has started finishing would skip its own exit path. So
        // the test first waits for isFinishing.
        waitUntil { controller.get().isFinishing }
        // Destroy is what makes the activity leave the room. Only after this are the next started
        // activity and the empty SDK holder checked.
        controller.pause().stop().destroy()
        val next = shadowOf(controller.get()).nextStartedActivity
        assertEquals(EndSessionActivity::class.java.name, next.component?.className)
        // The default is the opposite of ended, so a missing extra always fails. For example, with
        // ended = true and no extra, the read gives false and the assertion fails.
        assertEquals(ended, next.getBooleanExtra("PARAM_IS_SESSION_ENDED", !ended))
        assertNull(HmsSdkHolder.getHmsSdk())
    }

    @Test
    fun theNetworksLossAndReturnAndTheRoomsErrors() {
        val activity = startedTutor().get()
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val online = manager.activeNetworkInfo
        val network = manager.activeNetwork!!
        // With no active network info and every registered callback told onLost, the activity sees
        // the network as gone. toList copies the callbacks, so a callback that unregisters during
        // the loop does not disturb the iteration.
        shadowOf(manager).setActiveNetworkInfo(null)
        shadowOf(manager).networkCallbacks.toList().forEach { it.onLost(network) }
        val noInternet = app.getString(R.string.no_internet_error)
        waitUntil { snackbarText(activity) == noInternet }
        // single requires exactly one showing AlertDialog whose negative button reads Exit.
        val internetDialog = shown().filterIsInstance<AlertDialog>()
            .single { it.getButton(DialogInterface.BUTTON_NEGATIVE)?.text == app.getString(R.string.exit) }
        assertEquals(noInternet, ShadowToast.getTextOfLatestToast())

        // back online: the room reconnects and the class goes on
        shadowOf(manager).setActiveNetworkInfo(online)
        // The network info is restored before onAvailable, so the code reacting to the callback
        // finds the device online again.
        shadowOf(manager).networkCallbacks.toList().forEach { it.onAvailable(network) }
        waitUntil { snackbarText(activity) == null }
        // The test dismisses the internet dialog itself, so later dialog checks do not see it.
        internetDialog.dismiss()
        assertFalse(activity.isFinishing)

        // the websocket drops while online: progress while the room reconnects
        activity.onError(HMSException(1003, "WebSocketConnectionLost", "reconnect", "lost", "lost"))
        idle()
        assertTrue(progressShown())
        assertEquals(app.getString(R.string.label_live_session_connectivity_error, "1003"), ShadowToast.getTextOfLatestToast())
        // ... and offline: the slow-network message
        shadowOf(manager).setActiveNetworkInfo(null)
        // The same error while offline should give no progress dialog, and an alert with the
        // slow-network text followed by "(1003)".
        activity.onError(HMSException(1003, "WebSocketConnectionLost", "reconnect", "lost", "lost"))
        idle()
        assertFalse(progressShown())
        assertTrue(alertWith(app.getString(R.string.network_slow_error_student) + "(1003)"))
        assertFalse(activity.isFinishing)
        // Online is restored so that the next errors are not handled as offline cases.
        shadowOf(manager).setActiveNetworkInfo(online)

        // a terminal error closes the class with its message; 4001-4005 and 6000-6008 ask to rejoin
        activity.onError(HMSException(500, "ServerError", "join", "failed", "failed", true))
        // The check is "finishing" rather than "destroyed", so the error alert is still showing
        // for the next assertion.
        waitUntil { activity.isFinishing }
        assertTrue(alertWith(app.getString(R.string.label_live_session_connectivity_error, "500")))
        // This error arrives after the activity has started finishing, and the rejoin alert is
        // still expected.
        activity.onError(HMSException(4005, "IceFailure", "publish", "failed", "failed"))
        idle()
        assertTrue(alertWith(app.getString(R.string.rejoin_session)))
    }

    @Test
    fun theTutorIsPromptedInAnEmptyRoomAndEndsTheClassAfterConfirming() {
        // The timer flag of the server's first live session is cleared before the class opens.
        server.liveSessions[0].showTimer = false
        val controller = startedTutor()
        val activity = controller.get()
        waitUntil { activity.mLiveSessionViewModel.getSessionTimer() != null }
        // Six seconds of main-looper time pass once the session timer exists. The empty-room
        // dialog fragment is then looked up by a tag equal to the no_attendees_warning text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val empty = dialogFragment(activity, app.getString(R.string.no_attendees_warning))
        assertEquals(app.getString(R.string.continue_session), button(empty, DialogInterface.BUTTON_NEGATIVE).text)
        assertEquals(app.getString(R.string.end_session), button(empty, DialogInterface.BUTTON_POSITIVE).text)
        // Continue, the negative button, must leave the class running.
        button(empty, DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(activity.isFinishing)

        // The end-session view opens a confirmation whose tag is the exit text. Its positive
        // button ends the class, and endedAt on the server confirms the call reached it.
        activity.findViewById<View>(R.id.tv_end_session)!!.performClick()
        idle()
        button(dialogFragment(activity, app.getString(R.string.exit)), DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { server.liveSessions[0].endedAt != null }
        closedToTheEndScreen(controller, true)
    }

    @Test
    fun whenTheClassTimeIsOverItsDialogShowsAndTheClassEnds() {
        server.liveSessions[0].showTimer = false
        // This test opens with newServices = true.
        val controller = startedTutor(newServices = true)
        val activity = controller.get()
        waitUntil { activity.mLiveSessionViewModel.getSessionTimer() != null }
        // AppServer.CLASS_SECONDS of main-looper time are advanced so that the class time runs
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppServer.CLASS_SECONDS))
        waitUntil { dialogFragment(activity, LiveClassTimeOverDialog.TAG)?.dialog?.isShowing == true }
        // The time-over fragment's dialog is also expected to be an ErrorDialog.
        assertTrue(shown().any { it is ErrorDialog })
        // Six more seconds pass after the dialog, and then the class must end on the server
        // without any tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitUntil { server.liveSessions[0].endedAt != null }
        closedToTheEndScreen(controller, true)
    }

    @Test
    fun aStudentLeavesAndSeesTheClassEndWhenTheTutorEndsItOrRemovesThem() {
        grantCameraAndMicrophone()
        // A tutor peer streams in the room of this server, so the students can start watching.
        val tutor = streamingTutor(server)
        val leaving = watchingStudent(60)
        // Back opens the exit confirmation. Confirming it leaves the class without ending it, so
        // ended is false.
        leaving.get().onBackPressed()
        idle()
        button(dialogFragment(leaving.get(), app.getString(R.string.exit)), DialogInterface.BUTTON_POSITIVE).performClick()
        closedToTheEndScreen(leaving, false)
        // One peer is left, because the student's departure drops it from the tutor's peer list.
        // endedAt still null shows that leaving does not end the class.
        assertEquals(1, tutor.peers.size)
        assertNull(server.liveSessions[0].endedAt)

        val removed = watchingStudent(61)
        // single picks the only peer in the student role, since the first student has already
        // left.
        tutor.removePeerRequest(tutor.peers.single { it.hmsRole.name == "student" }, "removed", ignored)
        closedToTheEndScreen(removed, true)

        val ended = watchingStudent(62)
        // The tutor's end call: the server ends the class's room.
        DataManager(app).endLiveSessionApi(null, EndSessionRequest("BATCH", 1), null, 2).blockingFirst()
        closedToTheEndScreen(ended, true)
    }

    @Test
    fun enteringAsksForCameraAndMicrophoneAndABlockedAppStopsTheClass() {
        signIn(2, 3)
        val tutorScreen = openLiveClass(true)
        val tutor = tutorScreen.get()
        // No permissions were granted, so opening the class as tutor must have asked for them.
        val request = shadowOf(tutor).lastRequestedPermission
        assertEquals(16, request.requestCode)
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)))
        // With the rationale flag set for both permissions, and -1 (denied) returned for every
        // permission asked for, the activity shows the required-permission toast and finishes.
        listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            .forEach { shadowOf(tutor.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        tutor.onRequestPermissionsResult(16, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        idle()
        assertEquals(app.getString(R.string.required_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(tutor.isFinishing)
        tutorScreen.pause().stop().destroy()
        // The screen is destroyed and the SDK holder released, so the student part starts with no
        // room left from the tutor.
        HmsSdkHolder.release()

        // The blocked list names two packages, but only one is installed. So the warning and the
        // analytics event must name that one alone.
        app.getSharedPreferences(DataManager.BLOCKED_PACKAGES, 0).edit()
            .putString(DataManager.KEY_PACKAGES, """["com.screen.recorder","com.not.installed"]""").commit()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.screen.recorder" })
        grantCameraAndMicrophone()
        signIn(60, 1)
        val student = openLiveClass(false).get()
        // The warning may appear some time after opening, so the test waits for it rather than
        // asserting at once.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val warning = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Please uninstall the following apps to watch videos:\ncom.screen.recorder", shadowOf(warning).message.toString())
        // Exactly one analytics event is expected, named "recording", with the installed package
        // as app_name.
        assertEquals(listOf("recording" to "com.screen.recorder"),
            ShadowFirebaseAnalytics.events.map { it.first to it.second?.getString("app_name") })
        // The positive button of the warning finishes the student's screen.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(student.isFinishing)
    }
}
