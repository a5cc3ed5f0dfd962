/*
 * Drives the Race history screen end to end on the app's own container. It first writes two races,
 * their history lines, a sync mark and a pulled source into the database, then launches
 * MainActivity. It checks the list rows, opens each log and compares its rendered lines with the
 * stored ones, and returns to the list. Last, it deletes the newer race and the pulled source from
 * the list and checks that their rows, lines and pulled records are gone from the database.
 */
package mobile.racemaster.ui.racehistory

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mobile.racemaster.MainActivity
import mobile.racemaster.RacemasterApplication
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryMode
import mobile.racemaster.data.db.entity.LineSyncEntity
import mobile.racemaster.data.mule.SyncRecord
import mobile.racemaster.data.repository.appendHistoryLine
import mobile.racemaster.whileIdling
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RaceHistoryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The same application container that MainActivity uses, so whatever is written here before
     * launch is what the screen reads.
     */
    private val c = ApplicationProvider.getApplicationContext<RacemasterApplication>().container
    private val raceDao = c.database.raceDao()
    private val lineDao = c.database.historyLineDao()

    @Test
    fun listsRacesAndPulledSourcesOpensTheirLogsAndDeletesThem() {
        // Ten minutes (600,000 ms) before now, the base for every timestamp below.
        val t0 = System.currentTimeMillis() - 600_000
        val timeRace = runBlocking { c.raceRepository.createRace("Spring-10k", "Seniors", "Finish", null, null, "Falcon-100", t0) }
        // Created one millisecond after timeRace, so it is the newer race and the first row of the
        // list, which the deletions at the end count on.
        val bibsRace = runBlocking { c.raceRepository.createRace("Hill-Run", "Juniors", "CP1", 1, 50, "Falcon-100", t0 + 1) }
        val label = "Lake Run+/5k"
        whileIdling {
            raceDao.setTimeModeStartedAt(timeRace, t0)
            raceDao.setBibsModeStartedAt(bibsRace, t0)
            c.settingsRepository.setActiveRaceId(timeRace)
            appendHistoryLine(raceDao, lineDao, timeRace, HistoryMode.TIME, HistoryAction.START, nowMillis = t0)
            appendHistoryLine(raceDao, lineDao, timeRace, HistoryMode.TIME, HistoryAction.SPLIT, splitNumber = 1, nowMillis = t0 + 62_500)
            appendHistoryLine(raceDao, lineDao, timeRace, HistoryMode.TIME, HistoryAction.SPLIT, splitNumber = 2, nowMillis = t0 + 70_000)
            appendHistoryLine(raceDao, lineDao, timeRace, HistoryMode.TIME, HistoryAction.UNDO, refLineNumber = 3)
            // An edit of the clock line keeps the clock's start.
            appendHistoryLine(raceDao, lineDao, timeRace, HistoryMode.TIME, HistoryAction.START, refLineNumber = 1, note = "n", nowMillis = t0 + 100_000)
            appendHistoryLine(raceDao, lineDao, timeRace, HistoryMode.TIME, HistoryAction.SPLIT, splitNumber = 3, nowMillis = t0 + 130_000)
            appendHistoryLine(raceDao, lineDao, bibsRace, HistoryMode.BIBS, HistoryAction.BIB, bibNumber = 7, splitNumber = 1)
            c.database.lineSyncDao().insertAll(listOf(LineSyncEntity(raceId = timeRace, lineNumber = 2, targetId = "s", targetName = "Main server", syncedAtMillis = t0, isSink = true)))
            // Both bib records carry bib 42, at splits 1 and 2, so each log row names the other
            // split where that bib also appears.
            fun bib(n: Long, split: Int) = SyncRecord("u$n", n, "BIBS", "BIB", bibNumber = "42", splitNumber = split, timestampMillis = t0)
            // Its split time "00:01:02.50" is rendered as "01:02.50" in the pulled log.
            val time = SyncRecord("u3", 3, "TIME", "SPLIT", splitNumber = 3, splitTime = "00:01:02.50", timestampMillis = t0)
            val undo = SyncRecord("u4", 4, "TIME", "UNDO", refLineNumber = 3, timestampMillis = t0)
            c.muleRepository.storePulledRecords(label, "dev+9", "Otter-472", listOf(bib(1, 1), bib(2, 2), time, undo))
            // Marks only record u3 as synced, giving the single "Synced to: Main server" line in
            // the pulled log.
            c.muleRepository.pulledRecordDao.markSynced(listOf("u3"), t0, "Main server")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Race history").performClick()
            // Waits until the pulled source has loaded, so the list is complete before the rows
            // are checked.
            compose.waitUntilExactlyOneExists(hasText("Pulled from Otter-472"))
            // Comes from timeRace being set as the active race; bibsRace is the one whose begun
            // mode is Bibs.
            compose.onNodeWithText("Active race").assertExists()
            compose.onNodeWithText("Modes: Bibs").assertExists()

            compose.onNodeWithText("Spring-10k", substring = true).performClick()
            compose.waitUntilExactlyOneExists(hasText("Time: Split (line 2)"))
            compose.onNodeWithText("01:02.50").assertExists()
            compose.onNodeWithText("Synced to: Main server").assertExists()
            compose.onNodeWithText("Time: Undo line 3 (line 4)").assertExists()
            compose.onNodeWithText("02:10.00").assertExists()
            compose.onNodeWithText("< Back").performClick()

            // The label's space, '+' and '/' come through the route as they were.
            compose.waitUntilExactlyOneExists(hasText(label))
            compose.onNodeWithText(label).performClick()
            compose.waitUntilExactlyOneExists(hasText("Bib 42, also at #2 (line 1)"))
            compose.onNodeWithText("Bib 42, also at #1 (line 2)").assertExists()
            compose.onNodeWithText("Synced to: Main server").assertExists()
            compose.onNodeWithText("01:02.50").assertExists()
            compose.onNodeWithText("Undo line 3 (line 4)").assertExists()
            compose.onNodeWithText("< Back").performClick()

            // Rows: the newer race, the older race, then the pulled source.
            compose.waitUntilExactlyOneExists(hasText("Modes: Bibs"))
            // Index 0 is the newer bibsRace row; the wait below holds until its row has gone.
            compose.onAllNodesWithText("Delete")[0].performClick()
            compose.waitUntil { compose.onAllNodesWithText("Modes: Bibs").fetchSemanticsNodes().isEmpty() }
            // With bibsRace gone the rows are timeRace and then the pulled source, so index 1
            // deletes the source.
            compose.onAllNodesWithText("Delete")[1].performClick()
            compose.waitUntil { compose.onAllNodesWithText(label).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Modes: Time").assertExists()
        }
        // Deleting from the list removes the race, its history lines and every pulled record, not
        // just the rows on screen.
        runBlocking {
            assertNull(raceDao.getById(bibsRace))
            assertEquals(emptyList<Any>(), lineDao.observeAllForRace(bibsRace).first())
            assertEquals(emptyList<Any>(), c.muleRepository.pulledRecordDao.getAll())
        }
    }
}
