package utils

object ApiConstants {
    enum class YesNo(val value: Int) { NO(0), YES(1) }

    enum class ConversationType(val value: Int) { ONE_TO_ONE(1), GROUP(2) }
}
