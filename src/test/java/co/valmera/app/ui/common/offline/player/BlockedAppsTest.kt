/*
 * Robolectric tests check that an installed package on the stored blocked list stops both video
 * players. Before each test the analytics events are cleared and a list of two packages is stored,
 * of which only the recorder gets installed, next to a harmless app. assertStopped waits for the
 * warning and the player, checks the one analytics event, the message that names only the
 * installed blocked package, and a player that has the media item but is not playing. It then
 * checks that the positive button closes the warning and finishes the activity.
 */
package co.valmera.app.ui.common.offline.player

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.media3.exoplayer.ExoPlayer
import co.valmera.app.idle
import co.valmera.app.startServer
import co.valmera.app.waitUntil
import data.DataManager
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import server.AppServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class])
class BlockedAppsTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: AppServer? = null

    @Before
    fun installARecorder() {
        ShadowFirebaseAnalytics.events.clear()
        app.getSharedPreferences(DataManager.BLOCKED_PACKAGES, 0).edit()
            .putString(DataManager.KEY_PACKAGES, """["com.screen.recorder","com.not.installed"]""").commit()
        // Installing com.harmless.app shows that an installed package that is not on the list
        // stays out of the message.
        listOf("com.screen.recorder", "com.harmless.app").forEach {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it })
        }
    }

    @After
    fun stop() {
        server?.stop()
    }

    @Test
    fun aBlockedAppStopsTheDrmPlayer() {
        server = startServer()
        // The DRM player takes its play and license URLs from the server's first video.
        val video = server!!.videos[0]
        val intent = Intent(app, ExoPlayerActivity::class.java)
            .putExtra(ExoPlayerActivity.EXTRA_PLAY_URL, video.playUrl)
            .putExtra(ExoPlayerActivity.EXTRA_DRM_LICENSE_URL, video.licenseUrl)
        val activity = Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).setup().get()
        // the play data may come after the warning: the player set up then must not play either
        assertStopped(activity, video.playUrl) { activity.player }
    }

    @Test
    fun aBlockedAppStopsTheOnlinePlayer() {
        val intent = Intent(app, OnlineExoPlayerActivity::class.java).putExtra(OnlineExoPlayerActivity.EXTRA_VIDEO_URL, VIDEO)
        val activity = Robolectric.buildActivity(OnlineExoPlayerActivity::class.java, intent).setup().get()
        // The online player gets a fixed URL, so this test runs without a server.
        assertStopped(activity, VIDEO) { activity.player }
    }

    private fun assertStopped(activity: Activity, video: String, player: () -> ExoPlayer?) {
        // Both conditions are awaited together, because the warning and the player can appear in
        // either order.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true && player() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("recording" to "com.screen.recorder"),
            ShadowFirebaseAnalytics.events.map { it.first to it.second?.getString("app_name") })
        assertEquals("Please uninstall the following apps to watch videos:\ncom.screen.recorder",
            shadowOf(dialog).message.toString())
        // The player holds the given URL as its current item, so loading has happened, but it is
        // not playing.
        assertEquals(video, player()!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertFalse(player()!!.isPlaying)

        // The positive button closes the warning and finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(activity.isFinishing)
    }

    companion object {
        const val VIDEO = "https://media.valmera.test/videos/7/video.mp4"
    }
}
