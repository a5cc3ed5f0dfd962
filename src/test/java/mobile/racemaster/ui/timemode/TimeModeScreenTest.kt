/*
 * Runs the Time mode screen on a freshly inserted active race through start, splits, undo, stop,
 * an edit, and reset. Each tap waits for the state it should lead to, so no step begins before the
 * screen has changed. Afterwards the stored history lines are read back, and the elapsed times on
 * the rows are compared with those lines, counted from the start line.
 */
package mobile.racemaster.ui.timemode

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mobile.racemaster.MainActivity
import mobile.racemaster.RacemasterApplication
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.RaceEntity
import mobile.racemaster.util.formatElapsedSplitTime
import mobile.racemaster.whileIdling
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeModeScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 5 s until at least one node matches, or, with present false, until none
     * does.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) =
        compose.waitUntil(5_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Clicks, then waits for the matcher that proves the click took effect before the next step
     * runs.
     */
    private fun tap(text: String, next: SemanticsMatcher) {
        compose.onNodeWithText(text).performClick()
        waitFor(next)
    }

    /** Scrolls the list to a row that matches; fails if there is none. */
    private fun showsRow(matcher: SemanticsMatcher) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)

    @Test
    fun startSplitUndoStopEditAndResetOnTheActiveRace() {
        val c = (compose.activity.application as RacemasterApplication).container
        // Inserts a race and makes its new id the active race, so Time mode opens it under its
        // label Hill-Open.
        val raceId = whileIdling {
            c.database.raceDao().insert(
                RaceEntity(name = "Hill", course = "Open", location = "Top", label = "Hill-Open", createdAtMillis = 0, createdByDeviceName = "P"),
            ).also { c.settingsRepository.setActiveRaceId(it) }
        }
        waitFor(hasText("Time mode"))
        tap("Time mode", hasText("Hill-Open"))
        tap("Start", hasText("Split #1") and isEnabled())
        tap("Split #1", hasText("Split #2"))
        tap("Split #2", hasText("Split #3"))
        tap("Split #3", hasText("Split #4"))
        // Undo removes split #3; the button goes back to Split #3 and the row "#3" disappears.
        tap("Undo last", hasText("Split #3"))
        waitFor(hasText("#3"), present = false)
        tap("Split #3", hasText("#3"))
        Thread.sleep(20) // the stop and the edit fall in later hundredths than the split before them
        // After the stop the Stop button stays on screen but is disabled.
        tap("Stop", hasText("Stop") and !isEnabled())
        Thread.sleep(20)
        showsRow(hasText("#2"))
        // Opening row #2 shows a text field for its note.
        tap("#2", hasSetTextAction())
        compose.onNode(hasSetTextAction()).performTextReplacement("Photo finish")
        tap("Save", hasText("Edited from line 3"))

        // Times read against the stored lines: each row from its first line, the clock held at the stop.
        val lines = runBlocking { c.database.historyLineDao().observeAllForRace(raceId).first() }
        val start = lines.single { it.action == HistoryAction.START }.timestampMillis
        fun time(n: Long) = formatElapsedSplitTime(lines.single { it.lineNumber == n }.timestampMillis - start)
        showsRow(hasText("#2") and hasText(time(3)) and hasText("Photo finish") and hasText("Edited from line 3"))
        showsRow(hasText("#3") and hasText(time(6)))
        showsRow(hasText(time(7)))
        // The clock is held at the stop line's time, so that text appears twice.
        compose.onAllNodes(hasText(time(7))).assertCountEquals(2) // the stop row and the clock

        // Reset clears the run: Start is enabled again, no split rows remain, and Split #1 and
        // Undo last are disabled.
        tap("Reset", hasText("Start") and isEnabled())
        waitFor(hasText("#1"), present = false)
        compose.onNodeWithText("Split #1").assertIsNotEnabled()
        compose.onNodeWithText("Undo last").assertIsNotEnabled()
    }
}
