package mobile.racemaster.data.mule

internal suspend fun PeripheralSyncService.buildWritePayload(
    request: PullRequest,
    originDeviceId: String?,
): String = when {
    // A relay manifest request wins over everything else; origin device, label and line number are
    // then ignored.
    request.requestRelayManifest ->
        computeRelayManifestPayload()
    // No origin device given: serve this device's own records.
    originDeviceId == null -> computeRecordsPayload(request.sinceLineNumber)
    else ->
        // Relay records pulled from another device; a missing label is sent as empty.
        computeRelayedRecordsPayload(
            originDeviceId,
            request.originRaceLabel ?: "",
            request.sinceLineNumber,
        )
}
