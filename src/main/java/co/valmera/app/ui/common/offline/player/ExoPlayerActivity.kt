package co.valmera.app.ui.common.offline.player

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import co.valmera.app.R
import co.valmera.app.data.model.player.PlayerDataResponse.PlayerData
import co.valmera.app.data.model.player.VideoDetails
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.Gson
import com.google.gson.JsonParseException
import data.DataManager
import databinding.ActivityExoPlayerBinding
import dialogs.ErrorDialog
import dialogs.ProgressDialog
import java.io.File
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.launch
import utils.BlockedPackagesChecker

/**
 * Plays a video: a DRM one with the play data that the server gives for it, or its downloaded
 * copy when there is no network; a video without DRM in the plain player. Stops when a blocked
 * app is installed.
 */
class ExoPlayerActivity : BaseActivity() {
    @Inject
    lateinit var dataManager: DataManager
    @Inject
    lateinit var viewModel: ExoPlayerViewModel
    private lateinit var binding: ActivityExoPlayerBinding
    var videoDetails: VideoDetails? = null
    var player: ExoPlayer? = null
        private set
    private var drmMediaItem: MediaItem? = null
    private var harmfulAppsDetected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        getActivityComponent()?.inject(this)
        videoDetails = VideoDetails(
            intent.getStringExtra(EXTRA_PLAY_URL),
            intent.getStringExtra(EXTRA_DRM_LICENSE_URL),
            intent.getStringExtra(EXTRA_DOWNLOAD_PATH)
        )
        viewModel.playerData.observe(this, ObserverFunctionWrapper { onPlayerData(it as PlayerData) })
        viewModel.fetchError.observe(this, ObserverFunctionWrapper { onFetchError(it as Throwable) })
        checkBlockedPackages()
        // After a configuration change the view model still has the play data, which sets up the player.
        if (viewModel.playerData.value == null) {
            val drmSupported = !videoDetails?.getDrmLicenseUrl().isNullOrEmpty()
            lifecycleScope.launch { InitPlayerWithDrmCoroutine(drmSupported, this@ExoPlayerActivity)() }
        }
    }

    private fun checkBlockedPackages() {
        val json = dataManager.getBlockedPackages()
        if (json.isNullOrEmpty()) return
        val blockedPackages = try {
            Gson().fromJson<ArrayList<String>>(json, PackageListType().type)
        } catch (e: JsonParseException) {
            null
        } ?: return
        lifecycleScope.launch {
            BlockedPackagesChecker(this@ExoPlayerActivity).check(blockedPackages, HarmfulPackagesCallback(this, this@ExoPlayerActivity))
        }
    }

    /**
     * The plain player, for a video without DRM.
     */
    fun initPlayer() {
        play(ExoPlayer.Builder(this).build(), MediaItem.fromUri(videoDetails?.getPlayUrl().orEmpty()))
    }

    /**
     * The downloaded copy, for a DRM video without network.
     */
    fun initPlayerOffline() {
        val file = videoDetails?.getDownloadPath()?.let(::File)
        if (file == null || !file.exists()) {
            ErrorDialog(this, REQUEST_OFFLINE, getString(R.string.video_not_downloaded), getString(R.string.okay), null, EmptyPlayerListener()).show()
            return
        }
        play(ExoPlayer.Builder(this).build(), MediaItem.fromUri(Uri.fromFile(file)))
    }

    private fun onPlayerData(data: PlayerData) {
        val mediaItem = MediaItem.Builder()
            .setUri(data.videoUrl)
            .setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(data.licenseUrl).build())
            .build()
        drmMediaItem = mediaItem
        val manager = DefaultDrmSessionManagerProvider().get(mediaItem)
        lifecycleScope.launch { InitPlayerDrmCoroutine(this@ExoPlayerActivity, manager, AdaptiveTrackSelection.Factory())() }
    }

    /**
     * Without the server, a dialog to retry once the network is back, or to exit; when the server
     * refuses the video, one to exit.
     */
    private fun onFetchError(error: Throwable) {
        if (error is IOException) {
            val dialog = ProgressDialog(this, getString(R.string.no_network_connectivity), getString(R.string.retry), getString(R.string.exit))
            dialog.listener = NetworkRetryListener(dialog, this)
            dialog.show()
        } else {
            val dialog = ProgressDialog(this, getString(R.string.video_unavailable), getString(R.string.exit), null)
            dialog.listener = DismissAndExitListener(dialog, this)
            dialog.show()
        }
    }

    /**
     * The DRM player, with the session manager for the license of the fetched play data.
     */
    fun setupDrmPlayer(manager: DrmSessionManager, factory: ExoTrackSelection.Factory) {
        val mediaItem = drmMediaItem ?: return
        val player = ExoPlayer.Builder(this)
            .setTrackSelector(DefaultTrackSelector(this, factory))
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDrmSessionManagerProvider { manager })
            .build()
        play(player, mediaItem)
    }

    private fun play(player: ExoPlayer, mediaItem: MediaItem) {
        this.player?.release()
        this.player = player
        binding.playerView.player = player
        player.setMediaItem(mediaItem)
        player.prepare()
        if (!harmfulAppsDetected) player.play()
    }

    fun exitPlayer() {
        player?.release()
        finish()
    }

    /**
     * Stops playback while the warning about the blocked apps is up, also that of a player set up
     * later, when the play data comes.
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
        const val EXTRA_PLAY_URL = "EXTRA_PLAY_URL"
        const val EXTRA_DRM_LICENSE_URL = "EXTRA_DRM_LICENSE_URL"
        const val EXTRA_DOWNLOAD_PATH = "EXTRA_DOWNLOAD_PATH"
        private const val REQUEST_OFFLINE = 1
    }
}
