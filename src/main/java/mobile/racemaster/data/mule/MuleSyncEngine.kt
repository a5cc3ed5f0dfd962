/*
 * Runs the mule side of sync. A scan job keeps discoveredFlow filled while Bluetooth is on, and an
 * auto-sync loop calls sync. sync visits each scanned phone under contactLock: contact connects,
 * reads and stores the phone's info, then pullFrom stores new lines, writes back server
 * confirmations as acks and pulls relayed records into relayFlow. The same lock then covers push,
 * which sends unsynced pulled records to the server by race label. observeDevices and the other
 * flows merge this state with settings for the screens.
 */
package mobile.racemaster.data.mule

import android.Manifest
import android.os.Build
import com.juul.kable.Advertisement
import com.juul.kable.Peripheral
import com.juul.kable.Scanner
import com.juul.kable.WriteType
import com.juul.kable.characteristicOf
import java.net.URI
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.toKotlinUuid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import mobile.racemaster.data.db.dao.KnownDeviceDao
import mobile.racemaster.data.db.entity.KnownDeviceEntity
import mobile.racemaster.data.repository.BibsModeRepository
import mobile.racemaster.data.repository.CpModeRepository
import mobile.racemaster.data.repository.RaceRepository
import mobile.racemaster.data.repository.TimeModeRepository
import mobile.racemaster.data.settings.SettingsRepository
import mobile.racemaster.util.DAY_MILLIS

/**
 * The mule: finds timing phones that serve [MuleGattProfile]'s service over BLE (Kable), pulls
 * their records and those they hold for other phones, hands back the server's confirmations,
 * and pushes what it holds to the sync server.
 *
 * It runs between [start] and [stop]: scanning unless Bluetooth is switched off in settings,
 * and syncing every [AUTO_SYNC_INTERVAL_MILLIS] unless automatic sync is stopped. One GATT
 * contact or push runs at a time.
 */
