package mobile.racemaster.data.mule

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattServer
import android.content.Intent
import android.os.IBinder
import mobile.racemaster.RacemasterApplication
import mobile.racemaster.data.db.dao.PulledSourceSummary
import mobile.racemaster.di.AppContainer

/** Serves this timing phone's history lines to mules over Bluetooth LE. */
class PeripheralSyncService : Service() {
    /** The race being served and its last line number. */
    data class ServingState(
        val raceId: Long? = null,
        val raceLabel: String = "",
        val lastLineNumber: Long = 0,
    )

    val container: AppContainer
        get() = (application as RacemasterApplication).container

    var gattServer: BluetoothGattServer? = null
    var deviceName: String = ""
    var relayManifest: List<PulledSourceSummary> = emptyList()
    var recentResponses: Map<String, ByteArray> = emptyMap()
    var servingState: ServingState = ServingState()

    override fun onBind(intent: Intent?): IBinder? = null

    fun updateNotification(warning: String?) {}

    suspend fun markSynced(ackPayload: AckPayload) {}

    suspend fun respondWithCache(device: BluetoothDevice, requestKey: String, build: suspend () -> String) {}

    suspend fun computeRelayManifestPayload(): String = ""

    suspend fun computeRecordsPayload(sinceLineNumber: Long): String = ""

    suspend fun computeRelayedRecordsPayload(
        originDeviceId: String,
        originRaceLabel: String,
        sinceLineNumber: Long,
    ): String = ""
}
