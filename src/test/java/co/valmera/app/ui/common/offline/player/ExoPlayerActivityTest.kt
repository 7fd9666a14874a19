/*
 * Robolectric tests that start the player activity with a play URL, an optional DRM license URL
 * and an optional download path, then check which media item its player ends up playing. Each test
 * builds the activity through start, then waits until the player reports playing or until the
 * retry dialog shows. The server field holds the AppServer a test started, so that stop() can shut
 * it after the test and assertLicensed can read the tokens it issued. The ConnectivityManager
 * shadow switches the active network off and on to make the activity take its offline paths.
 */
package co.valmera.app.ui.common.offline.player

import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.widget.Button
import androidx.media3.common.MediaItem
import co.valmera.app.R
import co.valmera.app.startServer
import co.valmera.app.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.AppServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExoPlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    /**
     * Captured when the test instance is built, before any test clears it, so that a test can
     * restore the network later.
     */
    private val network = app.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
    private var server: AppServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    @Test
    fun drmVideoPlaysWithTheLicenseTheServerIssues() {
        server = startServer()
        val video = server!!.videos[1]
        val activity = start(video.playUrl, video.licenseUrl)
        waitUntil { activity.player?.isPlaying == true }
        assertLicensed(activity.player!!.currentMediaItem!!, video)
    }

    @Test
    fun drmVideoWithoutNetworkPlaysTheDownloadedCopy() {
        // Only the file's URI is checked, so any content will do.
        val copy = File(app.filesDir, "video-2.mp4").apply { writeText("video") }
        connectivity.setActiveNetworkInfo(null)
        // With no active network, the item must be the local file rather than the manifest URL.
        val activity = start("https://media.valmera.test/videos/2/manifest.mpd", "https://drm.valmera.test/license/2", copy.path)
        waitUntil { activity.player?.isPlaying == true }
        assertEquals(Uri.fromFile(copy), activity.player!!.currentMediaItem!!.localConfiguration!!.uri)
    }

    @Test
    fun videoWithoutDrmStartsThePlainPlayer() {
        val activity = start("https://media.valmera.test/videos/8/video.mp4", null)
        waitUntil { activity.player?.isPlaying == true }
        val item = activity.player!!.currentMediaItem!!.localConfiguration!!
        assertEquals("https://media.valmera.test/videos/8/video.mp4", item.uri.toString())
        assertNull(item.drmConfiguration)
    }

    @Test
    fun withoutTheServerRetryFetchesOnceTheNetworkIsBack() {
        // The server is stopped at once, so its video data is known but requests to it fail. The
        // field stays null, so stop() has nothing to shut until the server is restarted below.
        val video = startServer().run { stop(); videos[0] }
        val activity = start(video.playUrl, video.licenseUrl)
        val dialog = retryDialog()
        val retry = dialog.findViewById<Button>(R.id.btn_positive)!!

        connectivity.setActiveNetworkInfo(null)
        // While offline, Retry only raises the no-network toast and leaves the dialog open.
        retry.performClick()
        assertEquals(app.getString(R.string.no_network_connectivity), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        connectivity.setActiveNetworkInfo(network)
        // A fresh server issues the token for the retried request, so assertLicensed must read
        // this instance.
        server = startServer()
        retry.performClick()
        assertFalse(dialog.isShowing)
        waitUntil { activity.player?.isPlaying == true }
        assertLicensed(activity.player!!.currentMediaItem!!, server!!.videos[0])
    }

    @Test
    fun withoutTheServerExitClosesThePlayer() {
        // No server is started here, so loading fails and the retry dialog appears.
        val activity = start("https://media.valmera.test/videos/1/manifest.mpd", "https://drm.valmera.test/license/1")
        val dialog = retryDialog()
        dialog.findViewById<Button>(R.id.btn_negative)!!.performClick()
        assertFalse(dialog.isShowing)
        assertTrue(activity.isFinishing)
    }

    private fun start(playUrl: String, licenseUrl: String?, downloadPath: String? = null): ExoPlayerActivity {
        val intent = Intent(app, ExoPlayerActivity::class.java)
            .putExtra(ExoPlayerActivity.EXTRA_PLAY_URL, playUrl)
            .putExtra(ExoPlayerActivity.EXTRA_DRM_LICENSE_URL, licenseUrl)
            .putExtra(ExoPlayerActivity.EXTRA_DOWNLOAD_PATH, downloadPath)
        // setup() takes the activity through create, start and resume, so its player exists on
        // return.
        return Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).setup().get()
    }

    private fun retryDialog(): Dialog {
        // Polls, because the dialog can appear only after a failed load.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // Confirms the positive button is Retry before any test clicks it.
        assertEquals(app.getString(R.string.retry), dialog.findViewById<Button>(R.id.btn_positive)!!.text.toString())
        return dialog
    }

    /**
     * The player plays the video's stream, under DRM with the video's license URL and a token that
     * the server issued for this video.
     */
    private fun assertLicensed(item: MediaItem, video: AppServer.Video) {
        val local = item.localConfiguration!!
        assertEquals(video.playUrl, local.uri.toString())
        val license = local.drmConfiguration!!.licenseUri!!
        // The license URI carries the token as a query, so only the part before "?" is compared.
        assertEquals(video.licenseUrl, license.toString().substringBefore("?"))
        // licenseTokens maps each issued token to its video's id. A missing or unknown token looks
        // up null and fails the check.
        assertEquals(video.id, server!!.licenseTokens[license.getQueryParameter("token")])
    }
}
