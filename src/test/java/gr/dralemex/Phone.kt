package gr.dralemex

import gr.dralemex.core.session.Conversation
import gr.dralemex.net.InMemoryStorage
import gr.dralemex.net.Messenger
import gr.dralemex.net.Storage
import java.util.concurrent.CopyOnWriteArrayList

/** The other phone: a second messenger on the relay stand-in, recording its events. */
class Phone(
    val storage: Storage = InMemoryStorage(),
    policy: Conversation.Policy = Conversation.Policy(),
    retryIntervalMillis: Long = 15_000,
    tickIntervalMillis: Long = 60_000,
    clock: () -> Long = System::currentTimeMillis,
) {
    val events = CopyOnWriteArrayList<Conversation.Event>()
    /** What the app would do on an event, called from inside the messenger's lock. */
    var react: (String, Conversation.Event) -> Unit = { _, _ -> }
    val m = Messenger(storage, Host.relay.url, Host.relay.keyPair.public, object : Messenger.Listener {
        override fun onEvent(chatId: String, event: Conversation.Event) { events += event; react(chatId, event) }
    }, policy, retryIntervalMillis, tickIntervalMillis, clock,
        directReflectors = listOf("127.0.0.1" to Host.reflector.port))

    fun start() = apply { m.start(); Host.await("the other phone online") { m.online } }

    inline fun <reified T : Conversation.Event> await(what: String = T::class.java.simpleName) =
        Host.await(what) { events.any { it is T } }.let { events.filterIsInstance<T>().last() }
}