class MuleSyncEngine(
    val muleRepository: MuleRepository,
    val raceRepository: RaceRepository,
    val timeModeRepository: TimeModeRepository,
    val bibsModeRepository: BibsModeRepository,
    val cpModeRepository: CpModeRepository,
    private val settingsRepository: SettingsRepository,
    private val knownDeviceDao: KnownDeviceDao,
    private val client: MuleSyncClient,
) {
    /** Scanned devices by key. */
    val discoveredFlow = MutableStateFlow<Map<String, DiscoveredDevice>>(emptyMap())

    /** Phones known only through a scanned phone's relay manifest, by holder and origin. */
    val relayFlow = MutableStateFlow<Map<String, DiscoveredDevice>>(emptyMap())

    /**
     * Set only by push; cleared by dismissStatusMessage.
     */
    private val _statusMessage = MutableStateFlow<String?>(null)

    /** The last push's outcome, until the user dismisses it. */
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    /**
     * SupervisorJob keeps a failed child, such as one contact, from cancelling the scan and the
     * sync loop. IO suits the database and Bluetooth calls.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + SwallowingExceptionHandler(CoroutineExceptionHandler),
    )
    /**
     * Held around every contact and every push, so refreshDeviceInfo, the auto loop and syncNow
     * never talk to phones or the server at the same time.
     */
    private val contactLock = Mutex()
    /**
     * The scan and auto-sync jobs from the last start, so start can tell whether they still run.
     */
    private var jobs: List<Job> = emptyList()
    private val json get() = muleRepository.json

    @OptIn(ExperimentalUuidApi::class)
    private val scanner by lazy {
        Scanner {
            filters { match { services = listOf(MuleGattProfile.SERVICE_UUID.toKotlinUuid()) } }
        }
    }

    /** This phone, then the scanned phones, then the relay-only ones not also found directly. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeDevices(): Flow<List<DiscoveredDevice>> = combine(
        settingsRepository.activeRaceId.flatMapLatest { raceId ->
            flow { SelfDeviceSource(this@MuleSyncEngine).emitFor(this, raceId) }
        },
        discoveredFlow,
        relayFlow,
    ) { self, direct, relay ->
        val directIds = direct.values.mapNotNull { it.deviceId }.toSet()
        // A relay row is dropped when its origin also appears as a scanned row, so a phone seen
        // both ways shows only once.
        listOf(self) + direct.values + dedupRelayRows(directIds, relay).values
    }

    /** Known phones that are not among [rows], as [observeDevices] lists them, now. */
    fun observePreviouslySeen(rows: Flow<List<DiscoveredDevice>>): Flow<List<KnownDeviceEntity>> =
        combine(knownDeviceDao.observeAll(), rows) { known, listed ->
            previouslySeenDevices(known, listed.mapNotNull { it.deviceId }.toSet())
        }

    /** The newest sync of a pulled record or of this phone's own active race. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeLastSyncedAtMillis(): Flow<Long?> = combine(
        muleRepository.pulledRecordDao.observeLastSyncedAtMillis(),
        settingsRepository.activeRaceId.flatMapLatest { raceId ->
            if (raceId == null) {
                // With no active race, the own-race side is null.
                flowOf(null)
            } else {
                combine(
                    timeModeRepository.observeLastSyncedAtMillis(raceId),
                    bibsModeRepository.observeLastSyncedAtMillis(raceId),
                    cpModeRepository.observeLastSyncedAtMillis(raceId),
                ) { time, bibs, cp -> maxOfNullable(maxOfNullable(time, bibs), cp) }
            }
        },
        ::maxSyncedAtMillis,
    )

    fun start() {
        // A second start while the jobs still run does nothing, so the call may be repeated.
        if (jobs.any { it.isActive }) return
        jobs = listOf(
            scope.launch {
                // Any settings write emits again; only a change of the switch restarts the scan.
                settingsRepository.bluetoothOff.distinctUntilChanged().collectLatest { off ->
                    discoveredFlow.value = emptyMap()
                    relayFlow.value = emptyMap()
                    if (!off) {
                        // collectLatest cancels this collection when the switch turns off, which
                        // ends the scan.
                        scanner.advertisements
                            .collect(AdvertisementCollector(this@MuleSyncEngine, scope))
                    }
                }
            },
            scope.launch {
                // While not stopped, the loop waits one interval before each sync, so the first
                // automatic sync comes 15 seconds after start. Changing the setting cancels the
                // loop, even mid-wait.
                settingsRepository.autoSyncStopped.distinctUntilChanged().collectLatest { stopped ->
                    while (!stopped) {
                        delay(AUTO_SYNC_INTERVAL_MILLIS)
                        sync(auto = true)
                    }
                }
            },
        )
    }

    fun stop() {
        // The scope itself stays alive, so start can launch fresh jobs afterwards. A sync already
        // launched from syncNow is not cancelled.
        jobs.forEach { it.cancel() }
        discoveredFlow.value = emptyMap()
        relayFlow.value = emptyMap()
    }

    /** Sync now, as the user asks: every scanned phone is contacted, then the push follows. */
    fun syncNow() {
        // Runs in the engine's scope, so leaving the screen does not cancel it.
        scope.launch { sync(auto = false) }
    }

    fun dismissStatusMessage() {
        _statusMessage.value = null
    }

    fun forgetDevice(deviceId: String) {
        // The device is only removed from the known list; a later contact stores it again.
        scope.launch { knownDeviceDao.deleteById(deviceId) }
    }

    /** Reads the info of a newly scanned device, for its row and the known devices. */
    suspend fun refreshDeviceInfo(key: String) {
        // Only scanned rows can be refreshed. The self and relay rows are not in discoveredFlow,
        // so for them this returns at once.
        val device = discoveredFlow.value[key] ?: return
        contactLock.withLock {
            contact(device) { info ->
                // Unsynced here means not yet pulled by this mule: the lines after the last stored.
                val pulled = muleRepository.pulledRecordDao
                    .getLastPulledLineNumber(info.deviceId, info.raceLabel) ?: 0
                update(key) {
                    it.withInfo(info).copy(unsyncedCount = (info.lastLineNumber - pulled).toInt())
                }
            }
        }
    }

    /**
     * Contacts each scanned phone that [shouldConnect] picks (all of them when not [auto]),
     * unless Bluetooth is switched off, then pushes.
     */
    private suspend fun sync(auto: Boolean) {
        // With Bluetooth off, phones are skipped but the push below still runs.
        if (!settingsRepository.bluetoothOff.first()) {
            // This walks the map as it was at this moment; rows added or removed during the
            // contacts are seen on the next sync.
            discoveredFlow.value.values.forEach { device ->
                val decoded = MuleGattProfile.AdvertisedIdentity.decode(
                    device.requiredAdvertisement.manufacturerData(MuleGattProfile.MANUFACTURER_ID),
                )
                val now = System.currentTimeMillis()
                // A manual sync forces every phone. An automatic one connects only when
                // shouldConnect finds new lines or a stale read.
                if (shouldConnect(device, decoded, now, VERIFY_INTERVAL_MILLIS, force = !auto)) {
                    try {
                        // The lock is taken per phone, so a refresh of a new device can slip in
                        // between two contacts.
                        contactLock.withLock { pullFrom(device) }
                    } catch (e: Exception) {
                        // A phone out of range (a failed connect, or the contact's timeout) is
                        // passed over; only this sync's own cancellation ends it here.
                        currentCoroutineContext().ensureActive()
                    }
                }
            }
        }
        // The push runs after every round of contacts, and also when no phone was contacted.
        contactLock.withLock { push(auto) }
    }

    /**
     * One contact: the phone's own lines after the last one stored, the confirmations it has not
     * had yet, and the records it holds for other phones.
     */
    private suspend fun pullFrom(device: DiscoveredDevice) = contact(device) { info ->
        val dao = muleRepository.pulledRecordDao
        val count = Ref.IntRef()
        // A phone serving no race (an empty label) has no lines of its own to pull or confirm.
        if (info.raceLabel.isNotEmpty()) {
            // Pulls start after the last line stored for this phone and label, or from 0 when none
            // is stored.
            val since = dao.getLastPulledLineNumber(info.deviceId, info.raceLabel) ?: 0
            val request = PullRequest(sinceLineNumber = since)
            storeAndCountPulledRecords(
                count,
                muleRepository,
                info.raceLabel,
                info.deviceId,
                info.deviceName,
                pullRecords(request),
            )
            // The server's confirmations of this phone's records, not yet handed back to it.
            val confirmed =
                dao.getUnrelayedSinkConfirmedRecordUuidsForSource(info.deviceId, info.raceLabel)
            // The acks name the server by the host of its base URL, or by an empty name when no
            // URL is set.
            val serverName = settingsRepository.serverBaseUrl.first()?.let(::serverName).orEmpty()
            // A written value must fit one attribute value, so the uuids go a few per write.
            confirmed.chunked(ACK_UUIDS_PER_WRITE).forEach { uuids ->
                write(
                    ACK,
                    json.encodeToString(AckPayload(uuids, serverName)).encodeToByteArray(),
                    WriteType.WithResponse,
                )
            }
            // Once all are written, they are marked relayed, so the next contact skips them.
            markRelayedConfirmations(muleRepository, request.originDeviceId, confirmed)
        }
        // After a full pull the row shows nothing unsynced and records the line reached and the
        // time. shouldConnect uses these to skip the next automatic contact.
        update(device.key) {
            it.withInfo(info).copy(
                unsyncedCount = 0,
                confirmedLineNumber = info.lastLineNumber,
                lastRealReadAtMillis = System.currentTimeMillis(),
            )
        }
        // Relayed records are pulled on the same connection, after the phone's own.
        if (info.relayCount > 0) pullRelayed(device, info)
    }

    /** Pulls, from [holder], the records of each phone in its relay manifest but this one. */
    private suspend fun Peripheral.pullRelayed(holder: DiscoveredDevice, info: DeviceInfo) {
        // The manifest comes through the same piece-by-piece answer as records, asked for with
        // requestRelayManifest.
        val manifest = json.decodeFromString(
            ListSerializer(RelayManifestEntry.serializer()),
            answer(PullRequest(requestRelayManifest = true)),
        )
        // Entries whose origin is this phone are left out: it has those records itself.
        val rows = relevantRelayEntries(
            settingsRepository.getOrCreateDeviceId(),
            manifest,
        ).associate { entry ->
            val dao = muleRepository.pulledRecordDao
            // Each origin resumes from its own last stored line, whether it was reached before
            // directly or through another holder.
            val since =
                dao.getLastPulledLineNumber(entry.originDeviceId, entry.originRaceLabel) ?: 0
            val request = PullRequest(
                since,
                originDeviceId = entry.originDeviceId,
                originRaceLabel = entry.originRaceLabel,
            )
            storeAndCountPulledRecords(
                Ref.IntRef(),
                muleRepository,
                entry.originRaceLabel,
                entry.originDeviceId,
                entry.originDeviceName,
                pullRecords(request),
            )
            // One row per holder and source; the "relay:holder:" prefix finds the holder's rows.
            val key = "relay:${holder.key}:${entry.originDeviceId}:${entry.originRaceLabel}"
            // The row reuses the holder's advertisement, since the origin itself was not scanned.
            key to DiscoveredDevice(
                key = key,
                advertisement = holder.advertisement,
                deviceId = entry.originDeviceId,
                deviceName = "${entry.originDeviceName} (via ${info.deviceName})",
                raceLabel = entry.originRaceLabel,
                confirmedLineNumber = entry.lastLineNumber,
            )
        }
        // The holder's rows from its last manifest go, so an origin it no longer holds drops out.
        relayFlow.value =
            relayFlow.value.filterKeys { !it.startsWith("relay:${holder.key}:") } + rows
    }

    /**
     * Pushes the unsynced pulled records of races touched within the max age, per race label and
     * grouped by device; each accepted label's records are marked synced with the server's name.
     * With server sync off or no session, nothing is pushed.
     */
    private suspend fun push(auto: Boolean) {
        // All three settings are read fresh on each push.
        val url = settingsRepository.serverBaseUrl.first()
        val token = settingsRepository.authToken.first()
        // A missing token means no session; such a push returns before any message is set.
        if (settingsRepository.serverSyncOff.first() || url == null || token == null) return
        val result = try {
            Result.success(pushUnsynced(url, token))
        } catch (e: CancellationException) {
            // Cancellation passes through, so stopping a push is not reported as a failure.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // A null message, from an automatic push that sent nothing, leaves the last message shown.
        pushResultMessage(auto, result)?.let { _statusMessage.value = it }
    }

    private suspend fun pushUnsynced(url: String, token: String): Int {
        val dao = muleRepository.pulledRecordDao
        val maxAgeMillis = settingsRepository.serverSyncMaxAgeDays.first() * DAY_MILLIS
        val lastTouched = LastTouchedByLabelFlow(dao.observeLastTouchedByRaceLabel()).first()
        val now = System.currentTimeMillis()
        var added = 0
        // A record is kept when its label was touched within the max age. A label missing from
        // lastTouched counts as touched at 0, so its records are dropped unless the max age
        // reaches that far back.
        dao.getUnsynced()
            .filter { now - (lastTouched[it.sourceRaceLabel] ?: 0) <= maxAgeMillis }
            .groupBy { it.sourceRaceLabel }
            .forEach { (raceLabel, records) ->
                val devices = records.groupBy({ it.sourceDeviceId }) {
                    // Each record's stored JSON is decoded back into the SyncRecord that goes to
                    // the server.
                    json.decodeFromString(SyncRecord.serializer(), it.payloadJson)
                }
                // One request per race label. If one throws, labels already sent stay marked
                // synced, the remaining ones stay unsynced for a later push, and push reports the
                // failure instead of a count.
                added += client.pushRecords(url, token, raceLabel, devices).added
                // Every record of the label is marked, however many the server reports as added,
                // so none of them is sent again.
                dao.markSynced(
                    records.map { it.recordUuid },
                    System.currentTimeMillis(),
                    serverName(url),
                )
            }
        return added
    }

    /** Connects to [device], reads its info into the known devices, runs [block], disconnects. */
    private suspend fun contact(
        device: DiscoveredDevice,
        block: suspend Peripheral.(DeviceInfo) -> Unit,
    ) {
        // use closes the peripheral once the contact ends, whether it finished, failed or timed
        // out.
        Peripheral(device.requiredAdvertisement).use { peripheral ->
            withTimeout(CONTACT_TIMEOUT_MILLIS) {
                peripheral.connect()
                try {
                    val info = json.decodeFromString(
                        DeviceInfo.serializer(),
                        peripheral.read(INFO).decodeToString(),
                    )
                    // The phone is stored as known before the block runs, so a pull that fails
                    // later still records the meeting.
                    knownDeviceDao.upsert(
                        KnownDeviceEntity(
                            info.deviceId,
                            info.deviceName,
                            System.currentTimeMillis(),
                        ),
                    )
                    peripheral.block(info)
                } finally {
                    // NonCancellable lets the disconnect finish even after the timeout or a cancel
                    // has hit the coroutine.
                    withContext(NonCancellable) { peripheral.disconnect() }
                }
            }
        }
    }

    /**
     * The answer is a JSON list of records, decoded in one go once all pieces are in.
     */
    private suspend fun Peripheral.pullRecords(request: PullRequest): List<SyncRecord> =
        json.decodeFromString(ListSerializer(SyncRecord.serializer()), answer(request))

    /** Writes [request] once per piece and reads the pieces back into the whole answer. */
    private suspend fun Peripheral.answer(request: PullRequest): String =
        MuleGattProfile.readAnswer { offset ->
            // An answer may be longer than one read: the offset written tells the phone which
            // piece the read that follows returns.
            write(
                PULL,
                json.encodeToString(request.copy(offset = offset)).encodeToByteArray(),
                WriteType.WithResponse,
            )
            // Each read must follow its own write, which is why callers hold contactLock for the
            // whole contact.
            read(PULL)
        }.decodeToString()

    private fun update(key: String, change: (DiscoveredDevice) -> DiscoveredDevice) {
        // A key no longer in the map, for example after the scan was reset, is not added back.
        discoveredFlow.value[key]?.let { discoveredFlow.value += key to change(it) }
    }

    /**
     * Copies only the id, name and race label; counts and read times are set by the caller.
     */
    private fun DiscoveredDevice.withInfo(info: DeviceInfo) =
        copy(deviceId = info.deviceId, deviceName = info.deviceName, raceLabel = info.raceLabel)

    companion object {
        /** What scanning needs at run time: BLUETOOTH_SCAN from Android 12, location before. */
        val scanPermission: String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Manifest.permission.BLUETOOTH_SCAN
            } else {
                Manifest.permission.ACCESS_FINE_LOCATION
            }

        // Auto sync runs every 15 seconds. A phone whose last real read is a minute old is read
        // again even without new lines, and a whole contact gets 30 seconds.
        private const val AUTO_SYNC_INTERVAL_MILLIS = 15_000L
        private const val VERIFY_INTERVAL_MILLIS = 60_000L
        private const val CONTACT_TIMEOUT_MILLIS = 30_000L

        /** About 40 bytes each, so that one ack stays within one attribute value. */
        private const val ACK_UUIDS_PER_WRITE = 10

        // Characteristic handles within the mule service, built once.
        private val INFO = characteristic(MuleGattProfile.INFO_CHARACTERISTIC)
        private val PULL = characteristic(MuleGattProfile.PULL_CHARACTERISTIC)
        private val ACK = characteristic(MuleGattProfile.ACK_CHARACTERISTIC)

        @OptIn(ExperimentalUuidApi::class)
        private fun characteristic(uuid: UUID) =
            characteristicOf(MuleGattProfile.SERVICE_UUID.toKotlinUuid(), uuid.toKotlinUuid())

        /** The server's name as line syncs show it: the host of its base URL. */
        private fun serverName(baseUrl: String): String =
            runCatching { URI(baseUrl).host }.getOrNull() ?: baseUrl
    }
}

