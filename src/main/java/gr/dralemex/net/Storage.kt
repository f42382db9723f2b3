/*
 * Declares a contract for storing byte arrays under string keys and finding keys by prefix.
 */
package gr.dralemex.net

/**
 * Minimal keyed byte storage.
 */
interface Storage {
    fun get(key: String): ByteArray?
    fun put(key: String, value: ByteArray)
    fun delete(key: String)
    fun keys(prefix: String): List<String>
}
