/*
 * A Robolectric test opens ShowAllFiltersActivity with EXTRA_TYPE 1 and Batch 3 already picked,
 * over a server started before each test and stopped after. It checks that the list pages in steps
 * of 20 up to 45 items, that a search narrows it, that a tap adds a tick and that Done returns the
 * ticked ids as the result.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.find
import co.valmera.app.row
import co.valmera.app.startServer
import co.valmera.app.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.AppServer

@RunWith(RobolectricTestRunner::class)
class ShowAllFiltersActivityTest {
    private lateinit var server: AppServer

    @Before
    fun start() {
        server = startServer()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun pagesSearchesTicksAndReturnsThePickedBatches() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ShowAllFiltersActivity::class.java)
            .putExtra("EXTRA_TYPE", 1)
            .putExtra("SELECTED_IDS", hashMapOf(3 to UserType(3, "Batch 3")))
        val activity = Robolectric.buildActivity(ShowAllFiltersActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        val list = root.find<RecyclerView>(R.id.rv_batches_and_courses)
        val selected = root.find<TextView>(R.id.tv_batch_and_course_selected_text)
        waitUntil { list.adapter!!.itemCount == 20 }
        // Row 2 is Batch 3, so it starts ticked.
        assertTrue(list.row(2).find<CheckBox>(R.id.filter_checkbox).isChecked)
        assertEquals("1 batches selected", selected.text.toString())

        // Building row 19, the last of the first page, makes the list ask for the next page.
        list.row(19)
        waitUntil { list.adapter!!.itemCount == 40 }
        assertEquals("Batch 40", list.row(39).find<TextView>(R.id.filter_name).text.toString())
        // Showing the last row asks for the last page (41 to 45); the search comes after it.
        waitUntil { list.adapter!!.itemCount == 45 }

        root.find<EditText>(R.id.et_search).setText("Batch 4")
        // The search replaces the list with 7 matching rows.
        waitUntil { list.adapter!!.itemCount == 7 }
        // The tap on row 0 adds a tick, and the count becomes 2.
        list.row(0).performClick()
        assertEquals("2 batches selected", selected.text.toString())

        root.find<View>(R.id.btn_done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        @Suppress("UNCHECKED_CAST")
        val picked = shadowOf(activity).resultIntent.getSerializableExtra("SELECTED_IDS") as HashMap<Int, UserType>
        // Id 3 stays picked although it is not among the search results, and id 4 is the row that
        // was tapped.
        assertEquals(setOf(3, 4), picked.keys)
        assertTrue(activity.isFinishing)
    }
}
