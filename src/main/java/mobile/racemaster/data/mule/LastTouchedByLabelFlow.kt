/*
 * Wraps a flow of label activity lists as a flow of label-to-timestamp maps, doing the conversion
 * through LastTouchedByLabelCollector.
 */
package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import mobile.racemaster.data.db.dao.RaceLabelActivity

internal class LastTouchedByLabelFlow(
    private val upstream: Flow<List<RaceLabelActivity>>,
) : Flow<Map<String, Long>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Long>>) {
        // Each call to collect starts a new collection of the upstream flow with its own
        // collector, so every subscriber sees the conversion separately.
        upstream.collect(LastTouchedByLabelCollector(downstream = collector))
    }
}
