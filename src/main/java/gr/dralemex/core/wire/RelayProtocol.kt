/*
 * Derives short relay card tokens from card public keys, and proves ownership of a card key to a
 * relay through a Diffie–Hellman secret shared with the relay's key. It also defines the relay
 * frames and their CBOR form. Each frame encodes to a map whose key 0 holds a type number from 1
 * to 8, and `decode` dispatches on that number to rebuild the frame. Registration proofs are
 * produced with `cardProof` on the client, and `verifyCardProof` recomputes the same HMAC from the
 * relay's side.
 */
package gr.dralemex.core.wire

import gr.dralemex.core.crypto.DhKeyPair
import gr.dralemex.core.crypto.Primitives
import java.io.Serializable
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Relay protocol: card tokens, card registration proofs and the frames
 * exchanged with a relay.
 */
object RelayProtocol {
    const val VERSION = 1
    const val NONCE_LEN = 16
    const val CARD_TOKEN_LEN = 8
    const val MIN_RANDOM_TOKEN = 16
    const val MAX_TOKEN = 32
    const val MAX_PAYLOAD = 65_536
    const val MAX_TOKENS_PER_CONNECTION = 16

    private val TOKEN_LABEL = "DraleMex v1 relay card token".toByteArray(StandardCharsets.US_ASCII)
    private val PROOF_LABEL = "DraleMex v1 relay registration".toByteArray(StandardCharsets.US_ASCII)

    /**
     * The token is the first 8 bytes of a labelled hash of the card key, so anyone holding the
     * public key can compute it.
     */
    fun cardToken(cardKey: ByteArray): ByteArray =
        Primitives.hash(TOKEN_LABEL, cardKey).copyOf(CARD_TOKEN_LEN)

    fun cardProof(
        cardKeyPair: DhKeyPair,
        relayPublicKey: ByteArray,
        nonce: ByteArray,
    ): ByteArray {
        val shared = Primitives.dh(cardKeyPair, relayPublicKey)
        // The HMAC is keyed by the DH secret and covers the label, the relay's nonce and the card
        // token, so a proof only holds for this relay's challenge and this card.
        val proof = Primitives.hmac(
            shared,
            PROOF_LABEL,
            nonce,
            cardToken(cardKeyPair.public),
        )
        // The shared secret is zeroed once the HMAC is computed, so it does not stay in memory.
        shared.fill(0)
        return proof
    }

    fun verifyCardProof(
        relayKeyPair: DhKeyPair,
        cardKey: ByteArray,
        nonce: ByteArray,
        proof: ByteArray,
    ): Boolean {
        val shared = try {
            // A card key that `dh` rejects with IllegalArgumentException gives `false` instead of
            // an exception.
            Primitives.dh(relayKeyPair, cardKey)
        } catch (e: IllegalArgumentException) {
            return false
        }
        val expected = Primitives.hmac(shared, PROOF_LABEL, nonce, cardToken(cardKey))
        shared.fill(0)
        // `MessageDigest.isEqual` checks the whole arrays, so a proof of the wrong length also
        // gives `false`.
        return MessageDigest.isEqual(expected, proof)
    }

    /** Relay frames, encoded as CBOR maps whose key 0 holds the frame type. */
    sealed class Frame {
        abstract fun toCbor(): Map<Long, Any>

        fun encode(): ByteArray = Cbor.encode(toCbor())

        class Challenge(val nonce: ByteArray, val relayKey: ByteArray) : Frame() {
            override fun toCbor(): Map<Long, Serializable> =
                mapOf(0L to 1L, 1L to nonce, 2L to relayKey)
        }

        /** A token, optionally with the card key and proof that authenticate it. */
        class Registration(
            val token: ByteArray,
            val cardKey: ByteArray? = null,
            val proof: ByteArray? = null,
        ) {
            /**
             * A Registration is not a Frame and has no type key. It is encoded only as an element
             * of the Register list, and a null card key or proof leaves out key 2 or key 3.
             */
            fun toCbor(): Map<Long, Any> = buildMap {
                put(1L, token)
                cardKey?.let { put(2L, it) }
                proof?.let { put(3L, it) }
            }
        }

