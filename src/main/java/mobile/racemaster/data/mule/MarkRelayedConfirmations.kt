package mobile.racemaster.data.mule

/**
 * Stamps the given relayed confirmation records with the current time, only when the
 * request carries no origin device id.
 */
internal suspend fun markRelayedConfirmations(
    repository: MuleRepository,
    requestOriginDeviceId: String?,
    relayedUuids: List<String>,
) {
    if (requestOriginDeviceId != null) return
    // All listed uuids share one timestamp, and an empty list still calls the DAO.
    repository.pulledRecordDao.markConfirmationRelayed(relayedUuids, System.currentTimeMillis())
}
