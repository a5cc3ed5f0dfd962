/*
 * Checks pure rule functions without an Android host: when to connect to a discovered phone, which
 * relay rows to keep, and what message a push produces.
 */
package mobile.racemaster.data.mule

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the mule engine rests on: when to connect, which relay rows to list, what a push says. */
class MuleSyncRulesTest {
    private val read = DiscoveredDevice("aa", null, deviceId = "d1", confirmedLineNumber = 5, lastRealReadAtMillis = 10_000)
    private fun advertised(lastLine: Long) = MuleGattProfile.AdvertisedIdentity("d1", lastLine)

    @Test
    fun connectsOnlyWhenTheCachedIdentityCannotBeTrusted() {
        // With a matching line, 69_999 does not connect while 70_000 (10_000 plus 60_000) does. A
        // changed advertised line, a missing advertisement, no confirmed line or force each
        // connect regardless of time.
        assertFalse(shouldConnect(read, advertised(5), 69_999, 60_000, force = false))
        assertTrue(shouldConnect(read, advertised(5), 70_000, 60_000, force = false))
        assertTrue(shouldConnect(read, advertised(6), 10_000, 60_000, force = false))
        assertTrue(shouldConnect(read, null, 10_000, 60_000, force = false))
        assertTrue(shouldConnect(read.copy(confirmedLineNumber = null), advertised(5), 10_000, 60_000, force = false))
        assertTrue(shouldConnect(read, advertised(5), 10_000, 60_000, force = true))
    }

    @Test
    fun relayRowsLeaveOutThisPhoneAndPhonesFoundDirectly() {
        val entries = listOf(RelayManifestEntry("me", "Me", "hill", 3), RelayManifestEntry("d2", "B", "hill", 4))
        // The entry whose id equals this phone's id is dropped.
        assertEquals(listOf("d2"), relevantRelayEntries("me", entries).map { it.originDeviceId })
        val rows = mapOf(
            "r1" to DiscoveredDevice("r1", null, deviceId = "d1"),
            "r2" to DiscoveredDevice("r2", null, deviceId = "d2"),
        )
        // The row for d1 is dropped because d1 is in the set passed first, leaving only r2.
        assertEquals(setOf("r2"), dedupRelayRows(setOf("d1"), rows).keys)
    }

    @Test
    fun pushMessagesCountRecordsAndStayQuietForAnEmptyAutomaticPush() {
        // One record gets the singular wording and zero the plural. An empty push with true gives
        // null, but a failure with true still reports the exception message.
        assertEquals("Pushed 1 new record to the server", pushResultMessage(false, Result.success(1)))
        assertEquals("Pushed 0 new records to the server", pushResultMessage(false, Result.success(0)))
        assertNull(pushResultMessage(true, Result.success(0)))
        assertEquals("Push failed: refused", pushResultMessage(true, Result.failure(IOException("refused"))))
    }
}
