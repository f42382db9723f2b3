package gr.dralemex.core.session

import gr.dralemex.core.identity.Ed

/**
 * Signed-data builders for chat signatures: a fixed domain prefix, the
 * caller-supplied binding and the body bytes.
 */
object ChatSignatures {
    /**
     * The two prefixes have equal length but differ in content, so the same binding and bytes give
     * different signed data for chat messages and saved contacts.
     */
    private val MESSAGE = "DraleMex v2 chat message".toByteArray(Charsets.US_ASCII)
    private val SAVE = "DraleMex v2 save contact".toByteArray(Charsets.US_ASCII)

    fun message(binding: ByteArray, body: ByteArray): ByteArray = MESSAGE + binding + body
    fun saveContact(binding: ByteArray, chatSigningKey: ByteArray): ByteArray =
        SAVE + binding + chatSigningKey

    /** Verify an inner message signature against its message's binding and body. */
    fun verifyMessage(signingKey: ByteArray, binding: ByteArray, body: ByteArray, signature: ByteArray): Boolean =
        Ed.verify(signingKey, message(binding, body), signature)
}
