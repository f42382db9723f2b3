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
