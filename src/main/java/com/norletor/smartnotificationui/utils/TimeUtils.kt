/*
 * Converts UTC timestamp strings to Dates and formats how long ago a notification was posted.
 * getNotificationTimeValue picks the first unit whose limit the age stays under and fills the
 * matching string resource with the age in that unit, truncated.
 */
package com.norletor.smartnotificationui.utils

import android.content.Context
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import com.norletor.smartnotificationui.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtils {

    private const val UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    private const val TIME_ZONE = "UTC"
    private val dateFormat = SimpleDateFormat(UTC_FORMAT, Locale.US).apply {
        timeZone = TimeZone.getTimeZone(TIME_ZONE)
    }
    public const val MINUTE_IN_MS = 1000 * 60
    private const val HOUR_IN_MS = MINUTE_IN_MS * 60
    private const val DAY_IN_MS = HOUR_IN_MS * 24

    fun isDateExpired(futureDate: Date): Boolean =
        futureDate.before(Calendar.getInstance().time)

    fun getDateFromUTCString(dateString: String): Date =
        try {
            dateFormat.parse(dateString)
        } catch (e: Exception) {
            Calendar.getInstance().time
        }

    fun getNotificationTimeValue(context: Context, sbn: StatusBarNotification): String {
        // A postTime later than the current time gives a negative interval, which falls into the
        // "now" case.
        val timeIntervalMillis = Date().time - sbn.postTime
        return when {
            timeIntervalMillis < MINUTE_IN_MS -> context.getString(R.string.time_now)
            // For example, 150,000 ms is at least 60,000 but under 3,600,000, so the count is
            // 150,000 / 60,000 = 2 minutes; integer division truncates.
            timeIntervalMillis < HOUR_IN_MS -> String.format(context.getString(R.string.time_minute), timeIntervalMillis / MINUTE_IN_MS)
            timeIntervalMillis < DAY_IN_MS -> String.format(context.getString(R.string.time_hour), timeIntervalMillis / HOUR_IN_MS)
            else -> String.format(context.getString(R.string.time_day), timeIntervalMillis / DAY_IN_MS)
        }
    }
}

/**
 * Wall-clock time at which the system booted.
 */
fun getSystemBootTimestamp(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()
