package gr.dralemex.core.session

import gr.dralemex.core.crypto.DecryptionException
import gr.dralemex.core.crypto.DoubleRatchet
import gr.dralemex.core.crypto.RatchetException
import gr.dralemex.core.identity.Ed
import gr.dralemex.core.identity.Identity
import gr.dralemex.core.identity.IdentityException
import gr.dralemex.core.identity.IdentityPublic
import gr.dralemex.core.wire.Cbor
import gr.dralemex.core.wire.CborException
import java.io.IOException
import java.security.SecureRandom

/** An established pairwise chat: ciphertext in, [ChatMessage] out, both directions. */
class Chat internal constructor(
    val role: Role,
    val binding: ByteArray,
    val remoteChatKey: ByteArray,
    private val ratchet: DoubleRatchet,
    private val signingPrivate: ByteArray? = null,
    /**
     * The peer's chat-signing key. Present means receipt is fail-closed: every
     * received message must carry a valid signature and the save-contact token
     * must verify under this key. Null = legacy two-key chat with unsigned
     * messages.
     */
    val remoteSigningKey: ByteArray? = null,
) {
    /** This side's chat-signing public key. */
    val signingKey: ByteArray? = signingPrivate?.let { Ed.publicOf(it) }

    /**
     * Order matters: serialize stores the ordinal.
     */
    enum class Role { INITIATOR, RESPONDER }

    /** The conversation id: hex of the first 16 bytes of the binding tag. */
    val id: String
        get() = binding.copyOf(16).joinToString("") { "%02x".format(it) }

    /** Whether the ratchet can still send. */
    val canSend: Boolean get() = ratchet.canSend

    fun encrypt(message: ChatMessage): ByteArray {
        val body = Cbor.encode(message.toCbor())
        val signer = signingPrivate
            ?: return ratchet.encrypt(body) // legacy two-key chat: unsigned body
        // The signed statement includes the binding, so a signed body does not verify in a chat
        // with a different binding.
        val signature = Ed.sign(signer, ChatSignatures.message(binding, body))
        // Keys 1 and 2 must match what open reads.
        val envelope = Cbor.encode(mapOf(1L to body, 2L to signature))
        return ratchet.encrypt(envelope)
    }

    fun decrypt(ciphertext: ByteArray): ChatMessage = open(ciphertext).message

    /**
     * What receipt learned from a message: the message itself and the exact
     * signed body + signature.
     */
    class Received(val message: ChatMessage, val body: ByteArray?, val signature: ByteArray?)

    /**
     * Fail-closed receipt: every verification failure (tag, CBOR, version, AND
     * signature) maps to the single [MessageRejectedException].
     */
    fun open(ciphertext: ByteArray): Received {
        val decrypted = try {
            ratchet.decrypt(ciphertext)
        } catch (e: DecryptionException) {
            // Every tag failure gets the same message, so receipt reveals nothing more about why
            // it failed.
            throw MessageRejectedException("not authentic")
        } catch (e: RatchetException) {
            throw MessageRejectedException(e.message ?: "rejected")
        }
        try {
            val verifyingKey = remoteSigningKey
                ?: return Received(ChatMessage.fromCbor(Cbor.decode(decrypted)), null, null)
            val envelope = Cbor.decode(decrypted) as? Map<*, *> // FAIL: non-map
            val body = envelope?.get(1L) as? ByteArray // FAIL: body absent
            val signature = envelope?.get(2L) as? ByteArray // FAIL: sig absent
            // A missing body or signature is rejected rather than parsed as an unsigned message,
            // so stripping the signature cannot downgrade a signed chat.
            if (body == null || signature == null) {
                throw MessageRejectedException("unsigned message")
            }
            if (!ChatSignatures.verifyMessage(verifyingKey, binding, body, signature)) {
                throw MessageRejectedException("signature invalid")
            }
            // The message is parsed only from the body bytes the signature covered.
            return Received(ChatMessage.fromCbor(Cbor.decode(body)), body, signature)
        } catch (e: CborException) { // any decode failure → same rejection
            throw MessageRejectedException("malformed message")
        } finally {
            // Runs on every exit, including the legacy early return and each rejection, so the
            // decrypted plaintext is zeroed whatever the outcome.
            decrypted.fill(0)
        }
    }

    /** Builds the save-contact token: our identity, signed by its own key. */
    fun saveContactMessage(identity: Identity): ChatMessage.SaveContact =
        ChatMessage.SaveContact(
            identity = identity.public.encode(),
            signature = identity.sign(saveContactStatement(binding, signingKey)),
        )

    /**
     * Verifies a received save-contact token (self-signed under ITS identity
     * key), returning the parsed identity. Throws [MessageRejectedException]
     * on any failure.
     */
    @Throws(MessageRejectedException::class)
    fun verifySaveContact(message: ChatMessage.SaveContact): IdentityPublic {
        val identity = try {
            IdentityPublic.decode(message.identity)
        } catch (e: IdentityException) {
            throw MessageRejectedException("invalid identity")
        }
        // Checked against the peer's chat-signing key, matching the sender's own signingKey in
        // saveContactMessage. Both sides must agree on whether chat-signing keys exist, or the
        // statements differ and verification fails.
        val ok = identity.verify(
            message = saveContactStatement(binding, remoteSigningKey),
            signature = message.signature,
        )
        if (!ok) throw MessageRejectedException("save-contact signature invalid")
        return identity
    }

    /** The chat state serialized as one CBOR map; absent keys are left out. */
    fun serialize(): ByteArray = Cbor.encode(
        mapOf(
            1L to STATE_VERSION,
            2L to role.ordinal.toLong(),
            3L to binding,
            4L to remoteChatKey,
            5L to ratchet.serialize(),
            6L to signingPrivate,
            7L to remoteSigningKey,
        ).filterValues { it != null }
    )

    /** Wipes the live ratchet state and the signing private key. */
    fun wipe() {
        ratchet.wipe()
        signingPrivate?.fill(0)
    }

    companion object {
        /**
         * Raising this also requires restore to accept the new value.
         */
        private const val STATE_VERSION = 2L
        private val SAVE_LABEL_V1 = "DraleMex v1 save contact".toByteArray(Charsets.US_ASCII)

        /** The signed statement: label + binding, or the chat-signing statement when a key is known. */
        private fun saveContactStatement(binding: ByteArray, chatSigningKey: ByteArray?): ByteArray =
            chatSigningKey?.let { ChatSignatures.saveContact(binding, it) }
                // Legacy pairing: the label alone provides the domain separation.
                ?: (SAVE_LABEL_V1 + binding)

        /** Restores a [serialize]d chat. */
        @Throws(RatchetException::class, CborException::class, IOException::class)
        fun restore(state: ByteArray, random: SecureRandom = SecureRandom()): Chat {
            val m = Cbor.decode(state) as? Map<*, *> ?: throw CborException("not a chat state")
            val version = m[1L]
            // Version 1 states are still accepted. Absent keys 6 and 7 restore as null, giving a
            // legacy unsigned chat.
            if (version != STATE_VERSION && version != 1L) {
                throw CborException("unsupported chat state version")
            }
            return Chat(
                role = Role.entries[(m[2L] as Long).toInt()],
                binding = m[3L] as ByteArray,
                remoteChatKey = m[4L] as ByteArray,
                ratchet = DoubleRatchet.restore(m[5L] as ByteArray, random),
                signingPrivate = m[6L] as? ByteArray,
                remoteSigningKey = m[7L] as? ByteArray,
            )
        }
    }
}
