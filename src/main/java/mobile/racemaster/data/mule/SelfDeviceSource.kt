package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map

internal class SelfDeviceSource(private val engine: MuleSyncEngine) {

    /**
     * Emits the "self" entry (this device, never discovered over BLE) into
     * [collector]. Without a race only the device name is known; with one,
     * the race label and the sum of its unsynced records are included.
     */
    suspend fun emitFor(collector: FlowCollector<DiscoveredDevice>, raceId: Long?) {
        val flow: Flow<DiscoveredDevice> = if (raceId == null) {
            engine.muleRepository.getDeviceName().map { deviceName ->
                DiscoveredDevice(
                    "self",
                    null,
                    "self",
                    deviceName.orEmpty(),
                    "",
                    0,
                    true,
                )
            }
        } else {
            // combine emits only after all five flows have emitted once, then re-emits whenever
            // any of them changes, so the unsynced total stays current.
            combine(
                engine.raceRepository.observeRace(raceId),
                engine.timeModeRepository.observeUnsyncedCount(raceId),
                engine.bibsModeRepository.observeUnsyncedCount(raceId),
                engine.cpModeRepository.observeUnsyncedCount(raceId),
                engine.muleRepository.getDeviceName(),
            ) { race, unsyncedSplits, unsyncedEntries, unsyncedCpEntries, deviceName ->
                DiscoveredDevice(
                    "self",
                    null,
                    "self",
                    deviceName.orEmpty(),
                    race?.label.orEmpty(),
                    unsyncedSplits + unsyncedEntries + unsyncedCpEntries,
                    true,
                )
            }
        }
        // emitAll suspends for as long as the chosen flow keeps running.
        collector.emitAll(flow)
    }
}
