/*
 * Turns each list of label activity rows into a map from source race label to its last-touched
 * time in milliseconds, and passes that map downstream.
 */
package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.FlowCollector
import mobile.racemaster.data.db.dao.RaceLabelActivity

internal class LastTouchedByLabelCollector(
    private val downstream: FlowCollector<Map<String, Long>>,
) : FlowCollector<List<RaceLabelActivity>> {
    override suspend fun emit(value: List<RaceLabelActivity>) {
        // If two rows share a label, `associate` keeps the later one in list order, so the map can
        // hold fewer entries than the list.
        downstream.emit(value.associate { it.sourceRaceLabel to it.lastTouchedAtMillis })
    }
}
