package viewmode

/** How the live session's player shows the video. */
object ViewModeController {
    enum class ViewMode { FULLSCREEN }
}
