package u8

/** The kind of a chat message, stored by ordinal. */
enum class ChatType { INCOMING_MESSAGE, OUTGOING_MESSAGE }

/** Where a participant's request stands, stored by ordinal. */
enum class RequestStatus { REJECTED }

/** What a timer event reports, by ordinal. */
enum class TimerEventType { SESSION_TIMER_UPDATE }
