/*
 * The Cbor encoder and decoder, and Envelope.decode, throw this for unsupported, malformed or
 * non-canonical input.
 */
package gr.dralemex.core.wire

class CborException(message: String) : Exception(message)
