/*
 * Exposes a nullable string flow as a presence flow of booleans by passing each collector through
 * PresenceCollector.
 */
package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PresenceFlow(
    private val upstream: Flow<String?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PresenceCollector(downstream = collector))
    }
}