/**
 * The advertisement of a BLE-scanned device. Throws for the self entry,
 * which has none.
 */
internal val DiscoveredDevice.requiredAdvertisement: Advertisement
    get() = advertisement ?: error("Expected a BLE-scanned device, got the self entry")

/**
 * Builds the human-facing outcome message for one push result, or null when
 * [auto] is set and nothing new was pushed.
 */
internal fun pushResultMessage(auto: Boolean, result: Result<Int>): String? {
    // For example, a manual push of 1 gives "Pushed 1 new record to the server" and a push of 0
    // gives "Pushed 0 new records to the server"; a failure shows the exception's message.
    val pushError = result.exceptionOrNull()
    return if (pushError == null) {
        // Cannot throw here because the result is known to be a success.
        val sent = result.getOrThrow()
        // An automatic push that sent nothing gets no message.
        if (auto && sent <= 0) {
            null
        } else {
            "Pushed $sent new record${if (sent == 1) "" else "s"} to the server"
        }
    } else {
        "Push failed: ${pushError.message}"
    }
}

/**
 * Decides whether this advertised device needs a real GATT connect right now,
 * or whether the identity already cached from its advertisement is trusted
 * enough to skip the connect.
 *
 * [decoded] is null when the advertisement carried no recognizable identity;
 * a connect is then needed. Otherwise a connect happens when the advertised
 * line number is ahead of the confirmed one, or when the last real read is at
 * least [verifyIntervalMillis] old.
 */
