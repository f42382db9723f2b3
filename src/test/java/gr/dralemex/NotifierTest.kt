/*
 * Checks how Notifier.onEvent turns conversation events into notifications and unread counts. Each
 * event is fed straight to Notifier, and the results are read back from the shadow
 * NotificationManager, where a chat's notification sits under the chat id as tag with id 0.
 * Profile settings and the AppState foreground and open-chat flags decide whether an event is
 * posted, counted or dropped. The last test follows the notification's content intent into
 * MainActivity and checks that opening, pausing and backing out update AppState.
 */
package gr.dralemex

import android.app.Notification
import android.app.NotificationManager
import gr.dralemex.app.AppState
import gr.dralemex.app.Notifier
import gr.dralemex.app.Profile
import gr.dralemex.app.WtApp
import gr.dralemex.app.ui.MainActivity
import gr.dralemex.core.session.Conversation
import gr.dralemex.core.session.Conversation.Event
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 12: notifications, their previews and lock-screen version, the tap that opens the chat. */
@RunWith(RobolectricTestRunner::class)
class NotifierTest {
    private val app = RuntimeEnvironment.getApplication() as WtApp
    /**
     * Re-fetched on each use, so it always reads the current shadow.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Used as the notification tag, and passed to WtApp.chatHandle for the expected text.
     */
    private val chat = "0123abcd0123abcd0123abcd0123abcd"

    @Before fun setUp() = Host.prepare(app)
    @After fun tearDown() = Host.finish(app)

    private fun arrived(text: String) =
        Event.MessageArrived(Conversation.Message(ByteArray(16), false, text, 1, 2))

    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)
    /**
     * toString() turns a missing text into "null" rather than throwing, so a wrong result fails as
     * a mismatch.
     */
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun messagesAreNotifiedWithoutPreviewUnlessAsked() {
        Notifier.onEvent(app, chat, arrived("secret words"), isRequest = false)
        val first = nm.getNotification(chat, 0)
        // Without previews, the title and handle show no message content, and the public version
        // shown on the lock screen is vaguer still.
        assertEquals("New message", first.title)
        assertEquals(WtApp.chatHandle(chat), first.text)
        assertEquals("New activity", first.publicVersion.text)

        Profile(app).showPreviews = true
        Notifier.onEvent(app, chat, arrived("secret words"), isRequest = false)
        val second = nm.getNotification(chat, 0)
        // Posting under the same tag and id replaces the first notification, and the title counts
        // the two messages.
        assertEquals("New message (2)", second.title)
        assertEquals("secret words", second.text)
        assertEquals(1, nm.size())
    }

    @Test fun foregroundAndQuietEventsPostNothing() {
        // A delivery receipt neither counts as unread nor posts anything.
        Notifier.onEvent(app, chat, Event.MessagesDelivered(emptyList()), isRequest = false)
        assertTrue(AppState.unread.value.isEmpty())
        AppState.foreground.value = true
        // In the foreground an arrival is counted as unread but not posted.
        Notifier.onEvent(app, chat, arrived("hi"), isRequest = true)
        assertEquals(1, AppState.unread.value[chat])
        AppState.openChat.value = chat
        // With the chat open, a reveal request adds nothing to the unread count.
        Notifier.onEvent(app, chat, Event.RevealRequested(2), isRequest = false)
        assertEquals(1, AppState.unread.value[chat])
        assertEquals(0, nm.size())
    }

    @Test fun tapOpensTheChatAndClearsIt() {
        // The profile is marked onboarded before the activity starts; StartTest shows that a fresh
        // profile opens on the consent button.
        Profile(app).onboarded = true
        Notifier.onEvent(app, chat, Event.AgeProofRequested, isRequest = false)
        // The intent saved in the shadow PendingIntent is what a tap would deliver.
        val tap = shadowOf(nm.getNotification(chat, 0).contentIntent).savedIntent
        // setup() takes the activity through create, start and resume with that intent.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals(chat, AppState.openChat.value)
        assertNull(AppState.unread.value[chat])
        // Opening the chat clears its unread count and cancels its notification.
        assertEquals(0, nm.size())
        assertTrue(AppState.foreground.value)
        // Pausing alone must clear the foreground flag.
        activity.pause()
        assertTrue(!AppState.foreground.value)
        activity.get().onBackPressed()
        // Back from the chat clears the open chat.
        assertNull(AppState.openChat.value)
    }
}
