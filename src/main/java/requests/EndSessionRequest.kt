package requests

/**
 * Ends a live session; entityName names what the session belongs to (a batch, a course ...).
 */
data class EndSessionRequest(val entityName: String?, val sessionId: Int)
