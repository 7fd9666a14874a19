package utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatter {
    const val TIME_FORMAT = "hh:mm a"
    const val DATE_FORMAT = "dd MMM yyyy"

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
}
