/*
 * Drives the mule server setup screen against a local sync server. It covers a refused login, a
 * good login that stores the URL and a token, logging out, and refilling the form from a saved
 * login entry. Each step waits for its result text before the next one starts.
 */
package mobile.racemaster.ui.mulemode

import androidx.compose.ui.test.assertIsDisplayed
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
import mobile.racemaster.data.settings.ServerSetupDraft
import mobile.racemaster.startSyncServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MuleServerSetupScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val standIn = startSyncServerStandIn("mule", "secret")

    @After
    fun stopStandIn() {
        standIn.first.destroy()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun logsInThroughTheSetupScreenAndRefillsFromHistory() {
        val url = standIn.second
        waitForText("Mule mode")
        compose.onNodeWithText("Mule mode").performClick()
        waitForText("Server setup")
        compose.onNodeWithText("Server setup").performClick()
        // Before any login, the screen shows no session.
        compose.onNodeWithText("Not logged in").assertIsDisplayed()
        compose.onNodeWithText("Server URL").performTextReplacement(url)
        compose.onNodeWithText("Username").performTextReplacement("mule")
        compose.onNodeWithText("Password").performTextReplacement("wrong")
        compose.onNodeWithText("Log in").performClick()
        // A wrong password is refused with a message, and the form stays open.
        waitForText("Login refused: wrong username or password")

        compose.onNodeWithText("Password").performTextReplacement("secret")
        compose.onNodeWithText("Log in").performClick()
        waitForText("Logged in to $url")
        val settings = (compose.activity.application as RacemasterApplication).container.settingsRepository
        runBlocking {
            // A good login stores the URL and a token in settings.
            assertEquals(url, settings.serverBaseUrl.first())
            assertNotNull(settings.authToken.first())
        }

        compose.onNodeWithText("Log out").performClick()
        waitForText("Not logged in")
        // The typo in the URL is overwritten by tapping the saved entry, which refills the URL
        // field.
        compose.onNodeWithText("Server URL").performTextReplacement("typo")
        // The saved entry also carries the password, so the draft ends up as the URL, mule and
        // secret.
        compose.onNodeWithText("mule @ $url").performScrollTo().performClick()
        compose.onNodeWithText("Server URL").assertTextContains(url)
        // The draft is written off the main thread; the refill's write lands after the typo's.
        compose.waitUntil(5_000) { runBlocking { settings.serverSetupDraft.first() } == ServerSetupDraft(url, "mule", "secret") }
    }
}