internal fun shouldConnect(
    device: DiscoveredDevice,
    decoded: MuleGattProfile.AdvertisedIdentity?,
    nowMillis: Long,
    verifyIntervalMillis: Long,
    force: Boolean,
): Boolean {
    // A forced check skips every other rule.
    if (force) return true
    // Copied to a local so the null check below smart-casts it. A row only refreshed by
    // refreshDeviceInfo has an id but no confirmed line, so it is still connected.
    val confirmedLineNumber = device.confirmedLineNumber
    // Without a cached id or confirmed line number there is nothing to compare against.
    if (device.deviceId == null || confirmedLineNumber == null) return true
    // An advertisement without a decodable identity gives nothing to compare, so the phone is
    // read.
    if (decoded == null) return true
    // An advertised line number above the confirmed one means records exist that haven't been read
    // yet.
    if (decoded.lastLineNumber > confirmedLineNumber) return true
    val sinceLastReal = nowMillis - device.lastRealReadAtMillis
    // For example, a last read at 10_000, now 70_000 and an interval of 60_000 gives 60_000 >=
    // 60_000, so a connect happens.
    return sinceLastReal >= verifyIntervalMillis
}

/**
 * Filters the relay manifest down to entries that didn't originate from this
 * device ([myDeviceId]).
 */
internal fun relevantRelayEntries(
    myDeviceId: String,
    relayEntries: List<RelayManifestEntry>,
): List<RelayManifestEntry> =
    relayEntries.filter { entry -> entry.originDeviceId != myDeviceId }

/**
 * Removes relay rows whose deviceId is among [directDeviceIds], i.e. devices
 * that were also found directly.
 */
internal fun dedupRelayRows(
    directDeviceIds: Set<String>,
    relayRows: Map<String, DiscoveredDevice>,
): Map<String, DiscoveredDevice> =
    relayRows.filterValues { row -> row.deviceId !in directDeviceIds }

/**
 * The known devices that aren't among [liveDeviceIds].
 */
internal fun previouslySeenDevices(
    known: List<KnownDeviceEntity>,
    liveDeviceIds: Set<String>,
): List<KnownDeviceEntity> =
    known.filter { it.deviceId !in liveDeviceIds }
