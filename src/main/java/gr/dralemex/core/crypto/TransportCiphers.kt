package gr.dralemex.core.crypto

/**
 * The output of a completed Noise handshake for `DraleMex-IK-1`.
 *
 * [send]/[receive] are the transport cipher states. [handshakeHash] is the
 * transcript hash `h`. [ratchetSecret] is a secret exported from the final
 * chaining key.
 */
class TransportCiphers(
    val send: CipherState,
    val receive: CipherState,
    val handshakeHash: ByteArray,
    val ratchetSecret: ByteArray,
)
