package co.valmera.app.ui.antmedia

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.find
import co.valmera.app.idle
import co.valmera.app.ui.antmedia.ui.session.newLive.endSession.EndSessionActivity
import dialogs.ConfirmationDialog
import ec.ConfirmDialog
import listeners.ConfirmationDialogListener
import livesession.AlertHelper
import livesession.DialogFactory
import livetools.AnalyticsTracker
import m8.LiveSettingsFactory
import m8.PollsApi
import o8.StatsForNerdsDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import q8.BitratePopupMenu
import vd.OptionsPopupMenu

/** The live session's end screen, dialogs, popups and panels, on the end screen as their host. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionDialogsTest {
    private lateinit var host: EndSessionActivity
    private val heard = mutableListOf<String>()

    @Before
    fun openEndScreen() {
        val intent = EndSessionActivity.createIntent(
            RuntimeEnvironment.getApplication(), "s1", false, true, true, "Algebra live", 7, "home", -1,
            "", null, null, null, true, "Maths", "Numbers and shapes", "", true, 3
        )
        host = Robolectric.buildActivity(EndSessionActivity::class.java, intent).setup().get()
    }

    private fun text(id: Int) = host.window.decorView.find<TextView>(id).text.toString()

    private fun show(dialog: DialogFragment): AlertDialog {
        dialog.show(host.supportFragmentManager, "d")
        idle()
        return dialog.dialog as AlertDialog
    }

    private fun <T : Fragment> panel(fragment: T): T {
        host.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        return fragment
    }

    @Test
    fun endScreenShowsTheClassAndItsCourseAndDoneCloses() {
        assertEquals("Algebra live", text(R.id.tv_session_title))
        assertEquals("Maths", text(R.id.tv_course_name))
        host.window.decorView.find<View>(R.id.btn_done).performClick()
        assertTrue(host.isFinishing)
    }

    @Test
    fun confirmationButtonsReachTheirListeners() {
        val confirm = ConfirmationDialog.newInstance("No", "Yes", "Leave?", "")
        confirm.setListener(object : ConfirmationDialogListener {
            override fun onConfirm() { heard += "confirm" }
            override fun onCancel() { heard += "cancel" }
        })
        val alert = show(confirm)
        assertEquals("Yes", alert.getButton(BUTTON_POSITIVE).text)
        alert.getButton(BUTTON_POSITIVE).performClick()
        val yesNo = ConfirmDialog.create("Cancel", "OK", "Lower your hand?", null)
        yesNo.setListener(object : ConfirmDialog.Listener() {
            override fun onClickOfNo() { heard += "no" }
            override fun onClickOfYes() { heard += "yes" }
        })
        show(yesNo).getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("confirm", "no"), heard)
    }

    @Test
    fun messageDialogShowsItsMessageAndRunsItsButton() {
        val dialog = DialogFactory.createDialog(host, R.string.retry, -1, { heard += "retry" }, {})
        AlertHelper.showMessage(dialog, "Could not join")
        assertTrue(dialog.isShowing)
        assertNull(dialog.getButton(BUTTON_NEGATIVE).takeIf { it.visibility == View.VISIBLE })
        assertEquals("Could not join", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("retry"), heard)
    }

    @Test
    fun optionsPopupOpensStatsForNerds() {
        val anchor = host.window.decorView.find<View>(R.id.btn_done)
        OptionsPopupMenu(R.layout.popup_layout_stats_for_nerds, anchor, object : OptionsPopupMenu.Listener {
            override fun onClick(itemId: Int) {
                if (itemId == R.id.tvStateNerds) StatsForNerdsDialog.newInstance().show(host.supportFragmentManager, "s")
            }
            override fun onDismiss() { heard += "dismissed" }
        }).showAt(100f, 50f)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        popup.contentView.find<View>(R.id.tvStateNerds).performClick()
        idle()
        val stats = host.supportFragmentManager.fragments.filterIsInstance<StatsForNerdsDialog>().single()
        val message = stats.dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.startsWith("Device:"))
        assertEquals(listOf("dismissed"), heard)
    }

    @Test
    fun qualityMenuTicksTheStoredQualityAndReportsAChange() {
        val menu = BitratePopupMenu("720p") { changed, quality -> heard += "$changed $quality" }
        menu.setupQualities(host, null, listOf("480p", "720p"))
        val group = menu.popupWindow.contentView as RadioGroup
        assertTrue((group.getChildAt(1) as RadioButton).isChecked)
        group.getChildAt(0).performClick()
        assertEquals(listOf("true 480p"), heard)
    }

    @Test
    fun panelsShowTheirState() {
        val settings = panel(LiveSettingsFactory.newSettings(true, false, true, false, true, true, 1, false))
        val boxes = settings.requireView() as ViewGroup
        val ticked = (0 until boxes.childCount).map { boxes.getChildAt(it) }.filterIsInstance<CheckBox>().map { it.isChecked }
        assertEquals(listOf(true, false, true, true, true, true, false), ticked)
        val people = panel(PollsApi())
        people.setHandRaiseAccepted(true)
        assertNotNull(people.requireView().find<TextView>(R.id.panel_title).compoundDrawables[2])
        people.setHandRaiseAccepted(false)
        assertNull(people.requireView().find<TextView>(R.id.panel_title).compoundDrawables[2])
        val polls = panel(AnalyticsTracker())
        polls.setPollLoading(true)
        assertEquals(View.VISIBLE, polls.requireView().find<View>(R.id.panel_progress).visibility)
    }
}
