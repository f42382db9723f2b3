/*
 * Tests ChatMessage's constructor bounds and its CBOR decoding. Input of an unknown type decodes
 * to Unknown, while a known type with bad fields throws a CborException. The file also covers
 * splitting a photo into chunks and PhotoAssembler, which rebuilds a photo from chunks in any
 * order, drops conflicting chunks and holds a limited number of unfinished photos.
 */
package gr.dralemex.core.session

import gr.dralemex.core.wire.Cbor
import gr.dralemex.core.wire.CborException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatMessageTest {
    private val id = ByteArray(16) { 1 }

    @Test fun boundsAreEnforcedAndMalformedInputIsACborError() {
        // Each constructor here must throw: text one character over MAX_TEXT, an empty Delivered
        // list, a reveal request for stage 4, and a 5-byte candidate.
        assertThrows(IllegalArgumentException::class.java) { ChatMessage.Text(id, 0, "x".repeat(ChatMessage.MAX_TEXT + 1)) }
        assertThrows(IllegalArgumentException::class.java) { ChatMessage.Delivered(emptyList()) }
        assertThrows(IllegalArgumentException::class.java) { ChatMessage.Reveal(ChatMessage.Reveal.Action.REQUEST, 4) }
        assertThrows(IllegalArgumentException::class.java) { ChatMessage.Candidates(listOf(ByteArray(5))) }
        // A full encode/decode round trip keeps the text and the expiry in seconds.
        val text = ChatMessage.fromCbor(Cbor.decode(Cbor.encode(ChatMessage.Text(id, 5, "hi", 60).toCbor()))) as ChatMessage.Text
        assertEquals("hi" to 60L, text.text to text.expiresAfterSec)
        // An unrecognised type number yields Unknown rather than an error.
        assertTrue(ChatMessage.fromCbor(mapOf(0L to 99L)) is ChatMessage.Unknown)
        assertThrows(CborException::class.java) { ChatMessage.fromCbor(mapOf(0L to 3L, 1L to 0L, 2L to 9L)) }
        assertThrows(CborException::class.java) { ChatMessage.fromCbor(mapOf(0L to 1L, 1L to ByteArray(3), 2L to 1L, 3L to "x")) }
        // Input that is not a map is a CborException.
        assertThrows(CborException::class.java) { ChatMessage.fromCbor(listOf(1L)) }
    }

    @Test fun photosSplitAndReassembleInAnyOrder() {
        val photo = ByteArray(ChatMessage.PHOTO_CHUNK_SIZE * 2 + 1) { it.toByte() }
        val chunks = ChatMessage.PhotoChunk.split(id, 2, photo)
        // A photo of 2 × PHOTO_CHUNK_SIZE + 1 bytes splits into two full chunks of 40,000 bytes
        // and a last chunk of 1 byte.
        assertEquals(listOf(40_000, 40_000, 1), chunks.map { it.data.size })
        val assembler = PhotoAssembler()
        // add returns null until the last missing chunk arrives. A repeated chunk neither counts
        // twice nor fails.
        assertNull(assembler.add(chunks[2]))
        assertNull(assembler.add(chunks[2]))
        assertNull(assembler.add(chunks[0]))
        assertArrayEquals(photo, assembler.add(chunks[1]))
        assertThrows(IllegalArgumentException::class.java) {
            // Photos over MAX_PHOTO_BYTES are refused before any chunk is made.
            ChatMessage.PhotoChunk.split(id, 2, ByteArray(ChatMessage.MAX_PHOTO_BYTES + 1))
        }
    }

    @Test fun assemblerDropsMismatchedAndOldestPhotos() {
        // At most two unfinished photos are held.
        val assembler = PhotoAssembler(maxPending = 2)
        // Each chunk's photo id is 16 bytes of the photo number, and its data is that number as
        // one byte.
        fun chunk(photo: Int, index: Int, total: Int = 2, stage: Int = 2) =
            ChatMessage.PhotoChunk(ByteArray(16) { photo.toByte() }, stage, index, total, byteArrayOf(photo.toByte()))
        assembler.add(chunk(1, 0))
        // This chunk claims stage 3 for a photo begun at stage 2. It is refused, and the test then
        // shows photo 1 is gone.
        assertNull(assembler.add(chunk(1, 1, stage = 3)))
        // Photo 1 was dropped at the conflict, so its proper second chunk cannot finish it.
        assertNull(assembler.add(chunk(1, 1)))
        // Photos 2 and 3 fill both slots. Photo 4 then pushes out the oldest, photo 2.
        assembler.add(chunk(2, 0)); assembler.add(chunk(3, 0)); assembler.add(chunk(4, 0))
        // Photo 2 was evicted, so its second chunk gives null.
        assertNull(assembler.add(chunk(2, 1)))
        // Photo 4 completes as its two one-byte chunks, [4, 4].
        assertArrayEquals(byteArrayOf(4, 4), assembler.add(chunk(4, 1)))
    }
}
