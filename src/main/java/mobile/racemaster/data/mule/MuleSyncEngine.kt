package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.MutableStateFlow
import mobile.racemaster.data.repository.BibsModeRepository
import mobile.racemaster.data.repository.CpModeRepository
import mobile.racemaster.data.repository.RaceRepository
import mobile.racemaster.data.repository.TimeModeRepository

/** Finds timing phones over BLE, pulls their records and pushes them to the server. */
class MuleSyncEngine(
    val muleRepository: MuleRepository,
    val raceRepository: RaceRepository,
    val timeModeRepository: TimeModeRepository,
    val bibsModeRepository: BibsModeRepository,
    val cpModeRepository: CpModeRepository,
) {
    /** Scanned devices by key. */
    val discoveredFlow = MutableStateFlow<Map<String, DiscoveredDevice>>(emptyMap())

    suspend fun refreshDeviceInfo(key: String) {}
}
