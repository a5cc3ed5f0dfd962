/*
 * Collects BLE advertisements into the engine's discoveredFlow map of devices. If a listed device
 * already has the same identifier, only its stored advertisement is replaced. An unseen identifier
 * adds a new entry keyed by that identifier and launches a refreshDeviceInfo call for it in the
 * given scope.
 */
package mobile.racemaster.data.mule

import com.juul.kable.Advertisement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AdvertisementCollector(
    private val engine: MuleSyncEngine,
    private val scope: CoroutineScope,
) : FlowCollector<Advertisement> {

    override suspend fun emit(value: Advertisement) {
        val advertisement = value
        val address = advertisement.identifier
        // A device already listed (under whatever key) only gets its advertisement refreshed.
        val existingKey = engine.discoveredFlow.value.entries
            .firstOrNull { (_, device) -> device.requiredAdvertisement.identifier == address }
            ?.key
        if (existingKey != null) {
            // Assigns a fresh map built with plus instead of changing the current one, so the
            // flow's value changes and observers see it.
            engine.discoveredFlow.value = engine.discoveredFlow.value +
                (existingKey to engine.discoveredFlow.value.getValue(existingKey)
                    .copy(advertisement = advertisement))
            return
        }
        // The new entry is added before the background refresh is launched.
        engine.discoveredFlow.value = engine.discoveredFlow.value +
            (address to DiscoveredDevice(address, advertisement))
        // New device: fetch its info in the background.
        scope.launch { engine.refreshDeviceInfo(address) }
    }

}
