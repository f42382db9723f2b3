/*
 * Defines every message type that travels on the chat channel and converts each one to and from an
 * integer-keyed CBOR map. Each message's wire type id sits under key 0, and its fields sit under
 * keys 1 and up. Each constructor enforces its own bounds with require. Because of this, fromCbor
 * only reads and casts the fields and lets the constructors reject bad values, turning their
 * IllegalArgumentException into CborException. A type id it does not recognise decodes to Unknown
 * instead of failing.
 */
package gr.dralemex.core.session

import gr.dralemex.core.wire.CborException

/**
 * A typed chat-channel message. Unknown types decode to [ChatMessage.Unknown].
 */
sealed class ChatMessage {

    /** Visible text. */
    class Text(
        val id: ByteArray,
        val sentAtMillis: Long,
        val text: String,
        /** Optional message lifetime in seconds. */
        val expiresAfterSec: Long? = null,
    ) : ChatMessage() {
        init {
            require(id.size == ID_LEN) { "message id must be $ID_LEN bytes" }
            // The limit counts UTF-16 chars from String.length, not encoded bytes, so 4000 emoji
            // made of surrogate pairs would be rejected.
            require(text.length <= MAX_TEXT) { "text longer than $MAX_TEXT characters" }
        }
    }

    /** Delivery acknowledgements for text message ids. */
    class Delivered(val ids: List<ByteArray>) : ChatMessage() {
        init {
            // Accepts 1 to 100 ids, each exactly ID_LEN (16) bytes; an empty list is rejected.
            require(ids.isNotEmpty() && ids.size <= 100 && ids.all { it.size == ID_LEN })
        }
    }

    /** Reveal coordination for stage 2 or 3. */
    class Reveal(val action: Action, val stage: Int) : ChatMessage() {
        /**
         * toCbor sends ordinal and fromCbor reads it back by index, so reordering or inserting
         * constants changes the wire values.
         */
        enum class Action { REQUEST, ACCEPT, DECLINE, REVOKE }

        init {
            require(stage in 2..3) { "reveal stage must be 2 (blurred) or 3 (full photo)" }
        }
    }

    /** Photo bytes, transferred as bounded per-stage chunks. */
    class PhotoChunk(
        val photoId: ByteArray,
        val stage: Int,
        val index: Int,
        val total: Int,
        val data: ByteArray,
    ) : ChatMessage() {
        init {
            require(photoId.size == ID_LEN) { "photo id must be $ID_LEN bytes" }
            require(stage in 2..3) { "photos belong to stage 2 or 3" }
            // index is zero-based, so for total 3 the valid indices are 0, 1 and 2.
            require(total in 1..MAX_PHOTO_CHUNKS && index in 0 until total) { "invalid chunk index" }
            require(data.size in 1..PHOTO_CHUNK_SIZE) { "invalid chunk size" }
        }

        companion object {
            /**
             * Split a photo into chunks of at most [PHOTO_CHUNK_SIZE] bytes.
             */
            fun split(photoId: ByteArray, stage: Int, photo: ByteArray): List<PhotoChunk> {
                // MAX_PHOTO_BYTES / PHOTO_CHUNK_SIZE is 2,000,000 / 40,000 = 50, equal to
                // MAX_PHOTO_CHUNKS, so any photo accepted here yields chunks that pass the
                // PhotoChunk checks.
                require(photo.isNotEmpty() && photo.size <= MAX_PHOTO_BYTES) {
                    "photo must be 1 byte to $MAX_PHOTO_BYTES bytes"
                }
                // chunked keeps the remainder as the last part: a 90,000-byte photo gives sizes
                // 40,000, 40,000 and 10,000, each with total 3.
                val parts = photo.toList().chunked(PHOTO_CHUNK_SIZE).map { it.toByteArray() }
                return parts.mapIndexed { index, data ->
                    PhotoChunk(photoId, stage, index, parts.size, data)
                }
            }
        }
    }

    /** "Save this contact": an identity and its signature. */
    class SaveContact(val identity: ByteArray, val signature: ByteArray) : ChatMessage()

    /** Age-proof nonce challenge. */
    class AgeProofRequest(val nonce: ByteArray) : ChatMessage() {
        init {
            require(nonce.size == 32) { "nonce must be 32 bytes" }
        }
    }

    class AgeProof(val deviceResponse: ByteArray) : ChatMessage() {
        init {
            require(deviceResponse.size in 1..MAX_AGE_PROOF) { "age proof too large" }
        }
    }

    /**
     * Address candidates: at most [MAX_CANDIDATES], each 6 or 18 bytes long.
     */
    class Candidates(val addresses: List<ByteArray>) : ChatMessage() {
        init {
            // An empty list passes; 6 and 18 are the only permitted address lengths.
            require(addresses.size <= MAX_CANDIDATES &&
                        addresses.all { it.size == 6 || it.size == 18 }) { "invalid candidates" }
        }
    }

