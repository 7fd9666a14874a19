package utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    /**
     * True when other, in format, is the day before today.
     */
    @JvmStatic
    fun isPreviousDay(format: String, today: String, other: String): Boolean {
        val parser = SimpleDateFormat(format, Locale.US)
        val day = Calendar.getInstance().apply { time = parser.parse(today)!!; add(Calendar.DAY_OF_YEAR, -1) }
        return runCatching { parser.format(day.time) == parser.format(parser.parse(other)!!) }.getOrDefault(false)
    }

    @JvmStatic
    fun insertAt(source: String, insert: String, index: Int): String =
        source.substring(0, index) + insert + source.substring(index)

    /** The time millis in the device's zone, in format. */
    @JvmStatic
    fun millisToString(millis: Long, format: String): String = SimpleDateFormat(format, Locale.US).format(Date(millis))
}
