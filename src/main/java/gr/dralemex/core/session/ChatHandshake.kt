package gr.dralemex.core.session

import gr.dralemex.core.card.CardKeyring
import gr.dralemex.core.crypto.DecryptionException
import gr.dralemex.core.crypto.DhKeyPair
import gr.dralemex.core.crypto.DoubleRatchet
import gr.dralemex.core.crypto.HandshakePattern
import gr.dralemex.core.crypto.HandshakeState
import gr.dralemex.core.crypto.NoiseException
import gr.dralemex.core.identity.Ed
import gr.dralemex.core.wire.Cbor
import gr.dralemex.core.wire.CborException

import java.security.SecureRandom

/** Shared by [ChatHandshake.Initiator] and [ChatHandshake.Responder]. */
object ChatHandshake {

    /** Wire protocol version; incompatible chat versions must refuse to talk. */
    const val PROTOCOL_VERSION: Long = 2

    /**
     * Both sides mix these exact bytes into the handshake hash. Changing them breaks
     * interoperability.
     */
    private val PROLOGUE_LABEL = "DraleMex chat v1".toByteArray(Charsets.US_ASCII)

    /**
     * The XK prologue: versioned label followed by the card key.
     */
    internal fun prologue(cardKey: ByteArray): ByteArray = PROLOGUE_LABEL + cardKey

    /** Collapse every Noise-internal exception into one public decision. */
    private inline fun <T> guard(block: () -> T): T = try {
        block()
    } catch (_: DecryptionException) {
        throw HandshakeFailedException("authentication failed")
    } catch (e: NoiseException) {
        throw HandshakeFailedException(e.message ?: "handshake error")
    } catch (_: CborException) {
        throw HandshakeFailedException("malformed handshake payload")
    } catch (e: IllegalStateException) {
        throw HandshakeFailedException(e.message ?: "unexpected handshake message")
    } catch (_: IllegalArgumentException) {
        // Malformed key material from the peer.
        throw HandshakeFailedException("invalid key from peer")
    }

    /**
     * Contact-side state machine. Flow: [firstMessage] out, read the reply
     * through [onReply], send the returned final message.
     */
    class Initiator(
        private val cardKey: ByteArray,
        private val random: SecureRandom = SecureRandom(),
    ) {
        private val chatKey = DhKeyPair.generate(random)
        private val signing = Ed.generatePrivate(random)

        private val hs = HandshakeState(
            HandshakePattern.XK, initiator = true,
            prologue = ChatHandshake.prologue(cardKey), s = chatKey,
            rs = cardKey, random = random,
        )

        /** First XK message, carrying the protocol version. */
        val firstMessage: ByteArray = hs.writeMessage(Cbor.encode(mapOf(1L to PROTOCOL_VERSION)))

        fun onReply(reply: ByteArray): Pair<ByteArray, Chat> {
            val payload = guard { Cbor.decode(hs.readMessage(reply)) as? Map<*, *> }
            val ratchetKey = payload?.get(1L) as? ByteArray
            // The ratchet key must be exactly 32 bytes. A payload that is not a CBOR map becomes
            // null and fails here as well.
            if (ratchetKey == null || ratchetKey.size != DhKeyPair.LEN) {
                throw HandshakeFailedException("missing ratchet key")
            }
            val remoteSigning = (payload?.get(2L) as? ByteArray)
                ?.takeIf { it.size == 32 }
                ?: throw HandshakeFailedException("missing signing key")

            val finalMessage = hs.writeMessage(
                Cbor.encode(mapOf(1L to Ed.publicOf(signing))),
            )
            // transport() is called only after the third XK message has been written, since the
            // split needs the full transcript.
            val t = hs.transport()
            // Guarded so a peer ratchet key rejected as invalid surfaces as
            // HandshakeFailedException.
            val ratchet = guard {
                DoubleRatchet.initInitiator(
                    rootKey = t.ratchetSecret, peerRatchetKey = ratchetKey,
                    associatedData = t.handshakeHash, random = random,
                )
            }
            t.ratchetSecret.fill(0)  // wipe the shared secret once the ratchet is seeded
            chatKey.destroy()        // the static key is no longer needed after split
            return finalMessage to Chat(
                Chat.Role.INITIATOR, t.handshakeHash, cardKey,
                ratchet, signing, remoteSigning,
            )
        }
    }

    /**
     * Card-side state machine. Flow: feed the first message to the
     * constructor, send [reply], then hand the final message to [onFinal].
     */
    class Responder(
        firstMessage: ByteArray,
        keyring: CardKeyring,
        nowMillis: Long,
        private val random: SecureRandom = SecureRandom(),
    ) {
        private val ratchetKey = DhKeyPair.generate(random)
        private val signing = Ed.generatePrivate(random)
        private val hs: HandshakeState

        /** Sent after construction, once the chosen card key is known. */
        val reply: ByteArray

        init {
            // Keep the first valid card key that decrypts the message and whose
            // payload carries the supported protocol version.
            var opened: HandshakeState? = null
            // Candidates are tried in the keyring's order and the first whose key opens the
            // message wins. A decryption failure only means another card key was addressed, but
            // any other Noise error aborts the whole handshake.
            for (candidate in keyring.validKeys(nowMillis)) {
                // Each candidate puts its own public key in the prologue, matching the initiator's
                // prologue only when it is the card key the initiator used as rs.
                val state = HandshakeState(
                    HandshakePattern.XK, initiator = false,
                    prologue = ChatHandshake.prologue(candidate.public), s = candidate,
                    random = random,
                )
                val payload = try {
                    state.readMessage(firstMessage)
                } catch (_: DecryptionException) {
                    continue  // not this card key — try the next candidate
                } catch (_: NoiseException) {
                    throw HandshakeFailedException("malformed first message")
                }
                // Any version other than ours is rejected before a reply is sent.
                val version = guard {
                    ((Cbor.decode(payload) as? Map<*, *>)?.get(1L)) as? Long
                }
                // An absent or non-integer version decodes to null and is rejected here too,
                // before any reply is written.
                if (version != ChatHandshake.PROTOCOL_VERSION) {
                    throw HandshakeFailedException("unsupported protocol version $version")
                }
                opened = state
                break
            }
            // An empty keyring, or one with no key that opens the message, ends here.
            hs = opened ?: throw HandshakeFailedException("not addressed to any of our current cards")

            reply = hs.writeMessage(
                Cbor.encode(mapOf(
                    1L to ratchetKey.public,
                    2L to Ed.publicOf(signing),
                )),
            )
        }

        @Throws(HandshakeFailedException::class)
        fun onFinal(finalMessage: ByteArray): Chat {
            val payload = guard { Cbor.decode(hs.readMessage(finalMessage)) as? Map<*, *> }
            val contactSigning = (payload?.get(1L) as? ByteArray)
                ?.takeIf { it.size == 32 }
                ?: throw HandshakeFailedException("missing signing key")

            val t = hs.transport()
            val ratchet = DoubleRatchet.initResponder(
                rootKey = t.ratchetSecret, myRatchetKey = ratchetKey,
                associatedData = t.handshakeHash, random = random,
            )
            t.ratchetSecret.fill(0)  // wipe the shared secret once the ratchet is seeded

            // The contact's static key arrives only in the final XK message, so remoteStatic is
            // read after readMessage has succeeded.
            return Chat(
                Chat.Role.RESPONDER, t.handshakeHash, hs.remoteStatic!!,
                ratchet, signing, contactSigning,
            )
        }
    }
}
