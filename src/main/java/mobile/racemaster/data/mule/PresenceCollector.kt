/*
 * Turns a nullable string into a flag: any non-null value emits true, and null emits false.
 */
package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.FlowCollector

internal class PresenceCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        downstream.emit(value != null)
    }
}
