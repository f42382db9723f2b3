package gr.dralemex

import gr.dralemex.core.session.Conversation
import gr.dralemex.core.session.Conversation.Event
import gr.dralemex.net.InMemoryStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5's engine parts: resend of unacked messages, restart, message TTL, unsaved-chat expiry. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {

    /**
     * A 200 ms retry interval lets the resend happen well within Host.await's 10 s limit.
     */
    @Test fun unackedTextIsResentToARestartedPhone() {
        val bStorage = InMemoryStorage()
        val a = Phone(retryIntervalMillis = 200).start()
        var b = Phone(bStorage).start()
        try {
            a.m.openChat(b.m.currentCard("", 1), "hi")
            Host.await("b's request") { b.m.chats().isNotEmpty() }
            // The same chat id is then used on a's side, so both phones must name the chat alike.
            val id = b.m.chats().single().id
            b.m.acceptRequest(id)
            // Waiting for a's earlier sends to be acked means the count of 1 below stands for the
            // new text alone.
            Host.await("a's sends acked") { a.m.chat(id)!!.unconfirmed == 0 }
            b.m.stop()

            a.m.sendText(id, "while you were away")
            assertEquals(1, a.m.chat(id)!!.unconfirmed)
            // A fresh Phone on bStorage stands for b restarting with its saved state.
            b = Phone(bStorage).start()
            // The accepted status must come back from storage before any new traffic.
            assertEquals(Conversation.Status.ACTIVE, b.m.chat(id)!!.conversation.status)
            // The text can only arrive through a's resend, since it was sent while b was stopped.
            assertEquals("while you were away", b.await<Event.MessageArrived>().message.text)
            Host.await("the ack") { a.m.chat(id)!!.unconfirmed == 0 }
        } finally {
            a.m.stop(); b.m.stop()
        }
    }

    @Test fun messagesAndUnsavedChatsExpire() {
        var now = System.currentTimeMillis()
        val policy = Conversation.Policy(messageTtlMillis = 60_000, unsavedChatTtlMillis = 3_600_000)
        val a = Phone(policy = policy, tickIntervalMillis = 50, clock = { now }).start()
        val b = Phone().start()
        try {
            b.m.openChat(a.m.currentCard("", 1), "short-lived")
            Host.await("a's request") { a.m.chats().any { it.conversation.history.isNotEmpty() } }
            val id = a.m.chats().single().id
            // 61,000 ms is past the 60,000 ms message TTL.
            now += 61_000
            Host.await("the text expired") { a.m.chat(id)!!.conversation.history.isEmpty() }
            // Expiring the chat's only message leaves the chat itself in REQUEST state.
            assertEquals(Conversation.Status.REQUEST, a.m.chat(id)!!.conversation.status)
            // now is now 3,661,000 ms past the start, beyond the 3,600,000 ms unsaved-chat TTL.
            now += 3_600_000
            a.await<Event.ChatExpired>()
            assertTrue(!a.m.chat(id)!!.conversation.isOpen)
        } finally {
            a.m.stop(); b.m.stop()
        }
    }

    @Test fun aStoppedMessengerStartsAgain() {
        val a = Phone().start()
        val b = Phone().start()
        try {
            a.m.stop()
            // start() is called again on the same Messenger instance that was stopped.
            a.start()
            b.m.openChat(a.m.currentCard("", 1), "back again")
            Host.await("a's request") { a.m.chats().isNotEmpty() }
        } finally {
            a.m.stop(); b.m.stop()
        }
    }

    @Test fun aChatDeletedOnExpiryStaysDeleted() {
        var now = System.currentTimeMillis()
        val aStorage = InMemoryStorage()
        val a = Phone(aStorage, tickIntervalMillis = 50, clock = { now }).start()
        val b = Phone().start()
        // react runs inside the messenger's lock, so this checks that deleteChat can be called
        // from within an event callback.
        a.react = { id, event -> if (event is Event.ChatExpired) a.m.deleteChat(id) }
        try {
            b.m.openChat(a.m.currentCard("", 1), "gone soon")
            Host.await("a's request") { a.m.chats().any { it.conversation.history.isNotEmpty() } }
            now += Conversation.Policy().unsavedChatTtlMillis
            a.await<Event.ChatExpired>()
            assertTrue(a.m.chats().isEmpty())
            // A new, unstarted messenger on the same storage must also list nothing, so the
            // deletion was persisted.
            assertTrue(Phone(aStorage).m.chats().isEmpty())
        } finally {
            a.m.stop(); b.m.stop()
        }
    }
}
