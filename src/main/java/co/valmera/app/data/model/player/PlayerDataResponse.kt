package co.valmera.app.data.model.player

/**
 * The server's answer for a DRM video: its play data, or, without data, the reason in message.
 */
data class PlayerDataResponse(val data: PlayerData?, val message: String?) {
    /**
     * The stream to play and the license URL (carrying a token issued for this play) for the DRM
     * session.
     */
    data class PlayerData(val videoUrl: String?, val licenseUrl: String?)
}
