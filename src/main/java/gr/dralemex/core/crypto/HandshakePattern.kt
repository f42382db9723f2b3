/*
 * Holds a fixed table of twelve Noise handshake patterns, built once in the companion and keyed by
 * name, which callers fetch through named() or the XK shortcut. Each pattern gives the static keys
 * mixed into the hash before any message and, for every message, the tokens it carries. The
 * message lists alternate sender, with the first list sent by the initiator, the second by the
 * responder, and so on.
 */
package gr.dralemex.core.crypto

/**
 * A Noise handshake pattern: the tokens each side sends ahead of the handshake and the
 * token list of every handshake message, in order.
 */
class HandshakePattern private constructor(
    val name: String,
    val initiatorPreMessage: List<Token>,
    val responderPreMessage: List<Token>,
    val messages: List<List<Token>>,
) {
    companion object {
        private val E = Token.E
        private val S = Token.S
        private val EE = Token.EE
        private val ES = Token.ES
        private val SE = Token.SE
        private val SS = Token.SS

        /**
         * associateBy keeps only the last entry for a repeated name, so each name in this list
         * must be unique for every pattern to stay reachable.
         */
        private val all = listOf(
            HandshakePattern("NN", emptyList(), emptyList(),
                listOf(listOf(E), listOf(E, EE))),
            HandshakePattern("NK", emptyList(), listOf(S),
                listOf(listOf(E, ES), listOf(E, EE))),
            HandshakePattern("NX", emptyList(), emptyList(),
                listOf(listOf(E), listOf(E, EE, S, ES))),
            HandshakePattern("XN", emptyList(), emptyList(),
                listOf(listOf(E), listOf(E, EE), listOf(S, SE))),
            HandshakePattern("XK", emptyList(), listOf(S),
                listOf(listOf(E, ES), listOf(E, EE), listOf(S, SE))),
            HandshakePattern("XX", emptyList(), emptyList(),
                listOf(listOf(E), listOf(E, EE, S, ES), listOf(S, SE))),
            HandshakePattern("KN", listOf(S), emptyList(),
                listOf(listOf(E), listOf(E, EE, SE))),
            HandshakePattern("KK", listOf(S), listOf(S),
                listOf(listOf(E, ES, SS), listOf(E, EE, SE))),
            HandshakePattern("KX", listOf(S), emptyList(),
                listOf(listOf(E), listOf(E, EE, SE, S, ES))),
            HandshakePattern("IN", emptyList(), emptyList(),
                listOf(listOf(E, S), listOf(E, EE, SE))),
            HandshakePattern("IK", emptyList(), listOf(S),
                listOf(listOf(E, ES, S, SS), listOf(E, EE, SE))),
            HandshakePattern("IX", emptyList(), emptyList(),
                listOf(listOf(E, S), listOf(E, EE, SE, S, ES))),
        ).associateBy { it.name }

        /** Looks up a supported pattern by its name, e.g. "XK". */
        fun named(name: String): HandshakePattern =
            all[name] ?: throw IllegalArgumentException("unsupported pattern $name")

        /**
         * Each read goes through named(), so it returns the same shared instance from the map
         * rather than a new copy.
         */
        val XK: HandshakePattern get() = named("XK")
    }
}
