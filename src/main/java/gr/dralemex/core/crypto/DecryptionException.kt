package gr.dralemex.core.crypto

/** Thrown when an AEAD authentication tag fails to verify. */
class DecryptionException(message: String = "decryption failed") : Exception(message)
