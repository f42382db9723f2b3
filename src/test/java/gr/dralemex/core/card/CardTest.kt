/*
 * Tests DiscoveryCard encoding, proximity buckets and the pruning of AppState's nearby list.
 */
package gr.dralemex.core.card

import gr.dralemex.app.AppState
import gr.dralemex.core.crypto.DhKeyPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Shares one card across both tests, with a tagline clamped from 50 two-byte "é" characters.
 */
class CardTest {
    private val card = DiscoveryCard(1, DhKeyPair.generate().public, -5, ByteArray(5) { 2 }, ByteArray(9) { 3 },
        byteArrayOf(7), DiscoveryCard.clampTagline("é".repeat(50)))

    @Test fun cardsRoundTripAndBadBytesAreRejected() {
        // 50 × 2 = 100 UTF-8 bytes are clamped to 80, so 40 characters remain.
        assertEquals(80, card.tagline.toByteArray().size)
        val bytes = card.encode()
        assertEquals(card, DiscoveryCard.decode(bytes))
        // A truncated copy, one extra byte, a replaced first byte and an empty array must all be
        // rejected.
        for (bad in listOf(bytes.copyOf(bytes.size - 1), bytes + 0, byteArrayOf(2) + bytes.copyOfRange(1, bytes.size), ByteArray(0))) {
            assertThrows(CardFormatException::class.java) { DiscoveryCard.decode(bad) }
        }
        assertEquals(listOf(ProximityBucket.CLOSE, ProximityBucket.NEARBY, ProximityBucket.FAR),
            listOf(-60, -80, -81).map { ProximityBucket.of(it) })
    }

    @Test fun nearbyCardsArePrunedAfterTwoMinutesUnlessFromACode() {
        val code = DiscoveryCard(0, DhKeyPair.generate().public, 1, ByteArray(5), ByteArray(9), null, "")
        val stale = DiscoveryCard(0, DhKeyPair.generate().public, 2, ByteArray(5), ByteArray(9), null, "")
        AppState.nearby.value = emptyMap()
        AppState.heard(card, ProximityBucket.NEARBY, 1_000)
        AppState.heard(stale, ProximityBucket.FAR, 999)
        AppState.addFromCode(code, 0)
        // At 121,000 the card heard at 1,000 is exactly 120,000 ms old and stays, the one at 999
        // is 1 ms older and goes, and the code card stays despite time 0.
        AppState.prune(121_000)
        assertEquals(setOf(Eid.hex(card.eid), Eid.hex(code.eid)), AppState.nearby.value.keys)
        // Clears the shared nearby map so other tests start empty.
        AppState.nearby.value = emptyMap()
    }
}
