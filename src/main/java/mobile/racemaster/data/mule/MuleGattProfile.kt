package mobile.racemaster.data.mule

/** The GATT service that timing phones serve and mules read. */
object MuleGattProfile {
    /** What a timing phone's advertisement tells before any connect. */
    data class AdvertisedIdentity(
        val deviceId: String,
        val lastLineNumber: Long,
    )
}
