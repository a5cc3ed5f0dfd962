/*
 * Defines the BLE contract between timing phones and mules: the service and characteristic ids,
 * the 24-byte identity packed into the scan response, and the piece format that splits one JSON
 * answer over several reads. piece is the serving side and readAnswer the reading side. Each
 * read's offset is the number of bytes the reader already holds.
 */
package mobile.racemaster.data.mule

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID

/**
 * The GATT service that timing phones serve and mules read. Every value is UTF-8 JSON.
 *
 * A mule reads [INFO_CHARACTERISTIC] for the phone's [DeviceInfo], writes a [PullRequest] to
 * [PULL_CHARACTERISTIC] and then reads that characteristic for one piece of the answer (see
 * [piece]), and writes an [AckPayload] to [ACK_CHARACTERISTIC]. A written value must fit one
 * attribute value (512 bytes), so a long list of uuids is acknowledged in several writes.
 */
object MuleGattProfile {
    val SERVICE_UUID: UUID = UUID.fromString("cebff83d-7500-4d5d-8666-a73c3a8c5d10")
    val INFO_CHARACTERISTIC: UUID = UUID.fromString("cebff83d-7500-4d5d-8666-a73c3a8c5d11")
    val PULL_CHARACTERISTIC: UUID = UUID.fromString("cebff83d-7500-4d5d-8666-a73c3a8c5d12")
    val ACK_CHARACTERISTIC: UUID = UUID.fromString("cebff83d-7500-4d5d-8666-a73c3a8c5d13")

    /**
     * The company id (0xFFFF, kept for tests and internal use) under which the scan response
     * carries the [AdvertisedIdentity] as manufacturer data.
     */
    const val MANUFACTURER_ID = 0xFFFF

    /** The most answer bytes one piece carries, so that a piece fits one attribute value. */
    const val PIECE_SIZE = 500

    /**
     * 16 bytes of device id plus 8 of line number.
     */
    private const val IDENTITY_SIZE = 24

    /** What a timing phone's advertisement tells before any connect. */
    data class AdvertisedIdentity(
        val deviceId: String,
        val lastLineNumber: Long,
    ) {
        /**
         * The device id (a UUID, as getOrCreateDeviceId makes it) as 16 bytes, then the last
         * line number as 8: 24 bytes, which with the field's header fit a legacy scan response.
         */
        fun encode(): ByteArray {
            // fromString throws for a device id that is not in UUID form.
            val id = UUID.fromString(deviceId)
            // ByteBuffer writes big-endian, and decode reads the same three longs in the same
            // order.
            return ByteBuffer.allocate(IDENTITY_SIZE)
                .putLong(id.mostSignificantBits)
                .putLong(id.leastSignificantBits)
                .putLong(lastLineNumber)
                .array()
        }

        companion object {
            /** The identity in a scan's manufacturer data, or null when it carries none. */
            fun decode(bytes: ByteArray?): AdvertisedIdentity? {
                // Any other length counts as no identity rather than a misread.
                if (bytes == null || bytes.size != IDENTITY_SIZE) return null
                val buffer = ByteBuffer.wrap(bytes)
                return AdvertisedIdentity(UUID(buffer.long, buffer.long).toString(), buffer.long)
            }
        }
    }

    /**
     * One piece of an answer that may be longer than one read: the answer's total length as 4
     * bytes (big-endian), then at most [PIECE_SIZE] bytes of it from [offset], the offset that
     * the mule's [PullRequest] named.
     */
    fun piece(answer: ByteArray, offset: Int): ByteArray {
        // For example, a 1200-byte answer at offset 1000 gives the 4-byte header plus 200 bytes;
        // an offset past the end gives the header alone.
        val start = offset.coerceIn(0, answer.size)
        val length = minOf(PIECE_SIZE, answer.size - start)
        return ByteBuffer.allocate(4 + length)
            .putInt(answer.size)
            .put(answer, start, length)
            .array()
    }

    /**
     * The mule's side of [piece]: reads pieces through [readPieceAt] (write the request with the
     * offset, then read the pull characteristic) until it holds the whole answer.
     */
    suspend fun readAnswer(readPieceAt: suspend (offset: Int) -> ByteArray): ByteArray {
        val answer = ByteArrayOutputStream()
        do {
            // The offset asked for is the number of bytes already held: 0, 500 and 1000 for a
            // 1200-byte answer.
            val piece = ByteBuffer.wrap(readPieceAt(answer.size()))
            // Every piece repeats the total, and the loop stops once that many bytes are held; a
            // total of 0 ends after the first header-only piece.
            val total = piece.int
            // A piece without bytes before the end would never finish the answer.
            check(piece.hasRemaining() || answer.size() >= total) { "Answer ended early" }
            // Only the bytes after the 4-byte header are appended.
            answer.write(piece.array(), piece.position(), piece.remaining())
        } while (answer.size() < total)
        return answer.toByteArray()
    }
}
