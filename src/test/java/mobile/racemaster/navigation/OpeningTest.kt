/*
 * Launches the real activity, sometimes twice across a restart, and checks the opening flow. It
 * covers naming the device, choosing a mode, and what launch does with a stored mode and race.
 * Settings persist between the two launches, which lets the second launch skip the mode picker.
 */
package mobile.racemaster.navigation

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mobile.racemaster.MainActivity
import mobile.racemaster.RacemasterApplication
import mobile.racemaster.data.settings.AppMode
import mobile.racemaster.whileIdling
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class OpeningTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val container = ApplicationProvider.getApplicationContext<RacemasterApplication>().container

    @Test
    fun namesTheDevicePicksTimeModeAndForwardsToItOnRestart() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The device name is edited from the row that shows it, and after saving, that row
            // shows the new name.
            compose.waitUntilExactlyOneExists(hasText("This device:", substring = true))
            compose.onNodeWithText("This device:", substring = true).performClick()
            compose.waitUntilExactlyOneExists(hasText("Name of this device"))
            compose.onNodeWithText("Name of this device").performTextReplacement("Finish-Phone")
            compose.onNodeWithText("Save").performClick()
            compose.waitUntilExactlyOneExists(hasText("This device: Finish-Phone"))
            // A timing mode without a race goes to the race form first.
            compose.onNodeWithText("Time mode").performClick()
            compose.waitUntilExactlyOneExists(hasText("New race"))
        }
        // A second launch with Time mode stored goes straight to the race form, without the mode
        // picker.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntilExactlyOneExists(hasText("New race"))
            compose.onNodeWithText("Time mode").assertIsDisplayed()
            compose.onNodeWithText("Select mode").assertDoesNotExist()
        }
    }

    @Test
    fun aStoredRaceThatIsGoneClearsTheSessionAndStaysOnThePicker() {
        val settings = container.settingsRepository
        // Before the activity starts, stores a race id that no race in the database has, together
        // with Checkpoint mode.
        whileIdling {
            settings.setActiveRaceId(42)
            settings.setAppMode(AppMode.CP)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntilExactlyOneExists(hasText("Select mode"))
            // The session is cleared after the picker appears, so the test polls for the mode to
            // become null before checking the race id.
            compose.waitUntil(5_000) { runBlocking { settings.appMode.first() } == null }
            assertNull(runBlocking { settings.activeRaceId.first() })
            compose.onNodeWithText("Checkpoint mode").assertIsDisplayed()
        }
    }
}
