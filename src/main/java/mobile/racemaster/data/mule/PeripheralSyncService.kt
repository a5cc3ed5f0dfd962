/*
 * Links settings flows, a database flow and the GATT server callbacks, which run on Bluetooth
 * threads and read shared @Volatile fields. A pull write is handled on the IO scope: it builds or
 * reuses an answer, stores it for that mule together with the requested piece offset, and only
 * then confirms the write, so the mule's next read returns that piece. Answers, offsets and
 * prepared writes are kept per mule address and removed when the mule disconnects. onCreate calls
 * startForeground before any slow work, and onDestroy cancels the scope before it stops
 * advertising and closes the server.
 */
package mobile.racemaster.data.mule

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt.GATT_FAILURE
import android.bluetooth.BluetoothGatt.GATT_INVALID_OFFSET
import android.bluetooth.BluetoothGatt.GATT_READ_NOT_PERMITTED
import android.bluetooth.BluetoothGatt.GATT_SUCCESS
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.ParcelUuid
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import mobile.racemaster.R
import mobile.racemaster.data.mule.MuleGattProfile.ACK_CHARACTERISTIC
import mobile.racemaster.data.mule.MuleGattProfile.INFO_CHARACTERISTIC
import mobile.racemaster.data.mule.MuleGattProfile.PULL_CHARACTERISTIC
import mobile.racemaster.data.mule.MuleGattProfile.SERVICE_UUID
import mobile.racemaster.RacemasterApplication
import mobile.racemaster.data.db.dao.PulledSourceSummary
import mobile.racemaster.data.db.entity.LineSyncEntity
import mobile.racemaster.di.AppContainer

/**
 * Serves this timing phone's history lines to mules over Bluetooth LE, as a foreground service
 * while a timing mode has an active race (PeripheralSyncController starts and stops it).
 *
 * It opens a GATT server with [MuleGattProfile]'s service and advertises that service, with this
 * device's [MuleGattProfile.AdvertisedIdentity] in the scan response, anew whenever the served
 * race's last line number changes. Reads of the info characteristic give [DeviceInfo]; a
 * [PullRequest] written to the pull characteristic is answered through respondWith and read
 * back in pieces; an [AckPayload] written to the ack characteristic goes through acknowledge.
 */
class PeripheralSyncService : Service() {
    /** The race being served and its last line number. */
    data class ServingState(
        val raceId: Long? = null,
        val raceLabel: String = "",
        val lastLineNumber: Long = 0,
    )

    val container: AppContainer
        get() = (application as RacemasterApplication).container

    /**
     * Null until onCreate opens it, and again after onDestroy; while it is null, respond sends
     * nothing.
     */
    var gattServer: BluetoothGattServer? = null

    /**
     * Written by onCreate's coroutine and the name collector, and read in GATT callbacks on other
     * threads.
     */
    @Volatile var deviceName: String = ""

    /** The pulled sources this phone holds, as other mules may relay them. */
    @Volatile var relayManifest: List<PulledSourceSummary> = emptyList()

    /** Built answers by [PullRequest.requestKey]; the collectors empty it on every change. */
    @Volatile var recentResponses: Map<String, ByteArray> = emptyMap()

    /**
     * Its raceId picks the race used by markSynced, computeRecordsPayload and recordPull; when it
     * is null they write nothing or answer with an empty list.
     */
    @Volatile var servingState: ServingState = ServingState()

    /**
     * SupervisorJob keeps one failed collector or write handler from cancelling the others, and
     * the IO dispatcher carries the database and JSON work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + UncaughtExceptionLogger())
    private val json get() = container.muleRepository.json
    /**
     * Set in onCreate's coroutine before the first advertise() call, so advertising always carries
     * the fetched id.
     */
    @Volatile private var deviceId = ""

