package mobile.racemaster.data.mule

import com.juul.kable.Advertisement

/**
 * One row of the mule's device list, keyed by [key]: this phone itself (no advertisement), a
 * timing phone found by scanning, or one known through another mule's relay manifest.
 * [confirmedLineNumber] and [lastRealReadAtMillis] come from the last real read of its info.
 */
data class DiscoveredDevice(
    val key: String,
    val advertisement: Advertisement?,
    val deviceId: String? = null,
    val deviceName: String = "",
    val raceLabel: String = "",
    val unsyncedCount: Int = 0,
    val isSelf: Boolean = false,
    val confirmedLineNumber: Long? = null,
    val lastRealReadAtMillis: Long = 0,
)
