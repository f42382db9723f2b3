package gr.dralemex.core.crypto

import java.security.SecureRandom
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * An X25519 keypair.
 *
 * Both the private and public key are the raw encoded bytes produced by BouncyCastle's
 * `X25519PrivateKeyParameters`; no byte swapping or clamping is done here.
 */
class DhKeyPair private constructor(
    val `private`: ByteArray,
    val `public`: ByteArray,
) {
    /**
     * Best-effort zeroisation of the private key. JVM reachability means this is a best
     * effort, not a guarantee.
     */
    fun destroy() {
        // Only the private half is wiped; the public key keeps its value.
        `private`.fill(0)
    }

    companion object {
        /** Key length in bytes, for both halves. */
        const val LEN = 32

        /**
         * Generate a fresh X25519 keypair from [random].
         * The default overload uses a new `SecureRandom`; a caller can supply its own.
         */
        fun generate(random: SecureRandom = SecureRandom()): DhKeyPair {
            val priv = X25519PrivateKeyParameters(random)
            // The public key is always derived from the private scalar, so the two halves always
            // match.
            return DhKeyPair(
                priv.encoded,
                priv.generatePublicKey().encoded,
            )
        }

        /**
         * Rebuild a keypair from 32 bytes of raw private key material, imported as an
         * X25519 scalar via `X25519PrivateKeyParameters(bytes, 0)`.
         */
        fun fromPrivate(privateKey: ByteArray): DhKeyPair {
            // This check runs first because the offset constructor reads 32 bytes from offset 0. A
            // longer array would have its extra bytes ignored.
            require(privateKey.size == LEN) { "X25519 private key must be $LEN bytes" }
            val priv = X25519PrivateKeyParameters(privateKey, 0)
            return DhKeyPair(
                priv.encoded,
                priv.generatePublicKey().encoded,
            )
        }
    }
}
