/*
 * Tests the chat encryption layer end to end. pair() runs a full card-key handshake to get two
 * linked Chat objects, and each test then passes ciphertext between them. The tests check messages
 * sent in both directions, messages that arrive out of order, state kept across serialize/restore,
 * and rejection of tampered, replayed or foreign input. The last test drives DoubleRatchet
 * directly to check its limits.
 */
package gr.dralemex.core.crypto

import gr.dralemex.core.card.CardKeyring
import gr.dralemex.core.session.Chat
import gr.dralemex.core.session.ChatHandshake
import gr.dralemex.core.session.ChatMessage
import gr.dralemex.core.session.MessageRejectedException
import java.security.SecureRandom
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DoubleRatchetTest {
    /**
     * One SecureRandom is passed into every keyring, handshake and restore these tests create.
     */
    private val random = SecureRandom()

    /** Two chats made by a real handshake: the initiator first, the responder second. */
    private fun pair(): Pair<Chat, Chat> {
        // The card key is rotated in at time 0, and the responder looks it up at that same time,
        // so the key is current.
        val ring = CardKeyring(random = random)
        val card = ring.rotate(0)
        val opener = ChatHandshake.Initiator(card.public, random)
        val responder = ChatHandshake.Responder(opener.firstMessage, ring, 0, random)
        // The initiator gets its Chat only from onReply, and the responder gets its Chat only from
        // onFinal. The three messages must therefore flow first, reply, final, in that order.
        val (final, a) = opener.onReply(responder.reply)
        return a to responder.onFinal(final)
    }

    /**
     * Each message uses a 16-byte id and time 1. Only the text is checked.
     */
    private fun text(s: String) = ChatMessage.Text(ByteArray(16), 1, s)
    /**
     * The cast throws if decrypt returns another message type, which fails the test.
     */
    private fun Chat.read(c: ByteArray) = (decrypt(c) as ChatMessage.Text).text

    @Test fun messagesFlowBothWaysOutOfOrderAndAcrossRestore() {
        var (a, b) = pair()
        // Straight after the handshake only the initiator may send. The responder can send only
        // after it has received.
        assertTrue(a.canSend && !b.canSend)
        val a1 = a.encrypt(text("a1"))
        val a2 = a.encrypt(text("a2"))
        // Reading a2 before a1 shows the key for the skipped a1 is kept, so a1 still opens
        // afterwards.
        assertEquals("a2", b.read(a2))
        assertEquals("a1", b.read(a1))
        // Both sides restore from serialize between steps. The ratchet position must survive: b
        // now replies, and a reads that reply after its own restore.
        b = Chat.restore(b.serialize(), random)
        val b1 = b.encrypt(text("b1"))
        a = Chat.restore(a.serialize(), random)
        assertEquals("b1", a.read(b1))
        assertEquals("a3", b.read(a.encrypt(text("a3"))))
    }

    @Test fun tamperedReplayedAndForeignMessagesAreRejectedWithoutHarm() {
        val (a, b) = pair()
        val (_, foreign) = pair()
        val m1 = a.encrypt(text("one"))
        // The last byte is changed on a copy only, so m1 itself stays intact for the checks that
        // follow.
        val tampered = m1.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(MessageRejectedException::class.java) { b.decrypt(tampered) }
        assertThrows(MessageRejectedException::class.java) { foreign.decrypt(m1) }
        // m1 still opens after the tampered copy and the foreign chat were both refused. The
        // failed attempts did not change the receiving state.
        assertEquals("one", b.read(m1))
        // Decrypting the same bytes a second time counts as a replay and is refused.
        assertThrows(MessageRejectedException::class.java) { b.decrypt(m1) }
        assertThrows(MessageRejectedException::class.java) { b.decrypt(byteArrayOf(1, 2, 3)) }
        assertEquals("two", b.read(a.encrypt(text("two"))))
    }

    @Test fun ratchetRulesHold() {
        val key = DhKeyPair.generate(random)
        // Both ends get the same 32-byte secret and the same extra bytes. The initiator is given
        // the responder's public key.
        val responder = DoubleRatchet.initResponder(ByteArray(32) { 1 }, key, byteArrayOf(9), random)
        // A fresh responder cannot encrypt before it has received a message.
        assertThrows(RatchetException::class.java) { responder.encrypt(byteArrayOf(1)) }
        val initiator = DoubleRatchet.initInitiator(ByteArray(32) { 1 }, key.public, byteArrayOf(9), random)
        // This builds MAX_SKIP + 2 messages, numbered 0 to MAX_SKIP + 1, each carrying its own
        // number as one byte. Reading the last one first would need more than MAX_SKIP skipped
        // keys.
        val far = (0..DoubleRatchet.MAX_SKIP + 1).map { initiator.encrypt(byteArrayOf(it.toByte())) }
        assertThrows(RatchetException::class.java) { responder.decrypt(far.last()) }
        // After the jump is refused, message 0 still decrypts to [0]. The refused jump left the
        // chain where it was.
        assertArrayEquals(byteArrayOf(0), responder.decrypt(far.first()))
        // A valid CBOR map without the ratchet's fields is refused as a RatchetException, not a
        // CborException.
        assertThrows(RatchetException::class.java) { DoubleRatchet.restore(gr.dralemex.core.wire.Cbor.encode(mapOf(1L to 2L)), random) }
    }
}
