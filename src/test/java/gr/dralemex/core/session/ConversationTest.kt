/*
 * Tests the Conversation state machine. Each action returns an Outcome of messages to send, and
 * the peer's onReceived turns those messages into Events. deliver() connects two sides by feeding
 * one side's output to the other. The tests cover reveal stages, one step at a time and gated on
 * both age checks, crossing requests under a policy, decline, revoke, leave, and message and
 * idle-chat expiry. They also cover contact saving, which needs both sides' offers, duplicate
 * texts, and state kept through serialize/restore.
 */
package gr.dralemex.core.session

import gr.dralemex.core.identity.Identity
import gr.dralemex.core.session.ChatMessage.Reveal
import gr.dralemex.core.session.Conversation.Event
import gr.dralemex.core.session.Conversation.Policy
import gr.dralemex.core.session.Conversation.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ConversationTest {
    /**
     * The second conversation accepts the request at time 0. Both sides therefore start in an
     * accepted chat at reveal stage 1.
     */
    private fun pair(policy: Policy = Policy()) =
        Conversation("c", true, 0, policy) to Conversation("c", false, 0, policy).also { it.acceptRequest(0) }

    /** Delivers what [from] sent to [to], returning [to]'s events. */
    private fun deliver(out: Conversation.Outcome, to: Conversation, now: Long = 1): List<Event> =
        out.send.flatMap { to.onReceived(it, now).events }

    @Test fun revealGoesOneStageAtATimeAndStage3NeedsBothAgeChecks() {
        val (a, b) = pair()
        // Stages go one at a time, so stage 3 cannot be requested from stage 1.
        assertThrows(IllegalStateException::class.java) { a.requestReveal(3, 1) }
        assertTrue(deliver(a.requestReveal(2, 1), b).single() is Event.RevealRequested)
        // A second request while one is still pending throws.
        assertThrows(IllegalStateException::class.java) { a.requestReveal(2, 1) }
        assertEquals(2, (deliver(b.acceptReveal(1), a).single() as Event.RevealReached).stage)
        // Once stage 2 is reached, a has the stage-2 photos to send.
        assertEquals(listOf(2), a.photosToSend())
        // Even at stage 2, stage 3 stays closed until both age flags are set.
        assertThrows(IllegalStateException::class.java) { a.requestReveal(3, 1) }
        // A stage-3 request reaching an unverified side is dropped quietly.
        a.localVerified18 = true; a.remoteVerified18 = true
        // Only a's flags were set. b, unverified, drops the stage-3 request without an event and
        // without recording an incoming request.
        assertTrue(deliver(a.requestReveal(3, 1), b).isEmpty())
        assertNull(b.incomingRevealRequest)
    }

    @Test fun crossingRequestsAgreeOnlyUnderThePolicy() {
        for (auto in listOf(true, false)) {
            // Both sides ask for stage 2 before seeing the other's request. With autoMutualReveal
            // the crossing counts as agreement and both reach 2. Without it, both stay at 1.
            val (a, b) = pair(Policy(autoMutualReveal = auto))
            val fromA = a.requestReveal(2, 1)
            val fromB = b.requestReveal(2, 1)
            deliver(fromA, b); deliver(fromB, a)
            assertEquals(if (auto) 2 else 1, a.revealStage)
            assertEquals(if (auto) 2 else 1, b.revealStage)
        }
    }

    @Test fun declineRevokeAndLeave() {
        val (a, b) = pair()
        deliver(a.requestReveal(2, 1), b)
        // Declining shows at the requester as RevealNotNow, carrying the declined stage.
        assertEquals(2, (deliver(b.declineReveal(1), a).single() as Event.RevealNotNow).stage)
        deliver(a.requestReveal(2, 1), b); deliver(b.acceptReveal(1), a)
        // b records a stage-2 photo. Revoking then takes b back to stage 1 and clears the photos
        // it received.
        b.photoReceived(2, 1)
        assertTrue(deliver(a.revokeReveal(1), b).single() is Event.RevealRevoked)
        assertEquals(1, b.revealStage)
        assertTrue(b.photosReceived.isEmpty())
        // The first leave sends one message. A second leave sends nothing.
        assertEquals(1, a.leave(1).send.size)
        assertTrue(a.leave(1).send.isEmpty())
        // Sending after leaving throws.
        assertThrows(IllegalStateException::class.java) { a.sendText("x", 1) }
        assertTrue(deliver(Conversation.Outcome(send = listOf(ChatMessage.Leave)), b).single() is Event.PeerLeft)
        assertEquals(Status.LEFT, b.status)
    }

    @Test fun textsExpireAndIdleUnsavedChatsClose() {
        // Messages expire after 100 ms and an unsaved chat closes after 1000 ms. Every other
        // setting keeps its default.
        val (a, b) = pair(Policy(messageTtlMillis = 100, unsavedChatTtlMillis = 1000))
        val arrived = deliver(a.sendText("hi", 0, expiresAfterSec = 3600), b, 0)
        // The sender asks for 3600 s, but expiry is set to arrival time 0 plus the policy's 100
        // ms.
        assertEquals(100, (arrived.single() as Event.MessageArrived).message.expiresAtMillis)
        // At time 100 the expired text is removed from history.
        b.tick(100)
        assertTrue(b.history.isEmpty())
        // The chat started at 0, so nothing happens at 999 and ChatExpired fires at exactly 1000,
        // leaving status LEFT.
        assertTrue(b.tick(999).events.isEmpty())
        assertTrue(b.tick(1000).events.single() is Event.ChatExpired)
        assertEquals(Status.LEFT, b.status)
        // A pending request of mine times out as "not now".
        a.requestReveal(2, 0)
        // a's request made at time 0 survives serialize/restore. At
        // Policy().revealRequestTtlMillis it times out as RevealNotNow.
        assertTrue(Conversation.restore(a.serialize()).tick(Policy().revealRequestTtlMillis).events.any { it is Event.RevealNotNow })
    }

    @Test fun contactIsSavedOnlyWhenBothSidesOffered() {
        val (a, _) = pair()
        val them = Identity.generate().public
        // The peer's SaveContact, passed with the sender's identity, gives no event or contact on
        // its own. The contact is saved only once a also marks its own offer as sent.
        assertTrue(a.onReceived(ChatMessage.SaveContact(them.encode(), ByteArray(64)), 1, them).events.isEmpty())
        assertNull(a.contact)
        assertEquals(them, (a.markSaveContactSent(2).events.single() as Event.ContactSaved).identity)
        assertEquals(Status.SAVED, a.status)
        // A saved chat does not expire, even at a very large time.
        assertTrue(a.tick(Long.MAX_VALUE / 2).events.none { it is Event.ChatExpired })
        // SAVED status survives serialize/restore.
        assertEquals(Status.SAVED, Conversation.restore(a.serialize()).status)
        // The same SaveContact given without the identity argument throws an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            a.onReceived(ChatMessage.SaveContact(them.encode(), ByteArray(64)), 3)
        }
    }

    @Test fun repeatedTextIsStoredOnceAndRevealNeedsAcceptedChat() {
        val (a, b) = pair()
        val text = a.sendText("once", 1)
        // Delivering the same text twice stores it once, and the second delivery raises no event.
        deliver(text, b); assertTrue(deliver(text, b).isEmpty())
        assertEquals(1, b.history.size)
        // This conversation never accepts the request. It ignores an incoming reveal request and
        // cannot request one itself.
        val request = Conversation("r", false, 0)
        assertTrue(request.onReceived(Reveal(Reveal.Action.REQUEST, 2), 1).events.isEmpty())
        assertThrows(IllegalStateException::class.java) { request.requestReveal(2, 1) }
    }
}
