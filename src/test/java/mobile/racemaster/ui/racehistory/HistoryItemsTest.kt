/*
 * Checks buildHistoryItems on a fixed clock of day 100 with a two-day age limit. Local races come
 * first, in their given order, then the pulled sources. Each row is flagged as old when its latest
 * moment lies more than two days before now. For a race that moment is its recorded last activity,
 * or its creation when it has none; for a source it is its label's last touch, not its pull time.
 */
package mobile.racemaster.ui.racehistory

import mobile.racemaster.data.db.dao.PulledSourceSummary
import mobile.racemaster.data.db.entity.RaceEntity
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryItemsTest {
    private val day = 86_400_000L
    private val now = 100 * day

    private fun race(id: Long, createdAt: Long) =
        RaceEntity(id = id, name = "R$id", course = "C", location = "L", label = "R$id", createdAtMillis = createdAt, createdByDeviceName = "D$id")

    private fun source(label: String, device: String, pulledAt: Long) = PulledSourceSummary(label, device, "N-$device", pulledAt, 1)

    @Test
    fun marksTheActiveRaceItsBegunModesAndRowsOlderThanTheMaxAge() {
        val sources = HistorySources(
            races = listOf(
                // Old, but its last line is recent.
                race(1, now - 10 * day).copy(timeModeStartedAtMillis = 1, cpModeStartedAtMillis = 1),
                // No line: its creation counts, one moment past the limit.
                race(2, now - 2 * day - 1).copy(bibsModeStartedAtMillis = 1),
                race(3, now - 2 * day),
            ),
            sourceSummaries = listOf(source("A", "x", now - 5 * day), source("B", "y", now - 3 * day)),
            // Label A was touched lately through another device; B was not.
            lastTouchedAtMillis = mapOf("A" to now - day, "B" to now - 3 * day),
            maxAgeDays = 2,
        )
        // Race 3 sits exactly two days back and is not flagged, while race 2, one millisecond
        // older, is, so a row right on the limit still counts as recent. Only race 1 carries the
        // active flag, from activeRaceId = 1, and its modes read Time before Checkpoint. Source A
        // was pulled five days ago but touched one day ago, so it stays unflagged.
        assertEquals(
            listOf(
                HistoryItemUi.LocalRace(1, "R1", "D1", true, listOf("Time", "Checkpoint"), false),
                HistoryItemUi.LocalRace(2, "R2", "D2", false, listOf("Bibs"), true),
                HistoryItemUi.LocalRace(3, "R3", "D3", false, emptyList(), false),
                HistoryItemUi.MuleSource("A", "x", "N-x", false),
                HistoryItemUi.MuleSource("B", "y", "N-y", true),
            ),
            buildHistoryItems(sources, activeRaceId = 1, raceLastActivityAtMillis = mapOf(1L to now - day), nowMillis = now),
        )
    }
}
