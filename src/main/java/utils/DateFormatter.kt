package utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatter {
    const val TIME_FORMAT = "hh:mm a"
    const val DATE_FORMAT = "dd MMM yyyy"
    const val DATE_TIME_FORMAT = "dd MMM yyyy, hh:mm a"

    /**
     * Reads time, a UTC time in inPattern, and writes it in the device's zone in outPattern; a
     * time that doesn't read gives an empty string.
     */
    fun format(time: String?, inPattern: String, outPattern: String): String {
        val input = SimpleDateFormat(inPattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return try {
            SimpleDateFormat(outPattern, Locale.US).format(input.parse(time ?: "")!!)
        } catch (e: ParseException) {
            ""
        }
    }

    fun getTodayDate(): String = SimpleDateFormat(DATE_FORMAT, Locale.US).format(Date())

    /** The time millis in the device's zone, in pattern; null for a pattern that doesn't read. */
    fun getTime(millis: Long, pattern: String): String? =
        runCatching { SimpleDateFormat(pattern, Locale.US).format(Date(millis)) }.getOrNull()

    /** A duration as a timer shows it: "mm:ss", or "HH:mm:ss" from an hour on. */
    fun millisToTimer(millis: Long): String {
        val seconds = millis.coerceAtLeast(0L) / 1000
        val (hours, minutes, rest) = Triple(seconds / 3600, seconds / 60 % 60, seconds % 60)
        return if (hours > 0) String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, rest)
        else String.format(Locale.US, "%02d:%02d", minutes, rest)
    }
}
