/*
 * Builds PeripheralSyncService under Robolectric and uses its app container. The first test writes
 * two checkpoint lines, sets the serving state and relay manifest, stores two relayed records and
 * decodes what buildWritePayload returns for a manifest request, an own-lines request and a
 * relayed-records request. The second test reads answers of several sizes piece by piece and
 * round-trips an AdvertisedIdentity through encode and decode.
 */
package mobile.racemaster.data.mule

import kotlinx.coroutines.runBlocking
import mobile.racemaster.RacemasterApplication
import mobile.racemaster.data.db.dao.PulledSourceSummary
import mobile.racemaster.data.db.entity.HistoryAction
import mobile.racemaster.data.db.entity.HistoryMode
import mobile.racemaster.data.db.entity.RaceEntity
import mobile.racemaster.data.repository.appendHistoryLine
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeripheralPayloadsTest {
    @Test
    fun buildWritePayloadServesTheManifestOwnLinesOrRelayedRecords() = runBlocking {
        val service = Robolectric.buildService(PeripheralSyncService::class.java).get()
        val container = (service.application as RacemasterApplication).container
        val json = container.muleRepository.json
        val db = container.database
        // appendHistoryLine gives the two bibs consecutive line numbers, the second being 2, as
        // the assert at 748 shows.
        val raceId = db.raceDao().insert(RaceEntity(0, "Hill", "Seniors", "CP1", "hill", 0, createdByDeviceName = "T"))
        appendHistoryLine(db.raceDao(), db.historyLineDao(), raceId, HistoryMode.CP, HistoryAction.BIB, bibNumber = 41)
        appendHistoryLine(db.raceDao(), db.historyLineDao(), raceId, HistoryMode.CP, HistoryAction.BIB, bibNumber = 42)
        service.servingState = PeripheralSyncService.ServingState(raceId, "hill", 2)
        service.relayManifest = listOf(PulledSourceSummary("hill", "dev-b", "Phone B", 0, 7))
        // Two relayed records for dev-b with line numbers 1 and 2, stored under the label hill.
        val relayed = listOf(1L, 2L).map { SyncRecord("uuid-$it", it, "TIME", "SPLIT", splitNumber = it.toInt(), timestampMillis = it) }
        container.muleRepository.storePulledRecords("hill", "dev-b", "Phone B", relayed)

        // A manifest request wins even when an origin device is named.
        assertEquals(
            listOf(RelayManifestEntry("dev-b", "Phone B", "hill", 7)),
            json.decodeFromString<List<RelayManifestEntry>>(
                service.buildWritePayload(PullRequest(requestRelayManifest = true, originDeviceId = "dev-b"), "dev-b"),
            ),
        )
        val own = json.decodeFromString<List<SyncRecord>>(service.buildWritePayload(PullRequest(1), null))
        assertEquals(listOf(Triple(2L, "BIB", "42")), own.map { Triple(it.lineNumber, it.action, it.bibNumber) })
        // A BIB record carries no split time.
        assertNull(own.single().splitTime)
        assertEquals(
            relayed.drop(1),
            json.decodeFromString<List<SyncRecord>>(
                service.buildWritePayload(PullRequest(1, originDeviceId = "dev-b", originRaceLabel = "hill"), "dev-b"),
            ),
        )
    }

    @Test
    fun answersAndIdentitiesSurviveTheirFraming() = runBlocking {
        for (size in listOf(0, 500, 1234)) {
            // Each byte holds its own index, so a piece read from the wrong offset would fail the
            // array comparison.
            val answer = ByteArray(size) { it.toByte() }
            val offsets = mutableListOf<Int>()
            val read = MuleGattProfile.readAnswer { offsets += it; MuleGattProfile.piece(answer, it) }
            assertArrayEquals(answer, read)
            // A 1234-byte answer is read at offsets 0, 500 and 1000, while 0- and 500-byte answers
            // each take a single read at 0.
            assertEquals(if (size == 1234) listOf(0, 500, 1000) else listOf(0), offsets)
        }
        val identity = MuleGattProfile.AdvertisedIdentity("0b8e4a9e-2f59-4c1e-9a57-3f4a1b2c3d4e", 1234)
        // This identity encodes to exactly 24 bytes and decodes back to an equal value.
        assertEquals(24, identity.encode().size)
        assertEquals(identity, MuleGattProfile.AdvertisedIdentity.decode(identity.encode()))
        // Input that is too short, or null, decodes to null rather than throwing.
        assertNull(MuleGattProfile.AdvertisedIdentity.decode(byteArrayOf(1, 2)))
        assertNull(MuleGattProfile.AdvertisedIdentity.decode(null))
    }
}
