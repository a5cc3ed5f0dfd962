/*
 * Formats times for display: a local time of day, or "never" for null, and an elapsed time split
 * into hours, minutes, seconds and hundredths by integer division.
 */
package mobile.racemaster.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One day in milliseconds, for the server sync's max age in days. */
const val DAY_MILLIS = 24 * 60 * 60 * 1000L

/** A moment as the sync summaries show it, "HH:mm:ss" of the local day; "never" for null. */
fun formatTimeOfDayOrNever(timestampMillis: Long?): String =
    timestampMillis?.let { SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(it)) }
        ?: "never"

/**
 * An elapsed time as a split row shows it: "MM:SS.cc" under an hour, "H:MM:SS.cc" from then on.
 * Negative values show as zero.
 */
fun formatElapsedSplitTime(elapsedMillis: Long): String {
    val ms = elapsedMillis.coerceAtLeast(0)
    val hours = ms / 3_600_000
    val minutes = ms / 60_000 % 60
    val seconds = ms / 1_000 % 60
    // Hundredths are truncated, not rounded. Example: 3_725_430 ms gives hours 1, minutes 2,
    // seconds 5 and centis 43, shown as "1:02:05.43".
    val centis = ms / 10 % 100
    return if (hours > 0) {
        "%d:%02d:%02d.%02d".format(hours, minutes, seconds, centis)
    } else {
        "%02d:%02d.%02d".format(minutes, seconds, centis)
    }
}
