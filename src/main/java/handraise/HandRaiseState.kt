package handraise

/**
 * Where a student's raised hand stands: none, requested, accepted, or withdrawn before or after
 * the tutor accepted it.
 */
enum class HandRaiseState { HR_NONE, HR_REQ, HR_ACC, HR_REQ_WITHDRAW, HR_REQ_ACC_WITHDRAW }
