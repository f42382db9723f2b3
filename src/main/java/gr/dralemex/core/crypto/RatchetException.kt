/*
 * Exception type that carries only a message supplied by the caller.
 */
package gr.dralemex.core.crypto

class RatchetException(message: String) : Exception(message)
