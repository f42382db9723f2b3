package gr.dralemex.core.crypto

/** Noise message-pattern tokens. */
enum class Token { E, S, EE, ES, SE, SS }
