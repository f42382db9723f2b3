package gr.dralemex.core.card

import gr.dralemex.core.crypto.Primitives

/** A card's short ephemeral id: the first 8 bytes of a labelled hash of its key. */
object Eid {
    const val LEN = 8
    private val LABEL = "DraleMex v1 card eid".toByteArray(Charsets.US_ASCII)

    fun of(cardKey: ByteArray): ByteArray = Primitives.hash(LABEL, cardKey).copyOf(LEN)

    /** Lowercase hex, two digits a byte. */
    fun hex(eid: ByteArray): String = eid.joinToString("") { "%02x".format(it) }
}
