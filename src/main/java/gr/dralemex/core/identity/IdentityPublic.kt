package gr.dralemex.core.identity

import gr.dralemex.core.crypto.Primitives

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * A canonical v1 identity. Two views:
 *  - [signingKey] authenticates that the identity holder made the binding.
 *  - [dhKey] is bound to [signingKey] by [binding], a signature by the
 *    signing key over the binding message for [dhKey].
 *
 * The ID is a truncated hash of [signingKey], unchanged when only the DH key
 * differs.
 *
 * Canonical encoding: `version(1) ‖ signingKey(32) ‖ dhKey(32) ‖ binding(64)`
 * = [ENCODED_LEN] bytes.
 */
class IdentityPublic private constructor(
    val signingKey: ByteArray,
    val dhKey: ByteArray,
    private val binding: ByteArray,
) {
    /** Verify [signature] over [message] against this identity's signing key. */
    fun verify(message: ByteArray, signature: ByteArray): Boolean =
        Ed.verify(signingKey, message, signature)

    /** Stable 128-bit hex ID derived from the signing key. */
    val id: String get() {
        // Only the signing key is hashed, and the first 16 bytes are kept. Replacing the DH key
        // keeps the same 32-character ID.
        val hash = Primitives.hash(ID_LABEL, signingKey).copyOf(16)
        // Negative bytes format unsigned, so every byte gives exactly two lowercase hex digits,
        // e.g. -1 gives "ff".
        return hash.joinToString("") { "%02x".format(it) }
    }

    /** Full canonical encoding (see class doc). */
    fun encode(): ByteArray =
        ByteBuffer.allocate(ENCODED_LEN)
            .put(VERSION.toByte())
            .put(signingKey)
            .put(dhKey)
            .put(binding)
            .array()

    /**
     * Compares the full encoding, including the DH key and binding, in constant time. Identities
     * with the same signing key but different DH keys are unequal.
     */
    override fun equals(other: Any?): Boolean =
        other is IdentityPublic && MessageDigest.isEqual(encode(), other.encode())

    /**
     * Equal objects always share a signing key, so hashing only that stays consistent with equals.
     */
    override fun hashCode(): Int = signingKey.contentHashCode()

    companion object {
        const val VERSION = 1
        const val ENCODED_LEN = 1 + 32 + 32 + 64

        // Labels keep the ID hash and the binding message apart from other hashes of the same key
        // bytes.
        private val ID_LABEL =
            "DraleMex v1 identity id".toByteArray(StandardCharsets.US_ASCII)

        /** The message a [binding] signs, under domain-separated label. */
        internal fun bindingMessage(dhKey: ByteArray): ByteArray =
            "DraleMex v1 identity binding".toByteArray(StandardCharsets.US_ASCII) + dhKey

        /** Build an identity for a key pair with a precomputed [binding]. */
        internal fun create(
            signingKey: ByteArray,
            dhKey: ByteArray,
            binding: ByteArray,
        ): IdentityPublic = IdentityPublic(signingKey, dhKey, binding)

        /**
         * Parse an ENCODED_LEN-byte canonical encoding, rejecting malformed
         * lengths/versions and any identity whose binding is not a valid
         * signature by its own signing key.
         */
        @Throws(IdentityException::class)
        fun decode(bytes: ByteArray): IdentityPublic {
            // Length and version are checked before slicing, so the fixed ranges below cannot run
            // past the array.
            if (bytes.size != ENCODED_LEN || bytes[0].toInt() != VERSION) {
                throw IdentityException("malformed identity")
            }
            val signingKey = bytes.copyOfRange(1, 33)
            val dhKey = bytes.copyOfRange(33, 65)
            val binding = bytes.copyOfRange(65, 65 + 64)
            // Only identities whose binding verifies are built here. The internal create skips
            // this check and trusts its caller's signature.
            if (!Ed.verify(signingKey, bindingMessage(dhKey), binding)) {
                throw IdentityException("identity binding signature invalid")
            }
            return IdentityPublic(signingKey, dhKey, binding)
        }
    }
}
