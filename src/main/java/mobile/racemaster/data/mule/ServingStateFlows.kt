package mobile.racemaster.data.mule

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Maps the current race to a [PeripheralSyncService.ServingState]. A null race id yields the
 * default state; a missing race row keeps the id with an empty label and a count of zero.
 */
internal suspend fun FlowCollector<PeripheralSyncService.ServingState>.emitServingState(
    raceId: Long?,
    service: PeripheralSyncService,
): Unit = (
    if (raceId == null)
        flowOf(PeripheralSyncService.ServingState())
    else
        service.container.raceRepository.observeRace(raceId).map { race ->
            PeripheralSyncService.ServingState(raceId, race?.label ?: "", (race?.nextLineNumber ?: 1L) - 1L)
        }
).let { emitAll(it) }
