package analytics

/**
 * What failed, as a live_error event reports it (by name).
 */
enum class AnalyticsErrorCode { API_ERR, HMS_STANDARD_ERR, HMS_ERR_END_ROOM, HMS_ERR_EVENT_RECONN, HMS_ERR_SWITCH_CAMERA }
