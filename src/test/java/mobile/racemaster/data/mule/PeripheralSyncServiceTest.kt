/*
 * Drives the peripheral sync service end to end. It seeds a race with timed lines and lets the app
 * start the service from the stored race and mode. The test then plays the mule by calling the
 * GATT server's callback directly and reading the responses that the shadow server records. A read
 * returns the newest recorded response, while a write waits until a new one appears. Acks are
 * checked against both the history lines' sync stamps and the per-target line sync rows.
 */
package mobile.racemaster.data.mule

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mobile.racemaster.MainActivity
import mobile.racemaster.RacemasterApplication
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryMode
import mobile.racemaster.data.db.entity.RaceEntity
import mobile.racemaster.data.repository.appendHistoryLine
import mobile.racemaster.data.settings.AppMode
import mobile.racemaster.whileIdling
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A time race served to a mule: the app starts the service, which answers the mule's reads and
 * writes through its GATT server callback (Robolectric's GATT server carries no central, so the
 * test calls the callback as the radio would), and stops it when Bluetooth is switched off.
 */
@RunWith(RobolectricTestRunner::class)
class PeripheralSyncServiceTest {
    /**
     * Runs before the activity rule, so permissions are granted and the adapter reports on before
     * the activity, and any service it starts, looks at them.
     */
    @get:Rule(order = 0)
    val permissions = object : ExternalResource() {
        override fun before() {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PeripheralSyncController.runtimePermissions)
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls up to 500 times, draining the main looper before each probe and sleeping 10 ms between
     * tries, which gives about five seconds plus looper work. The first non-null result is
     * returned, and a probe that stays null ends in an error.
     */
    private fun <T : Any> waitFor(probe: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(10)
        }
        error("Timed out")
    }

    @Test
    fun servesATimeRaceToAMuleAndStopsWhenBluetoothIsOff() = runBlocking {
        val app = compose.activity.application as RacemasterApplication
        val db = app.container.database
        val settings = app.container.settingsRepository
        val raceId = db.raceDao().insert(RaceEntity(0, "Hill", "Seniors", "Finish", "hill", 0, createdByDeviceName = "T"))
        listOf(HistoryAction.START, HistoryAction.SPLIT, HistoryAction.SPLIT).forEachIndexed { i, action ->
            appendHistoryLine(db.raceDao(), db.historyLineDao(), raceId, HistoryMode.TIME, action, nowMillis = i * 61_230L)
        }
        // Split #1's note, edited later: the edit carries the split's own time.
        appendHistoryLine(db.raceDao(), db.historyLineDao(), raceId, HistoryMode.TIME, HistoryAction.SPLIT, splitNumber = 1, refLineNumber = 2, note = "n", nowMillis = 200_000)
        whileIdling {
            settings.setActiveRaceId(raceId)
            settings.setAppMode(AppMode.TIME)
        }

        // Robolectric records the start instead of running the service, so the service is built
        // here from that intent.
        val started = waitFor { shadowOf(app).nextStartedService }
        assertEquals(PeripheralSyncService::class.java.name, started.component!!.className)
        // Only create runs, and that is enough for the service to hold a GATT server offering the
        // mule profile.
        val running = Robolectric.buildService(PeripheralSyncService::class.java, started).create()
        val service = running.get()
        assertNotNull(service.gattServer!!.getService(MuleGattProfile.SERVICE_UUID))
        val server = shadowOf(service.gattServer)
        val mule = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val json = app.container.muleRepository.json
        // Only the UUID matters to the callback here; properties and permissions are zero.
        fun char(uuid: UUID) = BluetoothGattCharacteristic(uuid, 0, 0)
        fun read(uuid: UUID): ByteArray {
            server.gattServerCallback.onCharacteristicReadRequest(mule, 1, 0, char(uuid))
            return server.responses.last()
        }
        // The write's response can arrive after looper work, so the count of recorded responses is
        // polled until it grows.
        fun write(uuid: UUID, text: String) {
            val before = server.responses.size
            server.gattServerCallback.onCharacteristicWriteRequest(mule, 2, char(uuid), false, true, 0, text.encodeToByteArray())
            waitFor { (server.responses.size > before).takeIf { it } }
        }
        // readAnswer hands the block an offset, the block writes a PullRequest carrying it and
        // reads the pull characteristic, and the bytes that come back decode as a JSON list of
        // SyncRecord.
        fun pull(since: Long): List<SyncRecord> = json.decodeFromString(
            runBlocking {
                MuleGattProfile.readAnswer {
                    write(MuleGattProfile.PULL_CHARACTERISTIC, json.encodeToString(PullRequest(since, offset = it)))
                    read(MuleGattProfile.PULL_CHARACTERISTIC)
                }
            }.decodeToString(),
        )

        val info = waitFor {
            json.decodeFromString<DeviceInfo>(read(MuleGattProfile.INFO_CHARACTERISTIC).decodeToString())
                .takeIf { it.lastLineNumber == 4L }
        }
        assertEquals("hill", info.raceLabel)
        val advertiser = shadowOf(service.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeAdvertiser)
        waitFor { advertiser.advertisementRequestCount.takeIf { it == 1 } }
        val records = pull(0)
        assertEquals(listOf(1L, 2L, 3L, 4L), records.map { it.lineNumber })
        // The edit keeps split 1's time, 61_230 ms, not its own 200_000 ms.
        assertEquals(listOf("00:00:00.00", "00:01:01.23", "00:02:02.46", "00:01:01.23"), records.map { it.splitTime })
        assertEquals(listOf(3L, 4L), pull(2).map { it.lineNumber })
        val ack = AckPayload(records.take(2).map { it.recordUuid }, "Race server")
        write(MuleGattProfile.ACK_CHARACTERISTIC, json.encodeToString(ack))

        assertEquals(
            listOf(true, true, false, false),
            db.historyLineDao().getSinceLineNumber(raceId, 0).map { it.syncedAtMillis != null },
        )
        val syncs = db.lineSyncDao().observeForRace(raceId).first()
        // Every pulled line counts as served to the mule's address, while only the acked ones
        // count as reaching the named sink.
        assertEquals(listOf(1L, 2L, 3L, 4L), syncs.filter { !it.isSink && it.targetId == mule.address }.map { it.lineNumber })
        assertEquals(listOf(1L, 2L), syncs.filter { it.isSink && it.targetName == "Race server" }.map { it.lineNumber })

        // Bluetooth off in settings makes the app stop the service, and the stop is matched by
        // component.
        settings.setBluetoothOff(true)
        assertEquals(started.component, waitFor { shadowOf(app).nextStoppedService }.component)
        running.destroy()
        assertTrue(server.isClosed)
    }
}
