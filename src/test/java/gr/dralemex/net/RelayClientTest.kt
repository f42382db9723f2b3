/*
 * Starts a WebSocket server on loopback that sends a rate-limit Error frame as soon as a client
 * opens. It then checks that RelayClient hangs up in response and calls onClosed exactly once.
 */
package gr.dralemex.net

import gr.dralemex.core.wire.RelayProtocol.Frame
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RelayClientTest {

    @Test fun anErrorFromTheRelayClosesTheSocketAndIsReportedOnce() {
        val listening = CountDownLatch(1)
        val hungUp = CountDownLatch(1)
        // Port 0 lets the system pick a free port. The latches mark when the server is listening
        // and when the client's connection closes.
        val relay = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
            override fun onStart() = listening.countDown()
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) =
                conn.send(Frame.Error(Frame.ERR_RATE_LIMIT, "slow down").encode())
            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) = hungUp.countDown()
            override fun onMessage(conn: WebSocket, message: String) {}
            override fun onError(conn: WebSocket?, ex: Exception) {}
        }
        relay.start()
        // The client connects only after onStart, so relay.port is bound.
        listening.await()
        val closes = AtomicInteger()
        val client = RelayClient("ws://127.0.0.1:${relay.port}/relay", null, object : RelayClient.Listener {
            override fun onDeliver(to: ByteArray, from: ByteArray, payload: ByteArray) {}
            override fun onClosed(reason: String) { closes.incrementAndGet() }
        })
        try {
            client.connect()
            assertTrue("the client hung up", hungUp.await(10, TimeUnit.SECONDS))
            // The pause gives any second onClosed, from the close handshake's echo, time to
            // arrive, so a count of 1 shows a single report.
            Thread.sleep(300)   // the close handshake's echo reaches the client
            assertEquals(1, closes.get())
        } finally {
            // Closing in finally stops both sides even when an assert fails.
            client.close(); relay.stop()
        }
    }
}
