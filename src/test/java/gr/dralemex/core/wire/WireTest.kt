/*
 * Tests the wire formats. It covers Cbor's canonical encoding and its strict decoding, including
 * the nesting limit, and the relay card proof, which is bound to a nonce, a card key and the
 * relay's key. It also covers relay Frame round trips and decoding errors, and the Reflector's
 * request and reply checks, including reading an IPv4-mapped address as plain IPv4.
 */
package gr.dralemex.core.wire

import gr.dralemex.core.crypto.DhKeyPair
import gr.dralemex.core.wire.RelayProtocol.Frame
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WireTest {
    /**
     * Turns each pair of hex characters into one byte, so the string length must be even.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test fun cborWritesCanonicallyAndReadsOnlyCanonical() {
        // Keys by encoded length, then bytewise: 23, -1, 24.
        assertArrayEquals(hex("a3170120021818f6"), Cbor.encode(mapOf(24L to null, -1L to 2L, 23L to 1L)))
        val list = (Cbor.decode(Cbor.encode(mapOf(1L to listOf("a", byteArrayOf(1))))) as Map<*, *>)[1L] as List<*>
        assertEquals("a", list[0])
        assertArrayEquals(byteArrayOf(1), list[1] as ByteArray)
        // Each malformed input must raise a CborException. The hex string is given as the assert
        // message, so a failure names the input.
        for (bad in listOf("1805", "a202010101", "a201010101", "0000", "9f", "f93c00", "62c328", "5a00000005")) {
            assertThrows(bad, CborException::class.java) { Cbor.decode(hex(bad)) }
        }
        // MAX_DEPTH + 2 bytes of 0x81 each open a one-element array under CBOR. The nesting
        // therefore runs past the depth limit.
        assertThrows(CborException::class.java) { Cbor.decode(ByteArray(Cbor.MAX_DEPTH + 2) { 0x81.toByte() }) }
        assertThrows(CborException::class.java) { Cbor.decode(hex("9a00002711")) }
        // Encoding refuses a map with a string key. The maps encoded throughout these tests use
        // Long keys.
        assertThrows(CborException::class.java) { Cbor.encode(mapOf("k" to 1L)) }
    }

    @Test fun relayProofIsBoundToItsNonceAndFramesRoundTrip() {
        val relay = DhKeyPair.generate()
        val card = DhKeyPair.generate()
        val nonce = ByteArray(16) { 1 }
        // The proof is made with the card key pair and the relay's public key over the nonce, then
        // checked with the relay key pair. A changed nonce or a different card key returns false,
        // as does a 32-byte buffer given as the card key.
        val proof = RelayProtocol.cardProof(card, relay.public, nonce)
        assertTrue(RelayProtocol.verifyCardProof(relay, card.public, nonce, proof))
        assertFalse(RelayProtocol.verifyCardProof(relay, card.public, ByteArray(16), proof))
        assertFalse(RelayProtocol.verifyCardProof(relay, DhKeyPair.generate().public, nonce, proof))
        assertFalse(RelayProtocol.verifyCardProof(relay, ByteArray(32), nonce, proof))

        // A Send frame's sequence number comes back as a Long.
        val send = Frame.decode(Frame.Send(byteArrayOf(1), byteArrayOf(2), byteArrayOf(3), 7).encode()) as Frame.Send
        assertEquals(7L, send.sequence)
        val reg = Frame.decode(Frame.Register(listOf(Frame.Registration(byteArrayOf(4), card.public, proof))).encode()) as Frame.Register
        assertArrayEquals(proof, reg.registrations.single().proof)
        // An Error frame with no reason field decodes with an empty reason.
        assertEquals("", (Frame.decode(Cbor.encode(mapOf(0L to 8L, 1L to 3L))) as Frame.Error).reason)
        // An unknown frame type throws here, unlike ChatMessage, which decodes an unknown type to
        // Unknown.
        assertThrows(CborException::class.java) { Frame.decode(Cbor.encode(mapOf(0L to 9L))) }
        assertThrows(CborException::class.java) { Frame.decode(Cbor.encode(mapOf(0L to 6L, 1L to byteArrayOf()))) }
        // A buffer of MAX_PAYLOAD + 1025 bytes is refused by decode.
        assertThrows(CborException::class.java) { Frame.decode(ByteArray(RelayProtocol.MAX_PAYLOAD + 1025)) }
    }

    @Test fun reflectorAnswersOnlyItsOwnRequests() {
        val nonce = ByteArray(12) { 5 }
        val request = Reflector.request(nonce)
        // parseRequest reads only the given length. With 63 bytes it returns null.
        assertArrayEquals(nonce, Reflector.parseRequest(request, request.size))
        assertNull(Reflector.parseRequest(request, 63))
        // This address is the IPv4-mapped IPv6 form of 10.0.0.7. The parsed reply must give the
        // plain IPv4 address with the same port.
        val mapped = InetAddress.getByAddress(ByteArray(10) + byteArrayOf(-1, -1, 10, 0, 0, 7))
        val reply = Reflector.reply(nonce, InetSocketAddress(mapped, 50000))
        assertEquals(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(10, 0, 0, 7)), 50000),
            Reflector.parseReply(reply, reply.size, nonce))
        // A reply for another nonce gives null, and so does a reply with one extra trailing byte.
        assertNull(Reflector.parseReply(reply, reply.size, ByteArray(12)))
        assertNull(Reflector.parseReply(reply + 0, reply.size + 1, nonce))
    }
}
