/*
 * Encodes and decodes the BLE discovery card in the fixed layout described on the class. encode
 * writes fields in order, with one-byte length prefixes for the event tag and tagline, and decode
 * reads them back with a bounds-checked cursor, rejecting an unknown version, oversized lengths,
 * invalid UTF-8 and trailing bytes with CardFormatException. Equality compares all fields by
 * content, treating a missing event tag as empty, while the hash uses only the key.
 */
package gr.dralemex.core.card

import gr.dralemex.core.crypto.DhKeyPair
import java.io.ByteArrayOutputStream

/**
 * The discovery card a phone advertises: a short-lived card key to open a chat with, an avatar
 * seed, tags, the relay hint and an optional tagline.
 *
 * Compact layout, to fit one extended advertisement's service data:
 * `version(1) ‖ flags(1) ‖ ephPub(32) ‖ avatarSeed(4, big-endian) ‖ tags(5) ‖ relayHint(9) ‖
 * eventTagLen(1) ‖ eventTag ‖ taglineLen(1) ‖ tagline(UTF-8)`.
 */
class DiscoveryCard(
    val flags: Int,
    val ephPub: ByteArray,
    val avatarSeed: Int,
    val tags: ByteArray,
    val relayHint: ByteArray,
    val eventTag: ByteArray?,
    val tagline: String,
) {
    /** The card's short ephemeral id, derived from its key. */
    val eid: ByteArray get() = Eid.of(ephPub)

    /**
     * Performs no checks: ephPub, tags and relayHint must already have their fixed lengths and the
     * tagline should come from clampTagline, or decode rejects or misreads the bytes.
     */
    fun encode(): ByteArray {
        val text = tagline.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        out.write(VERSION)
        out.write(flags)
        out.write(ephPub)
        // Big-endian; for seed 0x01020304 the bytes are 01 02 03 04, since write keeps only the
        // low 8 bits of each shifted value.
        for (shift in intArrayOf(24, 16, 8, 0)) out.write(avatarSeed ushr shift)
        out.write(tags)
        out.write(relayHint)
        // A length of 0 means no event tag, so an empty tag decodes back as null.
        out.write(eventTag?.size ?: 0)
        eventTag?.let { out.write(it) }
        out.write(text.size)
        out.write(text)
        return out.toByteArray()
    }

    override fun equals(other: Any?): Boolean = other is DiscoveryCard && flags == other.flags &&
        ephPub.contentEquals(other.ephPub) && avatarSeed == other.avatarSeed &&
        tags.contentEquals(other.tags) && relayHint.contentEquals(other.relayHint) &&
        (eventTag ?: ByteArray(0)).contentEquals(other.eventTag ?: ByteArray(0)) && tagline == other.tagline

    /**
     * Agrees with equals, because equal cards always have equal keys.
     */
    override fun hashCode(): Int = ephPub.contentHashCode()

    companion object {
        const val VERSION = 1
        const val KEY_LEN = DhKeyPair.LEN
        const val TAGS_LEN = 5
        const val RELAY_HINT_LEN = 9
        const val MAX_EVENT_TAG = 16
        /** The tagline's limit in UTF-8 bytes. */
        const val MAX_TAGLINE = 80

        /** The tagline cut to [MAX_TAGLINE] UTF-8 bytes, at a character boundary. */
        fun clampTagline(tagline: String): String {
            // Example: 79 ASCII characters then "é" (2 bytes) bring the count to 81 at the é, so
            // end stays at 79 and the é is dropped.
            var end = 0
            var bytes = 0
            while (end < tagline.length) {
                // Advances by whole code points, so a surrogate pair is never split.
                val next = tagline.offsetByCodePoints(end, 1)
                bytes += tagline.substring(end, next).toByteArray(Charsets.UTF_8).size
                if (bytes > MAX_TAGLINE) break
                end = next
            }
            return tagline.substring(0, end)
        }

        @Throws(CardFormatException::class)
        fun decode(bytes: ByteArray): DiscoveryCard {
            var pos = 0
            fun take(n: Int): ByteArray {
                // Every read is bounds-checked, so a short buffer raises CardFormatException, not
                // an index error.
                if (n < 0 || pos + n > bytes.size) throw CardFormatException("card truncated")
                return bytes.copyOfRange(pos, pos + n).also { pos += n }
            }
            fun byte(): Int = take(1)[0].toInt() and 0xFF

            if (byte() != VERSION) throw CardFormatException("unknown card version")
            val flags = byte()
            val key = take(KEY_LEN)
            // Bytes 01 02 03 04 fold to 0x01020304; masking with 0xFF stops a byte like FF from
            // sign-extending over the bits already shifted in.
            val seed = take(4).fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }
            val tags = take(TAGS_LEN)
            val hint = take(RELAY_HINT_LEN)
            val eventLen = byte()
            if (eventLen > MAX_EVENT_TAG) throw CardFormatException("event tag too long")
            val eventTag = if (eventLen == 0) null else take(eventLen)
            val textLen = byte()
            if (textLen > MAX_TAGLINE) throw CardFormatException("tagline too long")
            val tagline = try {
                // A fresh decoder reports malformed input instead of replacing it, so bad UTF-8
                // throws here.
                Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(take(textLen))).toString()
            } catch (e: java.nio.charset.CharacterCodingException) {
                throw CardFormatException("tagline is not UTF-8")
            }
            // A valid card consumes the buffer exactly; anything left over is rejected.
            if (pos != bytes.size) throw CardFormatException("trailing bytes")
            return DiscoveryCard(flags, key, seed, tags, hint, eventTag, tagline)
        }
    }
}
