/*
 * Stores and lists the timing phones this phone has contacted as a mule, and lets one be forgotten
 * by its device id.
 */
package mobile.racemaster.data.db.dao

import kotlinx.coroutines.flow.Flow
import mobile.racemaster.data.db.entity.KnownDeviceEntity

/** Timing phones a mule has met. */
interface KnownDeviceDao {
    /** Inserts the device, or replaces its name and last-seen time. */
    suspend fun upsert(device: KnownDeviceEntity)
    fun observeAll(): Flow<List<KnownDeviceEntity>>
    suspend fun deleteById(deviceId: String)
}
