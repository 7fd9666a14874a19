package viewmodel

/**
 * Placeholder of the live session's view model, so that its binding compiles; the view model
 * itself is written in its own part of issue 6.
 */
class LiveSessionViewModel : androidx.lifecycle.ViewModel()
