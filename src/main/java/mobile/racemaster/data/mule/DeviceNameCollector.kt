/*
 * Copies each emitted name into the service's deviceName, ignoring null or blank values so the
 * last usable name stays.
 */
package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceNameCollector(
    private val service: PeripheralSyncService,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (!value.isNullOrBlank()) service.deviceName = value
    }
}
