package xd

/**
 * Starts a pre-recorded session of an entity.
 */
data class PreRecordedSessionRequest(val entityName: String?, val sessionId: Int)