    /** Per mule (by address): the answer it reads, and where the piece it reads next starts. */
    private val answers = ConcurrentHashMap<String, ByteArray>()
    /**
     * Set from the offset in each pull request; a mule with no entry reads from offset 0.
     */
    private val pieceOffsets = ConcurrentHashMap<String, Int>()

    /** Per mule: a long (prepared) write, held until it is executed. */
    private val preparedWrites = ConcurrentHashMap<String, Pair<UUID, ByteArray>>()

    /**
     * The buffer lets tryEmit succeed without suspending, both from the advertiser callback and
     * from advertise(). Once 8 warnings are waiting unread, further ones are dropped.
     */
    private val advertisingWarnings = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * Not null once startAdvertising has been called, which means stopAdvertising is needed before
     * restarting or on destroy.
     */
    private var advertisedIdentity: MuleGattProfile.AdvertisedIdentity? = null

    /**
     * Looked up on every access, so an adapter that has no advertiser (for example, Bluetooth
     * switched off) gives null here.
     */
    private val advertiser: BluetoothLeAdvertiser?
        get() = getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeAdvertiser

    private val advertiseCallback = object : AdvertiseCallback() {
        // A successful start replaces any earlier warning in the notification with the normal
        // text.
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) = updateNotification(null)

        override fun onStartFailure(errorCode: Int) {
            advertisingWarnings.tryEmit("Bluetooth advertising failed (error $errorCode)")
        }
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    @OptIn(ExperimentalCoroutinesApi::class)
    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        // The channel must exist before the foreground notification is posted on it; creating a
        // channel that already exists changes nothing.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Serving records to mules",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // A service started with startForegroundService must call startForeground soon, or the
        // system stops the app; this is why it runs before any coroutine work.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification(null),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        // If there is no BluetoothManager, or openGattServer returns null, there is no server and
        // the service only advertises and collects.
        gattServer = getSystemService(BluetoothManager::class.java)
            ?.openGattServer(this, gattCallback)
            ?.also { it.addService(profileService()) }
        val service = this
        scope.launch { advertisingWarnings.collect(AdvertisingWarningCollector(service)) }
        scope.launch {
            container.muleRepository.pulledRecordDao.observeSourceSummaries()
                .collect(RelayManifestCollector(service))
        }
        scope.launch {
            val settings = container.settingsRepository
            // The id and name are fetched before the serving state is collected, so the first
            // advertise() already has them.
            deviceId = settings.getOrCreateDeviceId()
            deviceName = settings.getOrCreateDeviceName()
            launch { settings.deviceName.collect(DeviceNameCollector(service)) }
            val servingStateCollector = ServingStateCollector(service)
            // transformLatest cancels the work for the previous race when the active race changes,
            // so only the current race's states reach the collector.
            settings.activeRaceId
                .transformLatest { emitServingState(it, service) }
                .collect {
                    servingStateCollector.emit(it)
                    // Called after every state; when the identity is unchanged, advertise returns
                    // early, and a new last line number restarts advertising.
                    advertise()
                }
        }
    }

    /**
     * The system does not recreate the service after killing it; PeripheralSyncController decides
     * when it runs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        // The scope is cancelled first, so no collector can call advertise() while advertising is
        // being stopped.
        scope.cancel()
        if (advertisedIdentity != null) advertiser?.stopAdvertising(advertiseCallback)
        gattServer?.close()
        gattServer = null
        super.onDestroy()
    }

    /** Shows [warning] (or, when null, that all is well) in the service's notification. */
    fun updateNotification(warning: String?) {
        getSystemService(NotificationManager::class.java)
            ?.notify(NOTIFICATION_ID, notification(warning))
    }

    /**
     * The server confirmed [AckPayload.recordUuids]: those lines get syncedAtMillis, and the
     * served race's lines among them a sink row in line_syncs with the server's name.
     */
    suspend fun markSynced(ackPayload: AckPayload) {
        val now = System.currentTimeMillis()
        val historyLineDao = container.database.historyLineDao()
        // Every acknowledged UUID is marked synced even when no race is served; in that case no
        // line_syncs rows are written.
        historyLineDao.markSynced(ackPayload.recordUuids, now)
        val raceId = servingState.raceId ?: return
        val server = ackPayload.serverName
        // Both the target id and the target name are the server's name, since the acknowledgement
        // carries no separate id.
        container.database.lineSyncDao().insertAll(
            historyLineDao.getLineNumbersForUuids(ackPayload.recordUuids)
                .map { lineSync(raceId, it, server, server, now, isSink = true) },
        )
    }

    /**
     * Makes the answer to [requestKey] the one [device] reads: the cached one while the phone's
     * state is unchanged, else the one [build] makes, which is then cached.
     */
    suspend fun respondWithCache(
        device: BluetoothDevice,
        requestKey: String,
        build: suspend () -> String,
    ) {
        // On a cache hit, the stored bytes are handed to this mule as they are; on a miss, build
        // runs, its text is UTF-8 encoded, and the result is both handed over and cached.
        answers[device.address] = recentResponses[requestKey]
            ?: build().encodeToByteArray().also {
                // A new map is assigned instead of changing the old one, so readers of the
                // @Volatile field always see a complete map.
                recentResponses = recentResponses + (requestKey to it)
            }
    }

    /** The pulled sources this phone holds, as [RelayManifestEntry]s. */
    suspend fun computeRelayManifestPayload(): String = json.encodeToString(
        relayManifest.map {
            RelayManifestEntry(
                it.sourceDeviceId,
                it.deviceName,
                it.sourceRaceLabel,
                it.lastLineNumber,
            )
        },
    )

    /** The served race's lines after [sinceLineNumber], as SyncRecords. */
    suspend fun computeRecordsPayload(sinceLineNumber: Long): String {
        // With no served race the answer is the empty JSON array.
        val raceId = servingState.raceId ?: return "[]"
        // All lines are read: a split time needs the clock's START, an edit the line it edits.
        val lines = container.database.historyLineDao().getSinceLineNumber(raceId, 0)
        return json.encodeToString(toSyncRecords(lines).filter { it.lineNumber > sinceLineNumber })
    }

    /** The records of another device that this phone pulled, as that device sent them. */
    suspend fun computeRelayedRecordsPayload(
        originDeviceId: String,
        originRaceLabel: String,
        sinceLineNumber: Long,
    ): String = container.muleRepository.pulledRecordDao
        .getRecordsSince(originDeviceId, originRaceLabel, sinceLineNumber)
        .joinToString(",", "[", "]") { it.payloadJson }

    private val gattCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // Dropping the mule's state on disconnect means a reconnecting mule starts from offset
            // 0 with no leftover answer or partial write.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                answers.remove(device.address)
                pieceOffsets.remove(device.address)
                preparedWrites.remove(device.address)
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            val value = when (characteristic.uuid) {
                INFO_CHARACTERISTIC -> json.encodeToString(
                    DeviceInfo(
                        deviceId,
                        servingState.raceLabel,
                        servingState.lastLineNumber,
                        deviceName,
                        relayManifest.size,
                    ),
                ).encodeToByteArray()
                // The piece of the mule's answer at the offset its last pull request named.
                PULL_CHARACTERISTIC -> MuleGattProfile.piece(
                    answers[device.address] ?: ByteArray(0),
                    pieceOffsets[device.address] ?: 0,
                )
                else -> null
            }
            when {
                // Null means the characteristic has nothing to read: the ack characteristic, or
                // any UUID not served here.
                value == null -> respond(device, requestId, GATT_READ_NOT_PERMITTED, offset, null)
                // An offset equal to the size passes and returns an empty array, which ends a long
                // read. For a 30-byte value, offset 30 returns an empty array and offset 31 is
                // refused.
                offset > value.size -> respond(device, requestId, GATT_INVALID_OFFSET, offset, null)
                // A long read comes as several requests; each gets the value from its offset.
                else -> respond(
                    device,
                    requestId,
                    GATT_SUCCESS,
                    offset,
                    value.copyOfRange(offset, value.size),
                )
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            if (preparedWrite) {
                // A value longer than one write comes in parts at offsets; they are joined here
                // and handled when the mule executes the write.
                val before = preparedWrites[device.address]?.second ?: ByteArray(0)
                // The array grows to cover the part without ever shrinking. With 20 bytes held and
                // an 18-byte part at offset 20, the joined value is 38 bytes.
                val joined = before.copyOf(maxOf(before.size, offset + value.size))
                value.copyInto(joined, offset)
                // The UUID of the latest part is kept, and the execute step uses it.
                preparedWrites[device.address] = characteristic.uuid to joined
                // The response echoes the part, which the mule's stack checks against what it sent.
                if (responseNeeded) respond(device, requestId, GATT_SUCCESS, offset, value)
            } else {
                // The work moves to the IO scope so the callback returns at once; the response is
                // sent later under the same requestId.
                scope.launch {
                    handleWrite(
                        device,
                        requestId,
                        characteristic.uuid,
                        responseNeeded,
                        offset,
                        value,
                    )
                }
            }
        }

        override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
            // The parts are removed before the branch, so both executing and cancelling clear
            // them.
            val prepared = preparedWrites.remove(device.address)
            if (execute && prepared != null) {
                // The execute request always wants a response; handleWrite sends it.
                scope.launch {
                    // Offset 0 is passed because the joined value starts at the beginning of the
                    // characteristic.
                    handleWrite(device, requestId, prepared.first, true, 0, prepared.second)
                }
            } else {
                // A cancelled long write, or one with nothing prepared: the parts are dropped.
                respond(device, requestId, GATT_SUCCESS, 0, null)
            }
        }
    }

    /**
     * Answers a [PullRequest] (the write's response goes once the answer is ready to read) or
     * takes an [AckPayload]; a value that is neither gets a failure.
     */
    private suspend fun handleWrite(
        device: BluetoothDevice,
        requestId: Int,
        characteristic: UUID,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray,
    ) {
        try {
            when (characteristic) {
                PULL_CHARACTERISTIC -> {
                    // kotlinx.serialization errors are IllegalArgumentExceptions, so malformed
                    // JSON ends in the GATT_FAILURE response below.
                    val request = json.decodeFromString<PullRequest>(value.decodeToString())
                    // The answer is built and stored before the offset is set and before the write
                    // is confirmed, so the mule's following read sees the new answer.
                    respondWith(device, request, request.originDeviceId)
                    pieceOffsets[device.address] = request.offset
                    // Only a pull of this phone's own lines goes into its line_syncs.
                    if (!request.requestRelayManifest && request.originDeviceId == null) {
                        recordPull(device, request.offset)
                    }
                    // Sent last, so the mule sees success only once its answer and offset are both
                    // in place.
                    if (responseNeeded) respond(device, requestId, GATT_SUCCESS, offset, null)
                }
                ACK_CHARACTERISTIC -> acknowledge(
                    device,
                    requestId,
                    responseNeeded,
                    offset,
                    json.decodeFromString<AckPayload>(value.decodeToString()),
                )
                else -> throw IllegalArgumentException("Not writable: $characteristic")
            }
        } catch (e: IllegalArgumentException) {
            // Other exceptions are not caught here; they reach the scope's handler and the request
            // gets no response.
            if (responseNeeded) respond(device, requestId, GATT_FAILURE, offset, null)
        }
    }

    /**
     * Once [device] is about to read the last piece of this phone's own records, notes in
     * line_syncs that it pulled each of those lines (the mule as target, not a sink).
     */
    @SuppressLint("MissingPermission")
    private suspend fun recordPull(device: BluetoothDevice, offset: Int) {
        val answer = answers[device.address] ?: return
        val raceId = servingState.raceId ?: return
        // Only the read that reaches the end goes on. For an answer of 3 × PIECE_SIZE bytes,
        // offsets 0 and PIECE_SIZE return here, and offset 2 × PIECE_SIZE continues.
        if (offset + MuleGattProfile.PIECE_SIZE < answer.size) return
        val now = System.currentTimeMillis()
        // Falls back to the address when the mule reports no name.
        val name = device.name ?: device.address
        // The whole cached answer is decoded, so every line in it is recorded, including those
        // sent in earlier pieces.
        container.database.lineSyncDao().insertAll(
            json.decodeFromString<List<SyncRecord>>(answer.decodeToString())
                .map { lineSync(raceId, it.lineNumber, device.address, name, now, false) },
        )
    }

    private fun lineSync(
        raceId: Long,
        lineNumber: Long,
        targetId: String,
        targetName: String,
        syncedAtMillis: Long,
        isSink: Boolean,
    ) = LineSyncEntity(0, raceId, lineNumber, targetId, targetName, syncedAtMillis, isSink)

    @SuppressLint("MissingPermission")
    private fun respond(
        device: BluetoothDevice,
        requestId: Int,
        status: Int,
        offset: Int,
        value: ByteArray?,
    ) {
        gattServer?.sendResponse(device, requestId, status, offset, value)
    }

    /** (Re)starts advertising when the advertised identity changed. */
    @SuppressLint("MissingPermission")
    private fun advertise() {
        // The identity holds the last line number, so each new line changes it and leads to a
        // restart.
        val identity = MuleGattProfile.AdvertisedIdentity(deviceId, servingState.lastLineNumber)
        // An identity equal to the current one leaves the advertiser untouched.
        if (identity == advertisedIdentity) return
        val advertiser = advertiser
        if (advertiser == null) {
            advertisingWarnings.tryEmit("Bluetooth advertising is not available")
            return
        }
        // The same callback cannot run two advertisements at once, so any earlier one is stopped
        // first.
        if (advertisedIdentity != null) advertiser.stopAdvertising(advertiseCallback)
        // Set before the start, so a failed start still counts as advertised and the same identity
        // is not tried again.
        advertisedIdentity = identity
        // The service UUID goes in the advertising data and the identity in the scan-response
        // manufacturer data.
        advertiser.startAdvertising(
            AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .build(),
            AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE_UUID)).build(),
            AdvertiseData.Builder()
                .addManufacturerData(MuleGattProfile.MANUFACTURER_ID, identity.encode())
                .build(),
            advertiseCallback,
        )
    }

    private fun profileService() =
        BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(characteristic(INFO_CHARACTERISTIC, read = true, write = false))
            addCharacteristic(characteristic(PULL_CHARACTERISTIC, read = true, write = true))
            addCharacteristic(characteristic(ACK_CHARACTERISTIC, read = false, write = true))
        }

    /**
     * Properties and permissions follow the same flags. For example, read = false and write = true
     * give only PROPERTY_WRITE and PERMISSION_WRITE.
     */
    private fun characteristic(uuid: UUID, read: Boolean, write: Boolean) =
        BluetoothGattCharacteristic(
            uuid,
            (if (read) BluetoothGattCharacteristic.PROPERTY_READ else 0) or
                (if (write) BluetoothGattCharacteristic.PROPERTY_WRITE else 0),
            (if (read) BluetoothGattCharacteristic.PERMISSION_READ else 0) or
                (if (write) BluetoothGattCharacteristic.PERMISSION_WRITE else 0),
        )

    /**
     * The ongoing flag keeps the notification from being swiped away while the service runs.
     */
    private fun notification(warning: String?): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground_mono)
            .setContentTitle("Serving records to mules")
            .setContentText(warning ?: "Mules can pull this phone's records over Bluetooth")
            .setOngoing(true)
            .build()

    private companion object {
        const val CHANNEL_ID = "peripheral_sync"
        const val NOTIFICATION_ID = 1
    }
}
