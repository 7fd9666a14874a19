package co.valmera.app

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import java.net.URI
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import server.AppServer

/**
 * Starts the stand-in server on the port of the app's base_url setting.
 */
fun startServer(): AppServer =
    AppServer.start(URI(RuntimeEnvironment.getApplication().getString(R.string.base_url)).port)

/**
 * Runs the main looper, for up to ten seconds, until the condition holds.
 */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

fun RecyclerView.row(position: Int): View {
    scrollToPosition(position)
    idle()
    return findViewHolderForAdapterPosition(position)!!.itemView
}

fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!
