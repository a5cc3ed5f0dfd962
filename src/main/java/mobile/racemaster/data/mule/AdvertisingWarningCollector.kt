/*
 * Forwards each emitted string to the service's updateNotification, so the flow drives the
 * notification text.
 */
package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.FlowCollector

internal class AdvertisingWarningCollector(
    private val service: PeripheralSyncService,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        service.updateNotification(value)
    }
}
