/*
 * Turns a conversation event into a system notification for one chat. onEvent picks a title,
 * updates the unread marker in AppState, and calls post only while the app is in the background.
 * post reads the unread count that markUnread has just updated, so markUnread must run first.
 * Every notification uses the chat id as its tag with id 0, so a new event replaces the earlier
 * one and cancel removes it.
 */
package gr.dralemex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import gr.dralemex.app.ui.MainActivity
import gr.dralemex.core.session.Conversation

/**
 * Local notifications. The lock-screen *public* version carries only a
 * neutral "New activity" line. The private version shows the event title
 * with the unread count and the chat handle; the message text is shown
 * only when previews are enabled in the profile.
 */
object Notifier {

    private const val CHANNEL = "messages"
    /**
     * Intent extra that carries the chat id into MainActivity when the notification is tapped.
     */
    const val EXTRA_CHAT = "open_chat"

    fun onEvent(context: Context, chatId: String, event: Conversation.Event, isRequest: Boolean) {
        val title = when (event) {
            is Conversation.Event.MessageArrived ->
                if (isRequest) "New chat request" else "New message"
            is Conversation.Event.RevealRequested -> "Photo reveal request"
            is Conversation.Event.PhotoReceived -> {
                // Stage 2 means the blurred preview; any other stage is reported as the full
                // view-once photo.
                if (event.stage == 2) "Blurred photo received" else "Full photo received (view once)"
            }
            is Conversation.Event.ContactSaved -> "Contact saved"
            // Any event type not listed here returns at once, without marking the chat unread.
            Conversation.Event.AgeProofRequested -> "Age check request"
            else -> return
        }
        // An open chat that shows this event needs no system notification;
        // while in the foreground only the unread marker changes.
        if (AppState.foreground.value && AppState.openChat.value == chatId) return
        AppState.markUnread(chatId)
        // Unread is marked before this check, so an event for another chat while the app is open
        // updates the marker but posts nothing.
        if (AppState.foreground.value) return
        // Only MessageArrived has preview text, and only when previews are on; otherwise the text
        // falls back to the chat handle.
        val preview = (event as? Conversation.Event.MessageArrived)?.message?.text
            ?.takeIf { Profile(context).showPreviews }
        post(context, chatId, title, preview)
    }

    fun cancel(context: Context, chatId: String) {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.cancel(chatId, 0)
    }

    private fun post(context: Context, chatId: String, title: String, preview: String?) {
        val nm = context.getSystemService(NotificationManager::class.java)
        if (!nm.areNotificationsEnabled()) return
        // The channel is created on the first post; after that the system keeps its settings.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH)
            ch.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            nm.createNotificationChannel(ch)
        }
        // A request code per chat keeps each chat's intent separate, and FLAG_UPDATE_CURRENT
        // refreshes its extras.
        val open = PendingIntent.getActivity(
            context,
            chatId.hashCode(),
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_CHAT, chatId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // With 3 unread the title becomes "New message (3)"; a single unread shows no count.
        val unread = AppState.unread.value[chatId] ?: 1
        val neutralPublic = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle("DraleMex")
            .setContentText("New activity")
            .build()
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(if (unread > 1) "$title ($unread)" else title)
            .setContentText(preview ?: WtApp.chatHandle(chatId))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(neutralPublic)
            .build()
        nm.notify(chatId, 0, notification)
    }
}
