/*
 * Runs real DirectLink instances on loopback. a adds a chat with a binding, b connects to it with
 * the same binding, and a stranger connects with another binding. The test checks that only the
 * matching pair comes up, that a 3000-byte payload arrives intact, and that oversized sends and
 * sends on a chat that is down return false.
 */
package gr.dralemex.net

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectLinkTest {
    /**
     * One scheduler is shared by all links and shut down in tearDown after the links close.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val received = ConcurrentHashMap<String, ByteArray>()
    private val links = mutableListOf<DirectLink>()

    /**
     * includeLoopback lets links in this process find each other. Each link stores the last
     * payload it received under its name.
     */
    private fun link(name: String) = DirectLink(emptyList(), object : DirectLink.Listener {
        override fun onData(chatId: String, payload: ByteArray) { received[name] = payload }
        override fun onPathChanged(chatId: String, up: Boolean) {}
    }, timer, includeLoopback = true).also { it.start(); links += it }

    @After fun tearDown() { links.forEach { it.close() }; timer.shutdownNow() }

    /**
     * Polls every 20 ms and fails after 10 s.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    @Test fun peersWithTheSameBindingConnectAndSendFragments() {
        val binding = ByteArray(32) { 4 }
        val a = link("a")
        val b = link("b")
        val stranger = link("stranger")
        a.add("chat", binding)
        b.connect("chat", binding, a.candidates())
        stranger.connect("chat", ByteArray(32) { 5 }, a.candidates())
        await { a.isUp("chat") && b.isUp("chat") }
        val big = ByteArray(3000) { it.toByte() }
        assertTrue(a.send("chat", big))
        await { received["b"] != null }
        assertArrayEquals(big, received["b"])
        assertFalse(stranger.isUp("chat"))
        // One byte over FRAGMENT_LEN × MAX_FRAGMENTS is refused: send returns false rather than
        // throwing.
        assertFalse(a.send("chat", ByteArray(DirectLink.FRAGMENT_LEN * DirectLink.MAX_FRAGMENTS + 1)))
        assertFalse(stranger.send("chat", byteArrayOf(1)))
    }
}
