package gr.dralemex.core.crypto

/** Handshake failure. */
class NoiseException(message: String) : Exception(message)
