package gr.dralemex.core.age

/** A CBOR tagged value. */
data class Tagged(val tag: Long, val value: Any?) {
    override fun equals(other: Any?) =
        other is Tagged && other.tag == tag && valueEquals(value, other.value)
    /**
     * Tag only, so values equal under equals always share a hash.
     */
    override fun hashCode() = tag.hashCode()
}

/** Compares two decoded CBOR values by content: byte strings by their bytes, containers element by element. */
internal fun valueEquals(a: Any?, b: Any?): Boolean = when {
    a is ByteArray && b is ByteArray -> a.contentEquals(b)
    a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { valueEquals(a[it], b[it]) }
    a is Map<*, *> && b is Map<*, *> -> a.size == b.size && a.all { (k, v) -> b.containsKey(k) && valueEquals(v, b[k]) }
    else -> a == b
}
