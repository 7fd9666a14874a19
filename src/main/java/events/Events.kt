package events

/** The tutor turned the class chat on. */
class ChatEnabledEvent

/** The tutor turned the class chat off. */
class ChatDisabledEvent

/** The live session ended; isRecording tells whether it was being recorded. */
class LiveSessionEndEvent(val isRecording: Boolean?)

/** Asks for the seats from start up to end. */
class SeatRangeEvent(val start: Int, val end: Int)
