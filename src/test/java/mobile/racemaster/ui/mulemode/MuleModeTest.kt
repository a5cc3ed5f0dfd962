/*
 * Runs two app instances in one Robolectric test. The activity under test acts as the mule, and
 * BleRadioStandIn holds a timing phone with its own container and database, linked through the
 * shadowed GATT classes. A local sync server, created with each test instance and destroyed after
 * each test, receives the pushes. The test seeds the phone, drives the mule through its screens,
 * and reads both databases and the server's sync status to see each step land.
 */
package mobile.racemaster.ui.mulemode

import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mobile.racemaster.BleRadioStandIn
import mobile.racemaster.MainActivity
import mobile.racemaster.RacemasterApplication
import mobile.racemaster.data.db.entity.RaceEntity
import mobile.racemaster.data.mule.MuleSyncEngine
import mobile.racemaster.data.mule.PeripheralSyncController
import mobile.racemaster.data.settings.AppMode
import mobile.racemaster.startSyncServerStandIn
import mobile.racemaster.whileIdling
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A mule (the app) and a timing phone (the radio stand-in, with its own data): the mule finds
 * the phone, pulls its time race, pushes it to the server's stand-in, relays the confirmation,
 * pulls and pushes only what is new, reports a failed push, and forgets the phone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BleRadioStandIn.Gatt::class, BleRadioStandIn.GattServer::class])
class MuleModeTest {
    /**
     * Runs before the activity rule: it grants the peripheral permissions plus the scan permission
     * and turns the adapter on.
     */
    @get:Rule(order = 0)
    val radioOn = object : ExternalResource() {
        override fun before() {
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(*PeripheralSyncController.runtimePermissions, MuleSyncEngine.scanPermission)
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Destroying first stops the server; second is its base URL.
     */
    private val server = startSyncServerStandIn("mule", "secret")

    @After
    fun stopServer() {
        server.first.destroy()
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    private fun waitForText(text: String) =
        waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun pullsPushesRelaysAndForgetsATimingPhone() = runBlocking {
        val radio = BleRadioStandIn()
        val phone = radio.phone.container
        val raceId = phone.database.raceDao()
            .insert(RaceEntity(0, "Hill", "Seniors", "Finish", "hill", 0, createdByDeviceName = "Finish phone"))
        phone.timeModeRepository.start(raceId)
        repeat(2) { phone.timeModeRepository.split(raceId) }
        phone.settingsRepository.setDeviceName("Finish phone")
        phone.settingsRepository.setActiveRaceId(raceId)
        phone.settingsRepository.setAppMode(AppMode.TIME)
        radio.start()
        waitFor { radio.advertised?.lastLineNumber == 3L }
        // The server's sync status is keyed by this device id.
        val phoneId = phone.settingsRepository.getOrCreateDeviceId()
        fun phoneSynced() = runBlocking {
            phone.database.historyLineDao().getSinceLineNumber(raceId, 0).count { it.syncedAtMillis != null }
        }

        val mule = (compose.activity.application as RacemasterApplication).container
        val url = server.second
        // The mule logs in through the client directly and stores the session, so the setup screen
        // is not needed here.
        val token = mule.muleSyncClient.login(url, "mule", "secret").token
        whileIdling {
            mule.settingsRepository.setServerSession(url, token)
            mule.settingsRepository.setAutoSyncStopped(true)
        }
        // What the server holds for the phone under race label hill: 3 after the first push and 5
        // after the second.
        fun serverHolds() = runBlocking { mule.muleSyncClient.getSyncStatus(url, token, "hill")[phoneId] }

        click("Mule mode")
        waitFor { radio.advertise() > 0 }
        waitForText("Finish phone")
        click("Sync now")
        waitForText("Pushed 3 new records to the server")
        waitForText("Unsynced: 0 · ")
        assertEquals(3, mule.database.pulledRecordDao().getAll().size)
        assertEquals(3L, serverHolds())
        // The first contact gives the phone no sync stamps; the server's confirmation reaches it
        // on the next Sync now.
        assertEquals(0, phoneSynced())
        click("Dismiss")

        click("Sync now")
        waitFor { phoneSynced() == 3 }

        repeat(2) { phone.timeModeRepository.split(raceId) }
        // A second phone, out of range: its contact fails, the first is still pulled and pushed.
        val gone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0A:11:22:33:44:03")
        shadowOf(gone).setGattConnectionInterceptor { error("out of range") }
        radio.advertise(gone)
        click("Dismiss")
        click("Sync now")
        waitForText("Pushed 2 new records to the server")
        assertEquals(5, mule.database.pulledRecordDao().getAll().size)
        assertEquals(5L, serverHolds())

        // With the server gone, one more split cannot be pushed, and the mule reports the failure.
        server.first.destroy()
        phone.timeModeRepository.split(raceId)
        click("Dismiss")
        click("Sync now")
        waitForText("Push failed")

        // Tapping the first toggleable node brings up the Forget action for the phone.
        compose.onAllNodes(isToggleable())[0].performClick()
        waitForText("Forget")
        compose.onNodeWithText("Forget").performScrollTo().performClick()
        waitFor { runBlocking { mule.database.knownDeviceDao().observeAll().first().isEmpty() } }

        click("< Back")
        click("Race history")
        // Pulled records stay in the mule's history after the phone is forgotten.
        waitForText("Pulled from Finish phone")
        radio.close()
    }
}
