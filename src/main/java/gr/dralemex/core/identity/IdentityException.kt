/*
 * Exception thrown when identity bytes are malformed or their binding signature fails.
 */
package gr.dralemex.core.identity

class IdentityException(message: String) : Exception(message)
