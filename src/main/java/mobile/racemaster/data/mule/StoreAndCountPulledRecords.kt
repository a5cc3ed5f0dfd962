/*
 * Saves pulled records through the repository and hands back the stored count in a caller-owned
 * IntRef.
 */
package mobile.racemaster.data.mule

import kotlin.jvm.internal.Ref

internal suspend fun storeAndCountPulledRecords(
    count: Ref.IntRef,
    repository: MuleRepository,
    sourceRaceLabel: String,
    sourceDeviceId: String,
    sourceDeviceName: String,
    records: List<SyncRecord>,
) {
    // The count overwrites the element rather than adding to it, so only the last call's result
    // remains after repeated calls.
    count.element = repository.storePulledRecords(
        sourceRaceLabel = sourceRaceLabel,
        sourceDeviceId = sourceDeviceId,
        sourceDeviceName = sourceDeviceName,
        records = records,
    )
}
