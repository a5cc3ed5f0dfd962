/*
 * Bridges database rows to the display layer: each emitted entity list becomes a list of
 * PulledRecordDisplay in the same order, with the device name and sync time copied across.
 */
package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.FlowCollector
import mobile.racemaster.data.db.entity.PulledRecordEntity

/**
 * Deserializes each entity's payload so downstream collectors receive display records
 * rather than raw entities.
 */
internal class ObserveRecordsForSourceCollector(
    private val downstream: FlowCollector<List<PulledRecordDisplay>>,
    private val repository: MuleRepository,
) : FlowCollector<List<PulledRecordEntity>> {
    override suspend fun emit(value: List<PulledRecordEntity>) {
        // If a payload cannot be decoded, decodeFromString throws, and the exception ends this
        // emit and the upstream collection. The entity's syncedTargetName is exposed as
        // syncedToLabel.
        downstream.emit(
            value = value.map { entity ->
                PulledRecordDisplay(
                    record = repository.json.decodeFromString(SyncRecord.serializer(), entity.payloadJson),
                    deviceName = entity.deviceName,
                    syncedAtMillis = entity.syncedAtMillis,
                    syncedToLabel = entity.syncedTargetName,
                )
            },
        )
    }
}
