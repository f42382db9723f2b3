/*
 * An exception type that carries only a message string, with no cause.
 */
package gr.dralemex.core.card

class CardFormatException(message: String) : Exception(message)
