/*
 * Wraps a payload in a CBOR map, with key 1 holding the kind code and key 2 holding the data
 * bytes, and parses such frames back. Decoding goes through the strict Cbor decoder, so a missing,
 * mistyped or unknown field raises CborException.
 */
package gr.dralemex.core.session

import gr.dralemex.core.crypto.Primitives
import gr.dralemex.core.wire.Cbor
import gr.dralemex.core.wire.CborException

/** Top-level frame: a CBOR map {1: kind, 2: data}. */
class Envelope(val kind: Kind, val data: ByteArray) {
    enum class Kind(val code: Long) {
        HANDSHAKE_1(1), HANDSHAKE_2(2), HANDSHAKE_3(3), CHAT(4), ACK(5)
    }

    fun encode(): ByteArray =
        Cbor.encode(mapOf(1L to kind.code, 2L to data))

    companion object {
        fun decode(bytes: ByteArray): Envelope {
            val m = Cbor.decode(bytes) as? Map<*, *> ?: throw CborException("envelope")
            val code = m[1L] as? Long ?: throw CborException("envelope kind")
            // Codes are matched against the enum entries, so a code such as 6 has no entry and is
            // rejected rather than given a default kind.
            val kind = Kind.entries.firstOrNull { it.code == code }
                ?: throw CborException("unknown envelope kind")
            val data = (m[2L] as? ByteArray) ?: throw CborException("envelope data")
            return Envelope(kind, data)
        }

        /** Ack id = first 16 bytes of the hash of the encoded envelope. */
        fun ackId(encoded: ByteArray): ByteArray =
            Primitives.hash(encoded).copyOf(16)
    }
}
