/*
 * Picks how playback starts when invoked. With DRM support and a network, it fetches player data
 * from the video's play and license URLs. With DRM support and no network, it starts offline
 * playback. Without DRM support, it calls initPlayer.
 */
package co.valmera.app.ui.common.offline.player

class InitPlayerWithDrmCoroutine(
    private val drmSupported: Boolean,
    private val activity: ExoPlayerActivity
) {

    suspend operator fun invoke() {
        when{
            drmSupported -> {
                when {
                    activity.isInternetConnected() -> {
                        activity.viewModel.fetchPlayerData(activity.videoDetails?.getPlayUrl(), activity.videoDetails?.getDrmLicenseUrl())
                    }
                    else -> activity.initPlayerOffline()
                }
            }
            else -> {
                activity.initPlayer()
            }
        }

    }
}
