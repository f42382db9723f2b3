/*
 * Drives one side of a Noise handshake over a shared SymmetricState. The constructor mixes in the
 * prologue and any pre-message static keys. After that, writeMessage and readMessage each process
 * the token list at index: they emit or consume ephemeral keys, move encrypted static keys, mix in
 * DH results and finally handle the payload. advance() then moves to the next message. After the
 * last message it splits the symmetric state into TransportCiphers, oriented for this side's role.
 * Whose turn it is follows from the parity of index and the initiator flag.
 */
package gr.dralemex.core.crypto

import java.io.ByteArrayOutputStream
import java.security.SecureRandom

/**
 * The handshake half of Noise over 25519, ChaChaPoly and BLAKE2s, for a given [HandshakePattern].
 *
 * Call [writeMessage] when it is our turn and [readMessage] otherwise, in pattern order;
 * once [isComplete], [transport] yields the send/receive ciphers.
 */
class HandshakeState(
    private val pattern: HandshakePattern,
    val initiator: Boolean,
    prologue: ByteArray,
    private val s: DhKeyPair? = null,
    rs: ByteArray? = null,
    private val random: SecureRandom = SecureRandom(),
    private val fixedEphemeral: DhKeyPair? = null,
) {
    /**
     * Both parties must build the same protocol name, because it seeds the hash that every later
     * step depends on.
     */
    private val symmetric = SymmetricState("Noise_${pattern.name}_25519_ChaChaPoly_BLAKE2s")
    private var e: DhKeyPair? = null
    private var re: ByteArray? = null
    /**
     * Starts as the caller's rs, which pre-messages need, and is replaced whenever an S token is
     * read from the peer.
     */
    var remoteStatic: ByteArray? = rs
        private set
    /**
     * Counts messages already processed and selects the token list for the next one.
     */
    private var index = 0
    private var result: TransportCiphers? = null

    /**
     * The order of prologue, then initiator pre-message, then responder pre-message must be the
     * same on both sides, or their hashes diverge.
     */
    init {
        symmetric.mixHash(prologue)
        for (token in pattern.initiatorPreMessage) preMessageKey(initiator = true, token)
        for (token in pattern.responderPreMessage) preMessageKey(initiator = false, token)
    }

    val isComplete: Boolean get() = result != null
    /**
     * With index 0, the initiator gets true == true and sends. With index 1, the responder gets
     * false == false and sends.
     */
    val isMyTurn: Boolean get() = !isComplete && ((index % 2 == 0) == initiator)

    /** The handshake hash h, available once the handshake is complete. */
    val handshakeHash: ByteArray
        get() = (result ?: throw IllegalStateException("handshake not complete")).handshakeHash

    fun writeMessage(payload: ByteArray = ByteArray(0)): ByteArray {
        check(isMyTurn) { "not this party's turn to send" }
        val out = ByteArrayOutputStream()
        // An ephemeral public key goes out in clear and is hashed. A static key goes through
        // encryptAndHash, and DH tokens only change the key state.
        for (token in pattern.messages[index]) when (token) {
            Token.E -> {
                val kp = fixedEphemeral ?: DhKeyPair.generate(random)
                e = kp
                out.write(kp.public)
                symmetric.mixHash(kp.public)
            }
            Token.S -> out.write(symmetric.encryptAndHash(
                requireNotNull(s) { "pattern needs a static key" }.public))
            else -> mixDh(token)
        }
        // The payload is always passed through encryptAndHash, even when it is empty, so the
        // transcript stays in step with the peer.
        out.write(symmetric.encryptAndHash(payload))
        advance()
        return out.toByteArray().also {
            if (it.size > MAX_MESSAGE) throw NoiseException("message too long")
        }
    }

    fun readMessage(message: ByteArray): ByteArray {
        check(!isComplete && !isMyTurn) { "not expecting a message" }
        if (message.size > MAX_MESSAGE) throw NoiseException("message too long")
        var pos = 0
        // Reads the next n bytes and advances pos, rejecting input that ends early instead of
        // reading past it.
        fun take(n: Int): ByteArray {
            if (pos + n > message.size) throw NoiseException("handshake message truncated")
            return message.copyOfRange(pos, pos + n).also { pos += n }
        }
        for (token in pattern.messages[index]) when (token) {
            Token.E -> {
                val key = take(DhKeyPair.LEN)
                re = key
                symmetric.mixHash(key)
            }
            Token.S -> {
                // An encrypted static key carries a 16-byte tag.
                val len = DhKeyPair.LEN + if (symmetric.hasKey) Primitives.TAG_LEN else 0
                remoteStatic = symmetric.decryptAndHash(take(len))
            }
            else -> mixDh(token)
        }
        // Whatever follows the token fields is the payload, decrypted under the current key state.
        val payload = symmetric.decryptAndHash(message.copyOfRange(pos, message.size))
        advance()
        return payload
    }

    fun transport(): TransportCiphers =
        result ?: throw IllegalStateException("handshake not complete")

    private fun preMessageKey(initiator: Boolean, token: Token) {
        require(token == Token.S) { "only static keys are supported in pre-messages" }
        // In KK, for example, the initiator mixes its own s.public for the initiator pre-message
        // and remoteStatic for the responder's. The responder does the reverse, so both hash the
        // same keys in the same order.
        val key = if (initiator == this.initiator)
            requireNotNull(s) { "pattern needs our static key" }.public
        else requireNotNull(remoteStatic) { "pattern needs the remote static key in advance" }
        symmetric.mixHash(key)
    }

    /**
     * The roles swap inside ES and SE so that both sides compute the same secret. For ES, the
     * initiator pairs its ephemeral with the remote static key, while the responder pairs its
     * static key with the remote ephemeral.
     */
    private fun mixDh(token: Token) {
        val shared = try {
            when (token) {
                Token.EE -> Primitives.dh(need(e), need(re))
                Token.SS -> Primitives.dh(need(s), need(remoteStatic))
                Token.ES ->
                    if (initiator) Primitives.dh(need(e), need(remoteStatic))
                    else Primitives.dh(need(s), need(re))
                Token.SE ->
                    if (initiator) Primitives.dh(need(s), need(re))
                    else Primitives.dh(need(e), need(remoteStatic))
                else -> error("not a DH token: $token")
            }
        } catch (ex: IllegalArgumentException) {
            throw NoiseException("invalid public key from peer")
        }
        symmetric.mixKey(shared)
        // The shared secret is zeroed once it has been mixed into the key.
        shared.fill(0)
    }

    private fun advance() {
        index++
        if (index == pattern.messages.size) {
            // h is copied before split and export so that the returned hash does not share the
            // live array.
            val hash = symmetric.h.copyOf()
            val (i2r, r2i) = symmetric.split()
            val secret = symmetric.exportSecret(RATCHET_LABEL)
            // split yields the initiator-to-responder cipher first. The responder swaps the pair
            // so each side receives the ciphers in its own orientation.
            result = if (initiator) TransportCiphers(i2r, r2i, hash, secret)
                     else TransportCiphers(r2i, i2r, hash, secret)
            // Only a generated ephemeral is wiped; the static key is left untouched.
            if (fixedEphemeral == null) e?.destroy()
        }
    }

    private fun <T : Any> need(value: T?): T =
        value ?: throw NoiseException("key required by the pattern is missing")

    companion object {
        // This matches the 65535-byte limit on a Noise message.
        const val MAX_MESSAGE = 65535
        private const val RATCHET_LABEL = "DraleMex v1 double ratchet seed"
    }
}
