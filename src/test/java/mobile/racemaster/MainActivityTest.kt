/*
 * Checks that the activity runs under RacemasterApplication and that the mode picker lists all six
 * entries.
 */
package mobile.racemaster

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsThroughTheAppsContainerOnTheModePicker() {
        assertTrue(compose.activity.application is RacemasterApplication)
        // The picker title can appear only after the first state loads, so the test waits up to 5
        // s for it before checking that each entry is displayed.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Select mode").fetchSemanticsNodes().isNotEmpty() }
        listOf("Time mode", "Bibs mode", "Checkpoint mode", "Mule mode", "Race history", "Help").forEach {
            compose.onNodeWithText(it).assertIsDisplayed()
        }
    }
}