        class Register(val registrations: List<Registration>) : Frame() {
            override fun toCbor(): Map<Long, Any> =
                mapOf(0L to 2L, 1L to registrations.map { it.toCbor() })
        }

        class Registered(val accepted: List<ByteArray>, val rejected: List<ByteArray>) : Frame() {
            override fun toCbor(): Map<Long, Any> =
                mapOf(0L to 3L, 1L to accepted, 2L to rejected)
        }

        class Unregister(val tokens: List<ByteArray>) : Frame() {
            override fun toCbor(): Map<Long, Any> = mapOf(0L to 4L, 1L to tokens)
        }

        class Send(
            val to: ByteArray,
            val from: ByteArray,
            val payload: ByteArray,
            val sequence: Long,
        ) : Frame() {
            override fun toCbor(): Map<Long, Serializable> = mapOf(
                0L to 5L,
                1L to to,
                2L to from,
                3L to payload,
                4L to sequence,
            )
        }

        class Deliver(
            val to: ByteArray,
            val from: ByteArray,
            val payload: ByteArray,
        ) : Frame() {
            override fun toCbor(): Map<Long, Serializable> =
                mapOf(0L to 6L, 1L to to, 2L to from, 3L to payload)
        }

        class Undeliverable(val to: ByteArray, val sequence: Long) : Frame() {
            override fun toCbor(): Map<Long, Serializable> =
                mapOf(0L to 7L, 1L to to, 4L to sequence)
        }

        class Error(val code: Long, val reason: String) : Frame() {
            override fun toCbor(): Map<Long, Any> =
                mapOf(0L to 8L, 1L to code, 2L to reason)
        }

        companion object {
            /**
             * These numbers go in key 1 of an Error frame.
             */
            const val ERR_PROTOCOL = 1L
            const val ERR_RATE_LIMIT = 2L
            const val ERR_TOO_LARGE = 3L

            @Suppress("UNCHECKED_CAST")
            fun decode(bytes: ByteArray): Frame {
                // Input larger than 65,536 + 1024 = 66,560 bytes is refused before any CBOR
                // parsing is done.
                if (bytes.size > MAX_PAYLOAD + 1024) throw CborException("frame too large")
                val m = Cbor.decode(bytes) as? Map<Any?, Any?>
                    ?: throw CborException("frame is not a map")

                // Both helpers throw CborException when a field is missing or has the wrong type.
                // Integers must decode as Long.
                fun b(k: Long): ByteArray = m[k] as? ByteArray ?: throw CborException("field $k")
                fun i(k: Long): Long = m[k] as? Long ?: throw CborException("field $k")

                return when (i(0)) {
                    1L -> Challenge(b(1), b(2))
                    // Only the token is required in each registration entry. A card key or proof
                    // of the wrong type becomes null instead of failing.
                    2L -> Register((m[1L] as? List<*>)?.map {
                        val rm = it as? Map<Any?, Any?> ?: throw CborException("registration")
                        Registration(
                            rm[1L] as? ByteArray ?: throw CborException("token"),
                            rm[2L] as? ByteArray,
                            rm[3L] as? ByteArray,
                        )
                    } ?: throw CborException("field 1"))
                    3L -> Registered(decodeByteList(m, 1L), decodeByteList(m, 2L))
                    4L -> Unregister(decodeByteList(m, 1L))
                    5L -> Send(b(1), b(2), b(3), i(4))
                    6L -> Deliver(b(1), b(2), b(3))
                    // The sequence number sits under key 4, as in Send, so a sender can match the
                    // failure to its Send frame.
                    7L -> Undeliverable(b(1), i(4))
                    // A missing reason or one that is not a string decodes as an empty string,
                    // while the code is required.
                    8L -> Error(i(1), (m[2L] as? String).orEmpty())
                    else -> throw CborException("unknown frame type")
                }
            }

            /**
             * A single element that is not a byte string causes the whole frame to fail.
             */
            private fun decodeByteList(m: Map<Any?, Any?>, key: Long): List<ByteArray> =
                (m[key] as? List<*>)?.map { it as? ByteArray ?: throw CborException("field $key") }
                    ?: throw CborException("field $key")
        }
    }
}
