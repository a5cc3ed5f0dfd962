/*
 * Converts stored history lines into the records sent to mules. Each time-mode line's split time
 * is worked out from a running clock start, and each line's split time is remembered so that later
 * edits can copy it.
 */
package mobile.racemaster.data.mule

import java.util.Locale
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryLineEntity
import mobile.racemaster.data.db.entity.HistoryMode

/**
 * A race's history lines, in line order, as the SyncRecords a mule pulls. A time-mode line
 * after the clock's START (the first since the last RESET) carries its elapsed time since that
 * START as splitTime, and an edit (not an UNDO) the split time of the line it edits; other lines
 * carry none.
 */
internal fun toSyncRecords(lines: List<HistoryLineEntity>): List<SyncRecord> {
    var clockStartMillis: Long? = null
    val splitTimes = mutableMapOf<Long, String>()
    return lines.map { line ->
        if (line.mode == HistoryMode.TIME) {
            when (line.action) {
                // Only the first START after a RESET sets the clock; later STARTs keep it. The
                // START line itself then gets 00:00:00.00.
                HistoryAction.START -> clockStartMillis = clockStartMillis ?: line.timestampMillis
                HistoryAction.RESET -> clockStartMillis = null
                else -> Unit
            }
        }
        // An UNDO's refLineNumber names the line it takes back, so it is not treated as an edit
        // and gets no copied time.
        val editedLine = line.refLineNumber?.takeIf { line.action != HistoryAction.UNDO }
        // Lookups only find lines earlier in the list, so lines must come in line order. An edit
        // whose target has no stored time falls back to its own elapsed time in time mode.
        val splitTime = editedLine?.let(splitTimes::get)
            ?: clockStartMillis
                ?.takeIf { line.mode == HistoryMode.TIME }
                ?.let { formatElapsedClock(line.timestampMillis - it) }
        splitTime?.let { splitTimes[line.lineNumber] = it }
        SyncRecord(
            recordUuid = line.recordUuid,
            lineNumber = line.lineNumber,
            mode = line.mode.name,
            action = line.action.name,
            bibNumber = line.bibNumber?.toString(),
            splitNumber = line.splitNumber,
            splitTime = splitTime,
            refLineNumber = line.refLineNumber,
            note = line.note,
            timestampMillis = line.timestampMillis,
        )
    }
}

/** An elapsed time as "HH:MM:SS.cc", the form parseElapsedClock reads; negative is zero. */
internal fun formatElapsedClock(elapsedMillis: Long): String {
    // For example, 3_723_450 ms gives 01:02:03.45; hours past 99 just print more digits.
    val ms = elapsedMillis.coerceAtLeast(0)
    return String.format(
        Locale.ROOT,
        "%02d:%02d:%02d.%02d",
        ms / 3_600_000,
        ms / 60_000 % 60,
        ms / 1_000 % 60,
        ms / 10 % 100,
    )
}
