/*
 * Robolectric tests cover RecipientFilterSheet, opened from SelectRecipientActivity over a server
 * started before each test. Before each test the picker is opened, the test waits for its 20
 * recipients, taps the filter button and keeps the view of the first fragment as the sheet. Tests
 * tick rows in the sheet's lists of recipient types, batches, courses and app-download options.
 * They check the counters, the alpha of the disabled sections, the recipients reloaded by Done,
 * restoration after recreation, and the results that come back from the view-all screens.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.find
import co.valmera.app.idle
import co.valmera.app.row
import co.valmera.app.startServer
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.AppServer

@RunWith(RobolectricTestRunner::class)
class RecipientFilterSheetTest {
    private lateinit var server: AppServer
    /**
     * Each of these fields is set in openSheet before any test runs.
     */
    private lateinit var controller: ActivityController<SelectRecipientActivity>
    private lateinit var activity: SelectRecipientActivity
    private lateinit var sheet: View
    private lateinit var recipients: ListView

    @Before
    fun openSheet() {
        server = startServer()
        controller = Robolectric.buildActivity(SelectRecipientActivity::class.java).setup()
        activity = controller.get()
        recipients = activity.window.decorView.find(R.id.lv_recipients)
        waitUntil { recipients.adapter.count == 20 }
        activity.window.decorView.find<View>(R.id.btn_filter).performClick()
        // The sheet is added asynchronously. idle then lets its view attach before requireView.
        waitUntil { activity.supportFragmentManager.fragments.isNotEmpty() }
        idle()
        // The sheet is taken to be the only fragment, as the recreation test asserts.
        sheet = activity.supportFragmentManager.fragments[0].requireView()
    }

    @After
    fun stop() = server.stop()

    private fun list(id: Int) = sheet.find<RecyclerView>(id)
    private fun text(id: Int) = sheet.find<TextView>(id).text.toString()
    /**
     * This reads each row's filter_name, creating the rows through row.
     */
    private fun names(id: Int) = (0 until list(id).adapter!!.itemCount).map {
        list(id).row(it).find<TextView>(R.id.filter_name).text.toString()
    }

    @Test
    fun doneReloadsTheRecipientsWithThePickedFilters() {
        assertEquals(listOf("Students", "Parents", "Tutors"), names(R.id.rv_recipients))
        // Row 1 is Parents, and one ticked batch makes the count "1 batches selected". Done then
        // reloads the list with the 2 parents.
        list(R.id.rv_recipients).row(1).performClick()
        list(R.id.rv_batches).row(1).performClick()
        assertEquals("1 batches selected", text(R.id.tv_batches_selected))

        sheet.find<View>(R.id.btn_done).performClick()
        waitUntil { recipients.adapter.count == 2 }
        assertEquals(listOf("Parent 1", "Parent 46"), (0..1).map { recipients.adapter.getItem(it) })
    }

    @Test
    fun aRecipientTickDisablesTheAppDownloadOptions() {
        // Ticking a recipient type dims the app-download section to 0.4, and unticking it restores
        // 1.0.
        list(R.id.rv_recipients).row(0).performClick()
        assertEquals(0.4f, sheet.find<View>(R.id.ll_app_downloads).alpha)
        list(R.id.rv_recipients).row(0).performClick()
        assertEquals(1.0f, sheet.find<View>(R.id.ll_app_downloads).alpha)
        // Students is ticked again before a download option, and after Done the list is 20 long
        // with Student 3 first.
        list(R.id.rv_recipients).row(0).performClick()
        list(R.id.rv_app_downloads).row(0).find<View>(R.id.tv_option_text).performClick()
        sheet.find<View>(R.id.btn_done).performClick()
        waitUntil { recipients.adapter.count == 20 && recipients.adapter.getItem(0) == "Student 3" }
    }

    @Test
    fun appDownloadOptionsDisableAndClearSectionsUntilClearAll() {
        list(R.id.rv_batches).row(0).performClick()
        list(R.id.rv_courses).row(0).performClick()
        // The first download option clears the ticked batch but keeps the ticked course.
        list(R.id.rv_app_downloads).row(0).find<View>(R.id.tv_option_text).performClick()
        assertEquals("0 batches selected", text(R.id.tv_batches_selected))
        assertEquals("1 courses selected", text(R.id.tv_courses_selected))
        // While that option is set, batch ticks are ignored, and view-all for batches starts no
        // screen.
        list(R.id.rv_batches).row(1).performClick()
        assertEquals("0 batches selected", text(R.id.tv_batches_selected))
        sheet.find<View>(R.id.tv_view_all_batches).performClick()
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // The second option clears the courses and dims their section.
        list(R.id.rv_app_downloads).row(1).find<View>(R.id.tv_option_text).performClick()
        assertEquals("0 courses selected", text(R.id.tv_courses_selected))
        assertEquals(0.4f, sheet.find<View>(R.id.ll_courses).alpha)

        // Clear all lifts the restrictions, so a batch tick counts again and Done gives the 2
        // parents.
        sheet.find<View>(R.id.tv_clear_all).performClick()
        assertEquals(1.0f, sheet.find<View>(R.id.ll_batches).alpha)
        list(R.id.rv_batches).row(1).performClick()
        assertEquals("1 batches selected", text(R.id.tv_batches_selected))
        sheet.find<View>(R.id.btn_done).performClick()
        waitUntil { recipients.adapter.count == 2 && recipients.adapter.getItem(0) == "Parent 1" }
    }

    @Test
    fun theSheetIsRestoredWhenTheScreenIsRecreated() {
        // After recreation, the restored sheet is the only fragment.
        val recreated = controller.recreate().get()
        idle()
        assertTrue(recreated.supportFragmentManager.fragments.single() is RecipientFilterSheet)
    }

    @Test
    fun resultsOfViewAllComeBackToTheSheet() {
        sheet.find<View>(R.id.tv_view_all_batches).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The batches view-all uses request code 200 and EXTRA_TYPE 1. The courses one below uses
        // 201.
        assertEquals(200, started.requestCode)
        assertEquals(1, started.intent.getIntExtra("EXTRA_TYPE", 0))
        val picked = hashMapOf(40 to UserType(40, "Batch 40"))
        // A returned map with Batch 40 sets the counter to 1 and puts Batch 40 first in the batch
        // list.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SELECTED_IDS", picked))
        idle()
        assertEquals("1 batches selected", text(R.id.tv_batches_selected))
        assertEquals("Batch 40", names(R.id.rv_batches)[0])

        sheet.find<View>(R.id.tv_view_all_courses).performClick()
        val courses = shadowOf(activity).nextStartedActivityForResult
        assertEquals(201, courses.requestCode)
        shadowOf(activity).receiveResult(courses.intent, Activity.RESULT_OK, Intent().putExtra("SELECTED_IDS", hashMapOf(2 to UserType(2, "Course 2"))))
        idle()
        assertEquals("1 courses selected", text(R.id.tv_courses_selected))
        // Course 2 is counted but does not appear among the course rows.
        assertTrue(names(R.id.rv_courses).none { it == "Course 2" })
    }
}
