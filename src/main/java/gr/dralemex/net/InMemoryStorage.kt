/*
 * Holds byte arrays under string keys in a concurrent map, copying on every put and get so callers
 * never share an array with the store.
 */
package gr.dralemex.net

import java.util.concurrent.ConcurrentHashMap

/** Process-lifetime storage; values are copied in and out. */
class InMemoryStorage : Storage {
    private val map = ConcurrentHashMap<String, ByteArray>()
    override fun get(key: String): ByteArray? = map[key]?.copyOf()
    override fun put(key: String, value: ByteArray) {
        map[key] = value.copyOf()
    }

    override fun delete(key: String) {
        map.remove(key)
    }

    /**
     * Returns the matching keys in sorted order; an empty prefix matches every key.
     */
    override fun keys(prefix: String): List<String> = map.keys.filter { it.startsWith(prefix) }.sorted()
}
