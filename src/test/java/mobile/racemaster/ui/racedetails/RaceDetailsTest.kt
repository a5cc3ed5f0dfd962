/*
 * Fills in and edits races through the real activity, then checks what the race repository and
 * settings stored. One test creates a bibs race and checks its label, range, creator and the
 * settings it touches; it then edits the course and cancels a later edit. The other tries names
 * and a checkpoint location that the form must refuse, then one it accepts.
 */
package mobile.racemaster.ui.racedetails

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mobile.racemaster.MainActivity
import mobile.racemaster.RacemasterApplication
import mobile.racemaster.data.repository.buildRaceLabel
import mobile.racemaster.data.settings.AppMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RaceDetailsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, because the activity exists only after the rule launches it, and a stored value
     * would be read when the test class is built, before that.
     */
    private val container get() = (compose.activity.application as RacemasterApplication).container

    /**
     * Scrolls first so fields below the fold can take text; the new text replaces whatever the
     * field held.
     */
    private fun type(field: String, text: String) =
        compose.onNodeWithText(field).performScrollTo().performTextReplacement(text)

    private fun save() = compose.onNodeWithText("Save").performScrollTo().performClick()

    @Test
    fun createsABibsRaceThenEditsItsCourse() {
        compose.waitUntilExactlyOneExists(hasText("Bibs mode"))
        compose.onNodeWithText("Bibs mode").performClick()
        compose.waitUntilExactlyOneExists(hasText("New race"))
        type("Race name", "Spring-10k")
        // Seniors is tapped as a choice rather than typed.
        compose.onNodeWithText("Seniors").performScrollTo().performClick()
        type("Location", "Finish")
        type("First bib", "100")
        type("Number of bibs", "50")
        save()
        // Saving finishes asynchronously, so the test waits until the new race becomes the active
        // one.
        compose.waitUntil { runBlocking { container.settingsRepository.activeRaceId.first() } != null }
        val race = runBlocking {
            container.raceRepository.getRace(container.settingsRepository.activeRaceId.first()!!)!!
        }
        // The label is derived from name, course and creation time, so the test rebuilds it from
        // the stored time.
        assertEquals(buildRaceLabel("Spring-10k", "Seniors", race.createdAtMillis), race.label)
        // A new race has no history yet, so its next line number is 1.
        assertEquals(listOf("Seniors", "Finish", 100, 50, 1L), listOf(race.course, race.location, race.bibsRangeStart, race.bibsRangeCount, race.nextLineNumber))
        assertEquals(runBlocking { container.settingsRepository.deviceName.first() }, race.createdByDeviceName)
        assertEquals(AppMode.BIBS, runBlocking { container.settingsRepository.appMode.first() })
        // The saved course goes to the head of the course history.
        assertEquals("Seniors", runBlocking { container.settingsRepository.courseHistory.first() }.first())

        // The bibs screen opens on the new race; its label leads back to the stored details.
        compose.waitUntilExactlyOneExists(hasText(race.label, substring = true))
        compose.onNodeWithText(race.label, substring = true).performClick()
        compose.waitUntilExactlyOneExists(hasText("Race details"))
        compose.onNodeWithText("Race name").assertTextContains("Spring-10k")
        type("Course", "Juniors")
        save()
        // Changing the course rebuilds the label from the same creation time.
        compose.waitUntil { runBlocking { container.raceRepository.getRace(race.id)!!.course } == "Juniors" }
        val edited = runBlocking { container.raceRepository.getRace(race.id)!!.label }
        assertEquals(buildRaceLabel("Spring-10k", "Juniors", race.createdAtMillis), edited)

        // Cancel on the loaded race's form gives it up: the bibs screen offers a new race.
        compose.waitUntilExactlyOneExists(hasText(edited, substring = true))
        compose.onNodeWithText(edited, substring = true).performClick()
        compose.waitUntilExactlyOneExists(hasText("Race details"))
        compose.onNodeWithText("Cancel").performScrollTo().performClick()
        compose.waitUntilExactlyOneExists(hasText("New race"))
        // Cancel clears the active race but leaves the stored race and its label untouched.
        assertEquals(null, runBlocking { container.settingsRepository.activeRaceId.first() })
        assertEquals(edited, runBlocking { container.raceRepository.getRace(race.id)?.label })
    }

    @Test
    fun refusesABadNameAndACheckpointThatIsNotOne() {
        compose.waitUntilExactlyOneExists(hasText("Checkpoint mode"))
        compose.onNodeWithText("Checkpoint mode").performClick()
        compose.waitUntilExactlyOneExists(hasText("New race"))
        // An empty name is refused with the same message as a bad one.
        save()
        compose.onNodeWithText("Use letters, digits and hyphens only").assertExists()
        // The space and the exclamation mark break the letters, digits and hyphens rule.
        type("Race name", "Bad name!")
        save()
        compose.onNodeWithText("Use letters, digits and hyphens only").assertExists()
        type("Race name", "Hill-Run")
        type("Location", "Finish")
        save()
        // Finish is not a checkpoint name, and nothing is stored while the form is refused.
        compose.onNodeWithText("A checkpoint is CP1, CP2, … optionally followed by -name").assertExists()
        assertTrue(runBlocking { container.raceRepository.observeAll().first() }.isEmpty())
        type("Location", "CP3")
        save()
        compose.waitUntil { runBlocking { container.raceRepository.observeAll().first() }.isNotEmpty() }
        // CP3 passes, and it is the only race stored.
        assertEquals("CP3", runBlocking { container.raceRepository.observeAll().first() }.single().location)
    }
}
