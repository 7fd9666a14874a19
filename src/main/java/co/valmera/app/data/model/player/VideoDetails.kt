package co.valmera.app.data.model.player

/**
 * The video a player screen is started for: its stream, the license URL when it is DRM-protected,
 * and the file of its downloaded copy, if any.
 */
class VideoDetails(
    private val playUrl: String?,
    private val drmLicenseUrl: String?,
    private val downloadPath: String?
) {
    fun getPlayUrl(): String? = playUrl

    fun getDrmLicenseUrl(): String? = drmLicenseUrl

    fun getDownloadPath(): String? = downloadPath
}
