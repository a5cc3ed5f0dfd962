package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.FlowCollector

internal class ServingStateCollector(
    private val service: PeripheralSyncService,
) : FlowCollector<PeripheralSyncService.ServingState> {
    override suspend fun emit(value: PeripheralSyncService.ServingState) {
        // Every emission, even an unchanged state, is stored and then empties recentResponses.
        service.servingState = value
        // Clear cached responses so the next read reflects the new serving state.
        service.recentResponses = emptyMap()
    }
}
