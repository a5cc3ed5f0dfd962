@file:JvmName("MuleSourceDetailViewModelKt")

package mobile.racemaster.ui.racehistory

/**
 * Parses a centisecond elapsed-time string ("HH:MM:SS.cc") into milliseconds.
 * Returns 0 if the string is null or malformed.
 */
fun parseElapsedClock(splitTime: String?): Long {
    if (splitTime == null) return 0L
    val parts = splitTime.split(":")
    if (parts.size != 3) return 0L
    val h = parts[0].toIntOrNull() ?: return 0L
    val m = parts[1].toIntOrNull() ?: return 0L
    val secAndCs = parts[2].split(".")
    val s = secAndCs.getOrNull(0)?.toIntOrNull() ?: return 0L
    val cs = secAndCs.getOrNull(1)?.toIntOrNull() ?: 0   // centiseconds
    // For example, "01:02:03.45" gives (3600 + 120 + 3) * 1000 + 45 * 10 = 3,723,450 ms; a missing
    // fraction counts as 0.
    return ((h * 3600L + m * 60L + s) * 1_000L) + (cs * 10L)
}
