/*
 * Wraps Ed25519 key generation, public-key derivation, signing and verification over raw byte
 * arrays rather than key objects. Each call builds fresh BouncyCastle key parameters and a fresh
 * signer, so nothing is shared or kept between calls. Only verify guards its input; the other
 * methods pass bytes straight to BouncyCastle.
 */
package gr.dralemex.core.identity

import java.security.SecureRandom

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Ed25519 signing keys are kept as their 32-byte encodings.
 * All operations delegate to BouncyCastle's lightweight API.
 */
internal object Ed {
    fun generatePrivate(random: SecureRandom): ByteArray =
        Ed25519PrivateKeyParameters(random).encoded

    fun publicOf(privateKey: ByteArray): ByteArray =
        Ed25519PrivateKeyParameters(privateKey, 0).generatePublicKey().encoded

    fun sign(privateKey: ByteArray, message: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(privateKey, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        // Ed25519 public keys are 32 bytes and signatures 64, so wrong sizes return false before
        // any key object is built.
        if (publicKey.size != 32 || signature.size != 64) return false
        return try {
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
            verifier.update(message, 0, message.size)
            verifier.verifySignature(signature)
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException raised while building the key or verifying is reported
            // as a failed verification, not thrown to the caller.
            false
        }
    }
}
