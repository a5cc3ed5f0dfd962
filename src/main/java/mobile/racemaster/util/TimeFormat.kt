package mobile.racemaster.util

/**
 * An elapsed time as a split row shows it: "MM:SS.cc" under an hour, "H:MM:SS.cc" from then on.
 * Negative values show as zero.
 */
fun formatElapsedSplitTime(elapsedMillis: Long): String {
    val ms = elapsedMillis.coerceAtLeast(0)
    val hours = ms / 3_600_000
    val minutes = ms / 60_000 % 60
    val seconds = ms / 1_000 % 60
    val centis = ms / 10 % 100
    return if (hours > 0) {
        "%d:%02d:%02d.%02d".format(hours, minutes, seconds, centis)
    } else {
        "%02d:%02d.%02d".format(minutes, seconds, centis)
    }
}