    /** Leaving the chat. */
    object Leave : ChatMessage()

    /** A message of an unrecognised type. */
    class Unknown(val type: Long) : ChatMessage()

    fun toCbor(): Map<Long, Any?> = when (this) {
        is Text -> mapOf(0L to TYPE_TEXT, 1L to id, 2L to sentAtMillis, 3L to text,
            4L to expiresAfterSec).filterValues { it != null }
        is Delivered -> mapOf(0L to TYPE_DELIVERED, 1L to ids)
        is Reveal -> mapOf(0L to TYPE_REVEAL, 1L to action.ordinal.toLong(), 2L to stage.toLong())
        is PhotoChunk -> mapOf(
            0L to TYPE_PHOTO, 1L to photoId, 2L to stage.toLong(), 3L to index.toLong(),
            4L to total.toLong(), 5L to data,
        )
        is SaveContact -> mapOf(0L to TYPE_SAVE_CONTACT, 1L to identity, 2L to signature)
        is AgeProofRequest -> mapOf(0L to TYPE_AGE_REQUEST, 1L to nonce)
        is AgeProof -> mapOf(0L to TYPE_AGE_PROOF, 1L to deviceResponse)
        is Candidates -> mapOf(0L to TYPE_CANDIDATES, 1L to addresses)
        is Leave -> mapOf(0L to TYPE_LEAVE)
        is Unknown -> mapOf(0L to type)
    }

    companion object {
        const val ID_LEN = 16
        const val MAX_TEXT = 4000
        /** Chunks of at most this many bytes. */
        const val PHOTO_CHUNK_SIZE = 40_000
        const val MAX_PHOTO_CHUNKS = 50
        const val MAX_PHOTO_BYTES = 2_000_000
        const val MAX_AGE_PROOF = 48_000
        const val MAX_CANDIDATES = 8

        // Wire type identifiers, stored under key 0.
        private const val TYPE_TEXT = 1L
        private const val TYPE_DELIVERED = 2L
        private const val TYPE_REVEAL = 3L
        private const val TYPE_SAVE_CONTACT = 4L
        private const val TYPE_LEAVE = 5L
        private const val TYPE_PHOTO = 6L
        private const val TYPE_AGE_REQUEST = 7L
        private const val TYPE_AGE_PROOF = 8L
        private const val TYPE_CANDIDATES = 9L

        fun fromCbor(value: Any?): ChatMessage {
            // Lookups below use Long keys, so a map whose keys decoded as another integer type
            // finds no fields and fails at long(0).
            val m = value as? Map<Any?, Any?> ?: throw CborException("message is not a map")
            // When len is given the byte string must match it exactly; otherwise any length is
            // accepted here and the constructor checks the size.
            fun bytes(k: Long, len: Int? = null): ByteArray =
                (m[k] as? ByteArray)?.takeIf { len == null || it.size == len }
                    ?: throw CborException("field $k")

            // Only a boxed Long matches; any other numeric type counts as a missing field.
            fun long(k: Long): Long = m[k] as? Long ?: throw CborException("field $k")

            return try {
                when (val type = long(0)) {
                    TYPE_TEXT -> Text(bytes(1, ID_LEN), long(2), m[3L] as? String ?: throw CborException("field 3"),
                        m[4L] as? Long)
                    TYPE_DELIVERED -> Delivered((m[1L] as? List<*> ?: throw CborException("field 1"))
                        .map { it as? ByteArray ?: throw CborException("field 1") })
                    TYPE_REVEAL -> Reveal(
                        Reveal.Action.entries.getOrNull(long(1).toInt()) ?: throw CborException("field 1"),
                        long(2).toInt(),
                    )
                    TYPE_PHOTO -> PhotoChunk(
                        bytes(1, ID_LEN), long(2).toInt(), long(3).toInt(), long(4).toInt(), bytes(5),
                    )
                    // The signature must be exactly 64 bytes, while the identity can be any
                    // length, since SaveContact has no checks of its own.
                    TYPE_SAVE_CONTACT -> SaveContact(bytes(1), bytes(2, 64))
                    TYPE_AGE_REQUEST -> AgeProofRequest(bytes(1, 32))
                    TYPE_AGE_PROOF -> AgeProof(bytes(1))
                    TYPE_CANDIDATES -> Candidates((m[1L] as? List<*> ?: throw CborException("field 1"))
                        .map { it as? ByteArray ?: throw CborException("field 1") })
                    TYPE_LEAVE -> Leave
                    else -> Unknown(type)
                }
            } catch (e: IllegalArgumentException) {
                // Bounds checks in constructors mean a malformed message.
                throw CborException(e.message ?: "invalid field")
            }
        }
    }
}
