package utils

object ApiConstants {
    enum class YesNo(val value: Int) { NO(0), YES(1) }

    enum class ConversationType(val value: Int) { ONE_TO_ONE(1), GROUP(2) }

    /** A user's type, as the server gives it (DataManager.getUserType). */
    enum class UserType(val value: Int) { TUTOR(3) }

    /** What a live session belongs to. */
    enum class EntityType(val value: Int) { BATCH(1) }
}
