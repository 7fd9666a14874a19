package o8

/** Presenter of the class's polls; the screen holds a reference to one. */
class PollPresenter
