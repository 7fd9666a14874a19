package co.valmera.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import data.DataManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (README): starts the stand-in server, launches the screen named by -Dscreen
 * (an activity of the manifest) with the extras of -Dextras ("name:type=value,...", type int,
 * bool, map or string), signed in as the user of -Duser (60 by default) with the role of -Drole
 * (1, a student, by default; 3 for a tutor), taps the views named by
 * -Dclicks, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartScreen {
    @Test
    fun start() {
        val server = startServer()
        val app = RuntimeEnvironment.getApplication()
        val user = (System.getProperty("user") ?: "60").toInt()
        app.getSharedPreferences(DataManager.PREFERENCES, Context.MODE_PRIVATE).edit().putInt(DataManager.KEY_USER_ID, user)
            .putInt(DataManager.KEY_USER_ROLE, (System.getProperty("role") ?: "1").toInt()).commit()
        val screen = System.getProperty("screen") ?: "SelectRecipientActivity"
        val activities = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities!!
        val name = activities.map { it.name }.first { it == screen || it.endsWith(".$screen") }
        val intent = Intent().setClassName(app, name)
        System.getProperty("extras")?.split(",")?.filter { it.isNotBlank() }?.forEach { extra ->
            val (key, type) = extra.substringBefore("=").split(":").let { it[0] to it.getOrElse(1) { "string" } }
            val value = extra.substringAfter("=")
            when (type) {
                "int" -> intent.putExtra(key, value.toInt())
                "bool" -> intent.putExtra(key, value.toBoolean())
                "map" -> intent.putExtra(key, HashMap<Int, Any>())
                else -> intent.putExtra(key, value)
            }
        }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<FragmentActivity>, intent).setup().get()
        settle()
        System.getProperty("clicks")?.split(",")?.filter { it.isNotBlank() }?.forEach { id ->
            println("-- tap $id")
            windows(activity).firstNotNullOf { it.findViewById<View>(app.resources.getIdentifier(id, "id", app.packageName)) }.performClick()
            settle()
        }
        windows(activity).forEach { print(it, "") }
        server.stop()
    }

    /** Runs the main looper for 1.5 s of its clock over about 1.5 s of real time, so that both stay alike. */
    private fun settle() = repeat(15) {
        idle()
        Thread.sleep(100)
    }

    private fun windows(activity: FragmentActivity): List<View> = (listOf(activity.window.decorView) +
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().mapNotNull { it.dialog?.window?.decorView } +
        listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)).distinct()

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.let { t -> "\"${t.text}\"" + (if (t.text.isEmpty() && t.hint != null) " hint \"${t.hint}\"" else "") }
        val checked = (view as? CompoundButton)?.let { if (it.isChecked) " [x]" else " [ ]" }
        val video = ((view as? PlayerView)?.player as? ExoPlayer)?.let { " [${if (it.isPlaying) "playing" else "paused"} ${it.currentMediaItem?.localConfiguration?.uri}]" }
        if (id != null || !text.isNullOrEmpty() && text != "\"\"") {
            println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.let { " $it" } ?: ""}${checked ?: ""}${video ?: ""}${if (view.alpha < 1f) " (dimmed)" else ""}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }
}
