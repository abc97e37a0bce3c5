/*
 * Picks a date format by comparing calendar fields of the given time and now in a fixed order; the
 * first field that differs decides.
 */
package co.jalvanor.util

import android.content.Context
import android.text.format.DateUtils
import java.util.Calendar
import java.util.GregorianCalendar

object TimeFormatter {

    fun formatRelativeTime(ctx: Context, time: Long): String {

        val timePoint = GregorianCalendar.getInstance()
        timePoint.setTimeInMillis(time)

        val now = GregorianCalendar.getInstance()
        now.setTimeInMillis(System.currentTimeMillis())

        // Each difference compares a single field, not elapsed time, so 10:50 and 11:20 on one day
        // give hourDiff 1 and show the clock time.
        val yearDiff = Math.abs(now.get(Calendar.YEAR) - timePoint.get(Calendar.YEAR))

        val monthDiff = Math.abs(now.get(Calendar.MONTH) - timePoint.get(Calendar.MONTH))

        val dayDiff = Math.abs(now.get(Calendar.DAY_OF_MONTH) - timePoint.get(Calendar.DAY_OF_MONTH))

        val weekDiff = Math.abs(now.get(Calendar.WEEK_OF_MONTH) - timePoint.get(Calendar.WEEK_OF_MONTH))

        val hourDiff = Math.abs(now.get(Calendar.HOUR_OF_DAY) - timePoint.get(Calendar.HOUR_OF_DAY))

        val minuteDiff = Math.abs(now.get(Calendar.MINUTE) - timePoint.get(Calendar.MINUTE))

        if (yearDiff != 0) {
            return DateUtils.formatDateTime(ctx, time, DateUtils.FORMAT_SHOW_YEAR)

        } else if (monthDiff != 0) {
            return DateUtils.formatDateTime(ctx, time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_NO_YEAR)

        } else if (weekDiff != 0) {

            // Same month but a different week of the month shows the short date; same week but a
            // different day shows the weekday.
            return DateUtils.formatDateTime(ctx, time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_NO_YEAR)

        } else if (dayDiff != 0) {

            return DateUtils.formatDateTime(ctx, time, DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY)

        } else if (hourDiff != 0) {
            return DateUtils.formatDateTime(ctx, time, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_TIME)

        }

        // Reached when year, month, week, day and hour all match, giving a relative span such as
        // "5 minutes ago".
        return DateUtils.getRelativeTimeSpanString(time).toString()

    }

}
