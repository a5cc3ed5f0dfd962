/*
 * Exercises the Room DAOs on the app's own database. The test inserts a race and four time-mode
 * lines, then checks line numbering, newest-first order, the current segment after a RESET, the
 * unsynced count and last sync time, and the cascade when the race is deleted.
 */
package mobile.racemaster.data.db

import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mobile.racemaster.RacemasterApplication
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryLineEntity
import mobile.racemaster.data.db.entity.HistoryMode
import mobile.racemaster.data.db.entity.RaceEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RacemasterDatabaseTest {
    private val db = ApplicationProvider.getApplicationContext<RacemasterApplication>().container.database

    /**
     * Each line's timestamp is 1_000 times its line number, and its UUID is random and unique, so
     * markSynced can target a single line.
     */
    private fun line(raceId: Long, n: Long, action: HistoryAction, split: Int? = null) = HistoryLineEntity(
        raceId = raceId, mode = HistoryMode.TIME, action = action, splitNumber = split, lineNumber = n,
        timestampMillis = 1_000 * n, recordUuid = UUID.randomUUID().toString(),
    )

    @Test
    fun raceAndLinesRoundTripThroughTheDaosAndTheirFlows() = runBlocking {
        val races = db.raceDao()
        val lines = db.historyLineDao()
        val race = RaceEntity(
            name = "Spring-10k", course = "Seniors", location = "Finish", label = "Spring-10k-Seniors-26-12-15",
            createdAtMillis = 500, bibsRangeStart = 100, bibsRangeCount = 50, createdByDeviceName = "Otter-472",
        )
        val raceId = races.insert(race)
        // insert returns the generated id, so the expected race is the input copied with that id.
        assertEquals(race.copy(id = raceId), races.observeById(raceId).first())

        val written = listOf(
            line(raceId, 1, HistoryAction.START),
            line(raceId, 2, HistoryAction.SPLIT, 1),
            line(raceId, 3, HistoryAction.RESET),
            line(raceId, 4, HistoryAction.SPLIT, 1),
        )
        // Four inserts, each followed by an increment, leave nextLineNumber at 5.
        written.forEach { lines.insert(it); races.incrementLineNumber(raceId) }
        assertEquals(5L, races.getById(raceId)!!.nextLineNumber)
        // The flow lists lines newest first, and ids are zeroed because the expected entities were
        // built before insertion.
        assertEquals(written.reversed(), lines.observeAllForRace(raceId).first().map { it.copy(id = 0) })
        // The current segment starts after the last RESET.
        assertEquals(listOf(4L), lines.observeCurrentSegment(raceId, HistoryMode.TIME, HistoryAction.RESET).first().map { it.lineNumber })

        val unsynced = lines.observeUnsyncedCountForRace(raceId, HistoryMode.TIME)
        assertEquals(4, unsynced.first())
        lines.markSynced(listOf(written[3].recordUuid), 9_000)
        // Waits up to 5 s for the flow to emit the new count after the last line is marked synced.
        assertEquals(3, withTimeout(5_000) { unsynced.first { it == 3 } })
        // The last sync time is the time passed to markSynced.
        assertEquals(9_000L, lines.observeLastSyncedAtMillis(raceId, HistoryMode.TIME).first())

        // Deleting the race takes its lines with it (foreign key cascade).
        races.deleteById(raceId)
        assertNull(races.observeById(raceId).first())
        // Reading from line number 0 comes back empty, so no lines survived the race.
        assertEquals(emptyList<HistoryLineEntity>(), lines.getSinceLineNumber(raceId, 0))
    }
}
