package gr.dralemex.core.identity

import gr.dralemex.core.crypto.DhKeyPair

import java.security.SecureRandom

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * A v1 identity: an Ed25519 signing key plus a DH key pair.
 *
 * [public] carries a signature, made with the signing key, over the DH
 * public key, so the DH key is bound to the signing key.
 */
class Identity private constructor(
    private val signingPrivate: ByteArray,
    val dh: DhKeyPair,
) {
    val `public`: IdentityPublic

    /**
     * Runs once per instance. The binding is signed here, so every Identity carries a public form
     * whose binding verifies under its own signing key.
     */
    init {
        val signingPublic = Ed25519PrivateKeyParameters(signingPrivate, 0)
            .generatePublicKey().encoded
        `public` = IdentityPublic.create(
            signingKey = signingPublic,
            dhKey = dh.public,
            binding = sign(IdentityPublic.bindingMessage(dh.public)),
        )
    }

    /** Sign with the long-term signing key. */
    fun sign(message: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(signingPrivate, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    /** State layout: `version(1) ‖ signingPrivate(32) ‖ dhPrivate(32)`. */
    fun serialize(): ByteArray =
        byteArrayOf(STATE_VERSION.toByte()) + signingPrivate + dh.private

    /**
     * Zeroes the key arrays in place. `public` keeps the values computed at construction, but sign
     * and serialize must not be used afterwards.
     */
    fun wipe() {
        signingPrivate.fill(0)
        dh.destroy()
    }

    companion object {
        private const val STATE_VERSION = 1

        fun generate(random: SecureRandom = SecureRandom()): Identity {
            val signingPrivate = Ed25519PrivateKeyParameters(random).encoded
            return Identity(signingPrivate, DhKeyPair.generate(random))
        }

        fun restore(state: ByteArray): Identity {
            // State must be exactly 65 bytes with version byte 1; anything else throws.
            if (state.size != 1 + 32 + 32 || state[0].toInt() != STATE_VERSION) {
                throw IdentityException("malformed identity state")
            }
            // Ed25519 signing is deterministic, so a restored identity re-signs the same binding
            // and encodes to the same public form.
            return Identity(
                signingPrivate = state.copyOfRange(1, 33),
                dh = DhKeyPair.fromPrivate(state.copyOfRange(33, 65)),
            )
        }
    }
}
