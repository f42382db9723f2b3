// Stand-in for the chat relay (chat-relay.example): a WebSocket server speaking RelayProtocol's
// frames, on this machine.
package gr.dralemex.stubs

import gr.dralemex.core.crypto.DhKeyPair
import gr.dralemex.core.wire.CborException
import gr.dralemex.core.wire.RelayProtocol
import gr.dralemex.core.wire.RelayProtocol.Frame
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class RelayStandIn(
    val keyPair: DhKeyPair = DhKeyPair.generate(),
    port: Int = 0,
) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    private class Connection(val nonce: ByteArray) {
        val tokens = HashSet<String>()
    }

    /** Token hex → the connection holding it. */
    private val holders = ConcurrentHashMap<String, WebSocket>()
    private val random = SecureRandom()
    private val started = CountDownLatch(1)

    val url: String get() = "ws://127.0.0.1:$port/relay"

    /** Starts the server and waits until it listens. */
    fun open(): RelayStandIn = apply {
        isReuseAddr = true
        start()
        started.await()
    }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val nonce = ByteArray(RelayProtocol.NONCE_LEN).also(random::nextBytes)
        conn.setAttachment(Connection(nonce))
        conn.send(Frame.Challenge(nonce, keyPair.public).encode())
    }

    override fun onMessage(conn: WebSocket, message: String) = conn.send(error(Frame.ERR_PROTOCOL, "binary frames only"))

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val bytes = ByteArray(message.remaining()).also { message.get(it) }
        if (bytes.size > RelayProtocol.MAX_PAYLOAD + 1024) return conn.send(error(Frame.ERR_TOO_LARGE, "frame too large"))
        val frame = try { Frame.decode(bytes) } catch (e: CborException) {
            return conn.send(error(Frame.ERR_PROTOCOL, e.message ?: "malformed frame"))
        }
        val state = conn.getAttachment<Connection>()
        when (frame) {
            is Frame.Register -> synchronized(state) {
                val accepted = ArrayList<ByteArray>()
                val rejected = ArrayList<ByteArray>()
                for (r in frame.registrations) {
                    val ok = state.tokens.size < RelayProtocol.MAX_TOKENS_PER_CONNECTION && when (r.token.size) {
                        RelayProtocol.CARD_TOKEN_LEN -> r.cardKey != null && r.proof != null &&
                            RelayProtocol.cardToken(r.cardKey!!).contentEquals(r.token) &&
                            RelayProtocol.verifyCardProof(keyPair, r.cardKey!!, state.nonce, r.proof!!)
                        in RelayProtocol.MIN_RANDOM_TOKEN..RelayProtocol.MAX_TOKEN -> true
                        else -> false
                    }
                    if (ok) {
                        state.tokens += hex(r.token)
                        holders[hex(r.token)] = conn
                        accepted += r.token
                    } else rejected += r.token
                }
                conn.send(Frame.Registered(accepted, rejected).encode())
            }
            is Frame.Unregister -> synchronized(state) {
                for (t in frame.tokens) if (state.tokens.remove(hex(t))) holders.remove(hex(t), conn)
            }
            is Frame.Send -> {
                if (frame.payload.size > RelayProtocol.MAX_PAYLOAD) return conn.send(error(Frame.ERR_TOO_LARGE, "payload too large"))
                val target = holders[hex(frame.to)]
                if (target != null && target.isOpen) target.send(Frame.Deliver(frame.to, frame.from, frame.payload).encode())
                else conn.send(Frame.Undeliverable(frame.to, frame.sequence).encode())
            }
            else -> conn.send(error(Frame.ERR_PROTOCOL, "not a client frame"))
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        val state = conn.getAttachment<Connection>() ?: return
        synchronized(state) { for (t in state.tokens) holders.remove(t, conn) }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        if (conn == null) started.countDown()
    }

    private fun error(code: Long, reason: String) = Frame.Error(code, reason).encode()

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
