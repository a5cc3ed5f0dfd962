package mobile.racemaster

import android.Manifest
import android.bluetooth.BluetoothAdapter
import com.juul.kable.Peripheral
import com.juul.kable.Scanner
import com.juul.kable.WriteType
import com.juul.kable.characteristicOf
import java.util.UUID
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.toKotlinUuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mobile.racemaster.BleRadioStandIn.Companion.waitFor
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryMode
import mobile.racemaster.data.db.entity.RaceEntity
import mobile.racemaster.data.mule.AckPayload
import mobile.racemaster.data.mule.DeviceInfo
import mobile.racemaster.data.mule.MuleGattProfile
import mobile.racemaster.data.mule.PeripheralSyncController
import mobile.racemaster.data.mule.PullRequest
import mobile.racemaster.data.mule.SyncRecord
import mobile.racemaster.data.repository.appendHistoryLine
import mobile.racemaster.data.settings.AppMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Kable, as a mule uses it, against a timing phone of [BleRadioStandIn]. */
@OptIn(ExperimentalUuidApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BleRadioStandIn.Gatt::class, BleRadioStandIn.GattServer::class])
class BleRadioStandInTest {
    @Test
    fun kableScansConnectsPullsAndAcknowledges() = runBlocking {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(*PeripheralSyncController.runtimePermissions, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON)
        val radio = BleRadioStandIn()
        val phone = radio.phone.container
        val db = phone.database
        val raceId = db.raceDao().insert(RaceEntity(0, "Hill", "Seniors", "Finish", "hill", 0, createdByDeviceName = "T"))
        listOf(HistoryAction.START, HistoryAction.SPLIT, HistoryAction.SPLIT).forEach {
            appendHistoryLine(db.raceDao(), db.historyLineDao(), raceId, HistoryMode.TIME, it, nowMillis = 0)
        }
        phone.settingsRepository.setActiveRaceId(raceId)
        phone.settingsRepository.setAppMode(AppMode.TIME)
        radio.start()
        waitFor { radio.advertised?.takeIf { it.lastLineNumber == 3L } }

        val service = MuleGattProfile.SERVICE_UUID.toKotlinUuid()
        val scan = async(Dispatchers.IO) { Scanner { filters { match { services = listOf(service) } } }.advertisements.first() }
        waitFor { radio.advertise().takeIf { it > 0 } }
        val advertisement = scan.await()
        val advertised = advertisement.manufacturerData(MuleGattProfile.MANUFACTURER_ID)
        assertEquals(3L, MuleGattProfile.AdvertisedIdentity.decode(advertised)?.lastLineNumber)

        val peripheral = Peripheral(advertisement)
        peripheral.connect()
        val json = phone.muleRepository.json
        fun char(uuid: UUID) = characteristicOf(service, uuid.toKotlinUuid())
        suspend fun write(uuid: UUID, text: String) = peripheral.write(char(uuid), text.encodeToByteArray(), WriteType.WithResponse)
        val info = peripheral.read(char(MuleGattProfile.INFO_CHARACTERISTIC)).decodeToString()
        assertEquals(3L, json.decodeFromString<DeviceInfo>(info).lastLineNumber)
        val answer = MuleGattProfile.readAnswer {
            write(MuleGattProfile.PULL_CHARACTERISTIC, json.encodeToString(PullRequest(0, offset = it)))
            peripheral.read(char(MuleGattProfile.PULL_CHARACTERISTIC))
        }
        val records = json.decodeFromString<List<SyncRecord>>(answer.decodeToString())
        assertEquals(listOf(1L, 2L, 3L), records.map { it.lineNumber })
        write(MuleGattProfile.ACK_CHARACTERISTIC, json.encodeToString(AckPayload(records.map { it.recordUuid }, "Server")))
        peripheral.disconnect()
        peripheral.close()

        assertEquals(3, db.historyLineDao().getSinceLineNumber(raceId, 0).count { it.syncedAtMillis != null })
        assertEquals(null, (RuntimeEnvironment.getApplication() as RacemasterApplication).container.database.raceDao().getByLabel("hill"))
        radio.close()
    }
}
