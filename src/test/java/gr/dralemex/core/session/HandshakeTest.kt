/*
 * Tests ChatHandshake over a CardKeyring. An Initiator targets a card public key. The Responder
 * reads the first message, finds the card key in the ring at a given time and replies. onReply and
 * then onFinal give each side a Chat. The tests cover agreement, failure on a wrong card key, a
 * hand-built first message, a changed reply, and the grace period of a retired card key.
 */
package gr.dralemex.core.session

import gr.dralemex.core.card.CardKeyring
import gr.dralemex.core.crypto.DhKeyPair
import gr.dralemex.core.crypto.HandshakePattern
import gr.dralemex.core.crypto.HandshakeState
import gr.dralemex.core.wire.Cbor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HandshakeTest {
    /**
     * The ring is rotated once at time 0. card reads the current public key on each use.
     */
    private val ring = CardKeyring().also { it.rotate(0) }
    private val card get() = ring.current!!.public

    @Test fun bothSidesAgreeOnTheChat() {
        val opener = ChatHandshake.Initiator(card)
        val responder = ChatHandshake.Responder(opener.firstMessage, ring, 0)
        val (final, a) = opener.onReply(responder.reply)
        val b = responder.onFinal(final)
        // Both chats share one id, and each holds the other's signing key as its remote key.
        assertEquals(a.id, b.id)
        assertArrayEquals(a.signingKey, b.remoteSigningKey)
        assertArrayEquals(b.signingKey, a.remoteSigningKey)
    }

    @Test fun wrongCardKeyWrongVersionAndTamperingFail() {
        assertThrows(HandshakeFailedException::class.java) {
            // A first message aimed at a key that is not in the ring fails with
            // HandshakeFailedException.
            ChatHandshake.Responder(ChatHandshake.Initiator(DhKeyPair.generate().public).firstMessage, ring, 0)
        }
        // This builds an XK handshake by hand, with the real prologue, but sends a bare {1: 1} map
        // as its payload instead of what Initiator writes. The Responder must refuse it.
        val old = HandshakeState(HandshakePattern.XK, initiator = true, prologue = ChatHandshake.prologue(card),
            s = DhKeyPair.generate(), rs = card)
        assertThrows(HandshakeFailedException::class.java) {
            ChatHandshake.Responder(old.writeMessage(Cbor.encode(mapOf(1L to 1L))), ring, 0)
        }
        val opener = ChatHandshake.Initiator(card)
        val reply = ChatHandshake.Responder(opener.firstMessage, ring, 0).reply
        // Changing byte 40 of the reply makes the initiator's onReply fail.
        reply[40] = (reply[40] + 1).toByte()
        assertThrows(HandshakeFailedException::class.java) { opener.onReply(reply) }
    }

    @Test fun retiredCardKeyOpensOnlyDuringItsGrace() {
        // The first key is rotated in at 0 and retired by the rotation at 500. With a 1000 ms
        // grace it still opens at 1500 (500 + 1000), and both find and the Responder refuse it at
        // 1501.
        val keys = CardKeyring(graceMillis = 1000)
        val first = keys.rotate(0)
        keys.rotate(500)
        ChatHandshake.Responder(ChatHandshake.Initiator(first.public).firstMessage, keys, 1500)
        assertEquals(null, keys.find(first.public, 1501))
        assertThrows(HandshakeFailedException::class.java) {
            ChatHandshake.Responder(ChatHandshake.Initiator(first.public).firstMessage, keys, 1501)
        }
    }
}
