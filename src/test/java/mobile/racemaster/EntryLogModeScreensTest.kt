/*
 * Drives the bibs and checkpoint screens through MainActivity under Robolectric. Each test inserts
 * a race into the app's database, makes it active, picks the mode and then types bibs and checks
 * the list text. Database and settings answers arrive asynchronously, so every check polls the
 * semantics tree with waitUntil instead of asserting at once.
 */
package mobile.racemaster

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import mobile.racemaster.data.db.entity.RaceEntity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntryLogModeScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Makes a race at [location] the active race, then picks [mode] on the mode picker. */
    private fun open(mode: String, label: String, location: String, rangeStart: Int? = null) {
        val container = (compose.activity.application as RacemasterApplication).container
        // A range start gives a count of 50, so bibs 100 to 149 are accepted, as the message at
        // 383 expects. Without a start, both range fields stay null.
        val race = RaceEntity(
            name = "N", course = "C", location = location, label = label, createdAtMillis = 0,
            bibsRangeStart = rangeStart, bibsRangeCount = rangeStart?.let { 50 }, createdByDeviceName = "T",
        )
        // Both the insert and the settings write run through whileIdling, because the settings
        // write may wait on the main looper that the test thread would otherwise block.
        whileIdling { container.settingsRepository.setActiveRaceId(container.database.raceDao().insert(race)) }
        compose.onNodeWithText(mode).performClick()
        shows(hasText(label, substring = true))
    }

    /**
     * Waits up to 5 s for any matching node to exist, or with present false for none to exist, so
     * disappearance is checked the same way. waitUntil throws if time runs out.
     */
    private fun shows(matcher: SemanticsMatcher, present: Boolean = true) = compose.waitUntil(5_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun shows(text: String, present: Boolean = true) = shows(hasText(text), present)

    private fun enter(bib: String, button: String = "Submit") {
        compose.onNode(hasSetTextAction()).performTextReplacement(bib)
        compose.onNodeWithText(button).performClick()
    }

    @Test
    fun bibsModeRecordsRefusesMarksDuplicatesEditsStopsAndResets() {
        open("Bibs mode", "Spring-Seniors", "Finish", rangeStart = 100)
        listOf("101", "102").forEach { bib -> enter(bib).also { shows("Bib $bib") } }
        // A third entry of 101 marks both 101 rows, and each one names the other's entry number.
        enter("101")
        shows("Bib 101 (also #1)")
        shows("Bib 101 (also #3)")
        enter("99").also { shows("Bib must be between 100 and 149") }
        enter("").also { shows("Enter a bib number") }
        // A refused bib never becomes a row.
        shows("Bib 99", present = false)

        // Editing changes both the bib and the action. The result shows as a new Retire 103 row
        // with its source line number, while the other Bib 101 row stays.
        compose.onNodeWithText("Bib 101 (also #1)").performClick()
        shows("Save")
        compose.onNode(hasSetTextAction() and hasText("101")).performTextReplacement("103")
        compose.onNodeWithText("Action: Bib").performClick()
        compose.onNodeWithText("Retire").performClick()
        compose.onNodeWithText("Save").performClick()
        shows("Retire 103")
        shows("Edited from line 5")
        shows("Bib 101")

        // Once stopped, the Stop button is disabled and an IME submit is refused with the stopped
        // message. Reset then clears both the rows and that message.
        compose.onNodeWithText("Stop").performClick()
        shows(hasText("Stop") and isNotEnabled())
        compose.onNode(hasSetTextAction()).performTextReplacement("104")
        compose.onNode(hasSetTextAction()).performImeAction()
        shows("Stopped: reset to record again")
        compose.onNodeWithText("Reset").performClick()
        shows("Bib 101", present = false)
        shows("Stopped: reset to record again", present = false)
    }

    @Test
    fun checkpointModeRecordsRetiresUndoesAndEditsANote() {
        open("Checkpoint mode", "Trail-Long", "CP2-Bridge")
        // The header joins the race label and location with a middle dot.
        compose.onNodeWithText("Trail-Long · CP2-Bridge").assertExists()
        listOf("7", "12").forEach { bib -> enter(bib).also { shows("Bib $bib") } }
        enter("7").also { shows("Bib 7 (also #3)") }
        // The Retire button records the typed bib with the retire action instead of a plain bib.
        enter("3", button = "Retire").also { shows("Retire 3") }
        compose.onNodeWithText("Undo last").performClick()
        shows("Retire 3", present = false)
        shows("Unsynced: 7 · Last synced: never")

        compose.onNodeWithText("Bib 12").performClick()
        shows("Save")
        compose.onNode(hasSetTextAction() and hasText("Note")).performTextReplacement("limping")
        compose.onNodeWithText("Save").performClick()
        shows("limping")
    }
}
