package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import mobile.racemaster.data.db.entity.PulledRecordEntity

/**
 * Deserializes each entity's payload so downstream collectors receive display records
 * rather than raw entities.
 */
internal class ObserveRecordsForSourceFlow(
    private val upstream: Flow<List<PulledRecordEntity>>,
    private val repository: MuleRepository,
) : Flow<List<PulledRecordDisplay>> {
    /**
     * Each collect call collects upstream again through a new collector, so the decoding work
     * repeats for every collector.
     */
    override suspend fun collect(collector: FlowCollector<List<PulledRecordDisplay>>) {
        upstream.collect(
            ObserveRecordsForSourceCollector(
                downstream = collector,
                repository = repository,
            ),
        )
    }
}
