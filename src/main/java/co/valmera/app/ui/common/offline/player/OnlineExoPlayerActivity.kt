/*
 * Streams the URL from the intent in an ExoPlayer, after launching a check for blocked packages.
 * onCreate shows an error dialog when the URL is missing and an exit dialog when there is no
 * connection. Otherwise it calls initPlayer, which starts the player and places the watermark once
 * the view has a size. The harmfulAppsDetected flag and onHarmfulAppsDetected together keep
 * playback paused whichever of the check and the player setup comes first.
 */
package co.valmera.app.ui.common.offline.player

import android.os.Bundle
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import com.google.gson.JsonParseException
import data.DataManager
import databinding.ActivityOnlineExoPlayerBinding
import dialogs.ErrorDialog
import dialogs.ProgressDialog
import javax.inject.Inject
import kotlinx.coroutines.launch
import utils.BlockedPackagesChecker

/**
 * Streams a video with a watermark placed over the video area. Stops when a blocked app is
 * installed.
 */
class OnlineExoPlayerActivity : BaseActivity() {
    @Inject
    lateinit var dataManager: DataManager
    lateinit var binding: ActivityOnlineExoPlayerBinding
    var player: ExoPlayer? = null
        private set
    private var harmfulAppsDetected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnlineExoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        getActivityComponent()?.inject(this)
        checkBlockedPackages()
        val videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL)
        when {
            videoUrl.isNullOrEmpty() ->
                ErrorDialog(this, REQUEST_PLAY, getString(R.string.video_unavailable), getString(R.string.okay), null, OnlineEmptyPlayerListener()).show()
            !isInternetConnected() -> {
                val dialog = ProgressDialog(this, getString(R.string.no_network_connectivity), getString(R.string.exit), null)
                dialog.listener = OnlineDismissAndExitListener(dialog, this)
                dialog.show()
            }
            else -> initPlayer(videoUrl)
        }
    }

    private fun checkBlockedPackages() {
        val json = dataManager.getBlockedPackages()
        // No stored list, or an empty string, means no check.
        if (json.isNullOrEmpty()) return
        val blockedPackages = try {
            // Text that is not a valid JSON array of strings ends in JsonParseException and skips
            // the check, as does the JSON literal null.
            Gson().fromJson<ArrayList<String>>(json, OnlinePackageListType().type)
        } catch (e: JsonParseException) {
            null
        } ?: return
        lifecycleScope.launch {
            BlockedPackagesChecker(this@OnlineExoPlayerActivity).check(blockedPackages, OnlineHarmfulPackagesCallback(this, this@OnlineExoPlayerActivity))
        }
    }

    private fun initPlayer(videoUrl: String) {
        val player = ExoPlayer.Builder(this).build()
        this.player = player
        binding.playerView.player = player
        player.setMediaItem(MediaItem.fromUri(videoUrl))
        player.prepare()
        if (!harmfulAppsDetected) player.play()
        // Defaults to true when the extra is absent.
        val showWatermark = intent.getBooleanExtra(EXTRA_SHOW_WATERMARK, true)
        // doOnLayout runs at once if the view is already laid out, else after its next layout, so
        // the width and height passed on are measured values.
        binding.playerView.doOnLayout { container ->
            lifecycleScope.launch {
                SetWatermarkPositionCoroutine(showWatermark, this@OnlineExoPlayerActivity, resources, container.width, container.height)()
            }
        }
    }

    fun exitPlayer() {
        // Released here as well as in onDestroy, so playback resources go before the activity is
        // destroyed.
        player?.release()
        finish()
    }

    /**
     * Stops playback while the warning about the blocked apps is up, also that of a player set up
     * after the check, which can end before onCreate does.
     */
    fun onHarmfulAppsDetected() {
        harmfulAppsDetected = true
        player?.pause()
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_VIDEO_URL = "EXTRA_VIDEO_URL"
        const val EXTRA_SHOW_WATERMARK = "EXTRA_SHOW_WATERMARK"
        private const val REQUEST_PLAY = 1
    }
}
