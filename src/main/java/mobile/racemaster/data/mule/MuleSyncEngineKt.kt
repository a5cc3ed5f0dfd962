@file:JvmName("MuleSyncEngineKt")

package mobile.racemaster.data.mule

import com.juul.kable.Advertisement
import mobile.racemaster.data.db.entity.KnownDeviceEntity

/**
 * The advertisement of a BLE-scanned device. Throws for the self entry,
 * which has none.
 */
internal val DiscoveredDevice.requiredAdvertisement: Advertisement
    get() = advertisement ?: error("Expected a BLE-scanned device, got the self entry")

/**
 * Builds the human-facing outcome message for one push result, or null when
 * [auto] is set and nothing new was pushed.
 */
internal fun pushResultMessage(auto: Boolean, result: Result<Int>): String? {
    val pushError = result.exceptionOrNull()
    return if (pushError == null) {
        // Cannot throw here because the result is known to be a success.
        val sent = result.getOrThrow()
        // An automatic push that sent nothing gets no message.
        if (auto && sent <= 0) {
            null
        } else {
            "Pushed $sent new record${if (sent == 1) "" else "s"} to the server"
        }
    } else {
        "Push failed: ${pushError.message}"
    }
}

/**
 * Decides whether this advertised device needs a real GATT connect right now,
 * or whether the identity already cached from its advertisement is trusted
 * enough to skip the connect.
 *
 * [decoded] is null when the advertisement carried no recognizable identity;
 * a connect is then needed. Otherwise a connect happens when the advertised
 * line number is ahead of the confirmed one, or when the last real read is at
 * least [verifyIntervalMillis] old.
 */
internal fun shouldConnect(
    device: DiscoveredDevice,
    decoded: MuleGattProfile.AdvertisedIdentity?,
    nowMillis: Long,
    verifyIntervalMillis: Long,
    force: Boolean,
): Boolean {
    // A forced check skips every other rule.
    if (force) return true
    val confirmedLineNumber = device.confirmedLineNumber
    // Without a cached id or confirmed line number there is nothing to compare against.
    if (device.deviceId == null || confirmedLineNumber == null) return true
    if (decoded == null) return true
    // An advertised line number above the confirmed one means records exist that haven't been read
    // yet.
    if (decoded.lastLineNumber > confirmedLineNumber) return true
    val sinceLastReal = nowMillis - device.lastRealReadAtMillis
    // For example, a last read at 10_000, now 70_000 and an interval of 60_000 gives 60_000 >=
    // 60_000, so a connect happens.
    return sinceLastReal >= verifyIntervalMillis
}

/**
 * Filters the relay manifest down to entries that didn't originate from this
 * device ([myDeviceId]).
 */
internal fun relevantRelayEntries(
    myDeviceId: String,
    relayEntries: List<RelayManifestEntry>,
): List<RelayManifestEntry> =
    relayEntries.filter { entry -> entry.originDeviceId != myDeviceId }

/**
 * Removes relay rows whose deviceId is among [directDeviceIds], i.e. devices
 * that were also found directly.
 */
internal fun dedupRelayRows(
    directDeviceIds: Set<String>,
    relayRows: Map<String, DiscoveredDevice>,
): Map<String, DiscoveredDevice> =
    relayRows.filterValues { row -> row.deviceId !in directDeviceIds }

/**
 * The known devices that aren't among [liveDeviceIds].
 */
internal fun previouslySeenDevices(
    known: List<KnownDeviceEntity>,
    liveDeviceIds: Set<String>,
): List<KnownDeviceEntity> =
    known.filter { it.deviceId !in liveDeviceIds }
