/*
 * An exception that carries only a message and adds no other fields.
 */
package gr.dralemex.core.session

class HandshakeFailedException(message: String) : Exception(message)
