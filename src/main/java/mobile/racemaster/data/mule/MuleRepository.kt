/*
 * Stores what a mule pulls, turning each SyncRecord into a row with its JSON payload, and reads
 * those rows back for display. It also passes on this phone's name from settings.
 */
package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import mobile.racemaster.data.db.dao.PulledRecordDao
import mobile.racemaster.data.db.entity.PulledRecordEntity
import mobile.racemaster.data.settings.SettingsRepository

/**
 * The records this phone holds as a mule: what it pulled from timing phones (pulled_records,
 * each record's SyncRecord kept as JSON) and this phone's own name.
 */
class MuleRepository(
    val pulledRecordDao: PulledRecordDao,
    private val settingsRepository: SettingsRepository,
) {
    /**
     * Unknown keys are ignored, so JSON with fields that SyncRecord lacks still decodes.
     */
    val json = Json { ignoreUnknownKeys = true }

    fun getDeviceName(): Flow<String?> = settingsRepository.deviceName

    /**
     * Stores records pulled from one device for one race label and returns how many were new;
     * records whose uuid is already stored are left as they are.
     */
    suspend fun storePulledRecords(
        sourceRaceLabel: String,
        sourceDeviceId: String,
        sourceDeviceName: String,
        records: List<SyncRecord>,
    ): Int {
        // New records are counted as the stored count after the insert minus before it. For
        // example, with 40 stored and 10 pulled, 3 of them already known, 47 − 40 gives 7.
        val before = storedCount(sourceDeviceId, sourceRaceLabel)
        // One time for the whole batch, so all these rows share pulledAtMillis.
        val now = System.currentTimeMillis()
        pulledRecordDao.insertAll(
            records.map { record ->
                PulledRecordEntity(
                    recordUuid = record.recordUuid,
                    sourceDeviceId = sourceDeviceId,
                    sourceRaceLabel = sourceRaceLabel,
                    lineNumber = record.lineNumber,
                    deviceName = sourceDeviceName,
                    payloadJson = json.encodeToString(SyncRecord.serializer(), record),
                    pulledAtMillis = now,
                )
            },
        )
        return storedCount(sourceDeviceId, sourceRaceLabel) - before
    }

    /** One source's records in line order, decoded for display. */
    fun observeRecordsForSource(
        raceLabel: String,
        sourceDeviceId: String,
    ): Flow<List<PulledRecordDisplay>> = ObserveRecordsForSourceFlow(
        pulledRecordDao.observeForSource(raceLabel, sourceDeviceId),
        this,
    )

    /**
     * Long.MIN_VALUE as the start makes every stored line of the pair count.
     */
    private suspend fun storedCount(sourceDeviceId: String, sourceRaceLabel: String): Int =
        pulledRecordDao.getRecordsSince(sourceDeviceId, sourceRaceLabel, Long.MIN_VALUE).size
}
