/*
 * Turns Kotlin values into CBOR bytes and back. encode walks the value recursively through write,
 * which emits each header through head. decode runs one Reader over the whole array; the Reader
 * advances pos and counts every item against MAX_ITEMS. Both directions use compareBytes, so the
 * writer and the reader agree on map key order.
 */
package gr.dralemex.core.wire

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * Minimal deterministic CBOR: the subset DraleMex's wire format needs.
 * Values: Long (ints), ByteArray (bytes), String (text), List, Map (integer
 * keys only), null, Boolean. Canonical: shortest-form headers, maps written
 * with encoded keys ordered by length first, then bytewise; no floats, no tags.
 * The decoder is strict — non-canonical encodings are rejected, so a frame has
 * exactly one byte representation.
 */
object Cbor {

    fun encode(value: Any?): ByteArray {
        val out = ByteArrayOutputStream()
        write(out, value)
        return out.toByteArray()
    }

    fun decode(bytes: ByteArray): Any? {
        val r = Reader(bytes)
        val v = r.item(0)
        // Extra bytes after a valid first item are rejected, so a frame cannot have a longer
        // encoding than the one it decodes from.
        if (r.pos != bytes.size) throw CborException("trailing bytes")
        return v
    }

    private fun write(out: ByteArrayOutputStream, v: Any?) {
        when (v) {
            // 0xf6, 0xf5 and 0xf4 are major type 7 with info 22, 21 and 20, which are the only
            // major-7 values the Reader accepts.
            null -> out.write(0xf6)
            is Boolean -> out.write(if (v) 0xf5 else 0xf4)
            is Int -> writeInt(out, v.toLong())
            is Long -> writeInt(out, v)
            is ByteArray -> { head(out, 2, v.size.toLong()); out.write(v) }
            is String -> {
                val b = v.toByteArray(Charsets.UTF_8)
                head(out, 3, b.size.toLong()); out.write(b)
            }
            is List<*> -> {
                head(out, 4, v.size.toLong())
                for (item in v) write(out, item)
            }
            is Map<*, *> -> {
                head(out, 5, v.size.toLong())
                // Canonical order of the encoded keys: length first, then bytewise.
                val entries = v.map { (k, value) ->
                    val key = (k as? Number)?.toLong()
                        ?: throw CborException("map keys must be integers")
                    // Each key is encoded on its own so that sorting compares the exact header
                    // bytes. For example, 10 (0x0a) comes before -1 (0x20), and both come before
                    // 100 (0x18 0x64) because 100 is longer.
                    encode(key) to value
                }.sortedWith { a, b -> compareBytes(a.first, b.first) }
                for ((k, value) in entries) {
                    out.write(k)
                    write(out, value)
                }
            }
            else -> throw CborException("unsupported type ${v::class.simpleName}")
        }
    }

    private fun writeInt(out: ByteArrayOutputStream, v: Long) {
        // Negative values use major type 1 with argument -1 - v, so -1 encodes as 0x20 and -25 as
        // 0x38 0x18.
        if (v >= 0) head(out, 0, v) else head(out, 1, -1 - v)
    }

    private fun head(out: ByteArrayOutputStream, major: Int, arg: Long) {
        val m = major shl 5
        when {
            // The shortest form is picked: 0–23 inline, otherwise 1, 2, 4 or 8 big-endian bytes
            // after info 24–27. For example, 500 under major 0 becomes 0x19 0x01 0xf4.
            arg < 24 -> out.write(m or arg.toInt())
            arg <= 0xffL -> { out.write(m or 24); out.write(arg.toInt()) }
            arg <= 0xffffL -> { out.write(m or 25); (1 downTo 0).forEach { out.write((arg ushr (8 * it)).toInt() and 0xff) } }
            arg <= 0xffffffffL -> { out.write(m or 26); (3 downTo 0).forEach { out.write((arg ushr (8 * it)).toInt() and 0xff) } }
            else -> { out.write(m or 27); (7 downTo 0).forEach { out.write((arg ushr (8 * it)).toInt() and 0xff) } }
        }
    }

    /** Shorter arrays sort first; equal lengths compare as unsigned bytes. */
    private fun compareBytes(a: ByteArray, b: ByteArray): Int {
        // Sizes are never negative, so this subtraction cannot overflow.
        if (a.size != b.size) return a.size - b.size
        for (i in a.indices) {
            val c = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
            if (c != 0) return c
        }
        return 0
    }

    /** Guards against maliciously nested inputs blowing the stack. */
    const val MAX_DEPTH = 16
    /** Guards against a header like `0x9b 0xffff…` forcing a MAX_VALUE-sized
     *  allocation before any byte is read. */
    const val MAX_ITEMS = 10_000

    private class Reader(val b: ByteArray) {
        var pos = 0
        /**
         * items counts every decoded item, including map keys and nested items, across the whole
         * input rather than per container.
         */
        var items = 0

        fun item(depth: Int): Any? {
            if (depth > MAX_DEPTH) throw CborException("nesting too deep")
            // Because the count is cumulative, a list that declares 10,000 empty lists fails on
            // its last element: that element is item 10,001.
            if (++items > MAX_ITEMS) throw CborException("too many items")
            val initial = byte()
            val major = initial ushr 5
            val info = initial and 0x1f

            // Simple values are handled before argument because info 20–22 is the value itself.
            // Floats and other simple values are refused.
            if (major == 7) {
                return when (info) {
                    20 -> false
                    21 -> true
                    22 -> null
                    else -> throw CborException("unsupported simple value or float")
                }
            }

            val arg = argument(info)
            return when (major) {
                // An 8-byte argument of 2^63 or more reads as a negative Long: the value would be
                // wrong, and -1 - arg would not fit.
                0 -> arg.also { if (it < 0) throw CborException("integer out of range") }
                1 -> {
                    if (arg < 0) throw CborException("integer out of range")
                    -1 - arg
                }
                2 -> bytes(arg)
                // The REPORT actions make malformed UTF-8 an error instead of replacement
                // characters, so accepted text re-encodes to the same bytes.
                3 -> try {
                    StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes(arg)))
                        .toString()
                } catch (e: CharacterCodingException) {
                    throw CborException("invalid UTF-8")
                }
                // count caps the declared length before List allocates any storage.
                4 -> List(count(arg)) { item(depth + 1) }
                5 -> {
                    val n = count(arg)
                    val map = LinkedHashMap<Long, Any?>()
                    var previousKey: ByteArray? = null
                    repeat(n) {
                        // The start offset is kept so the raw key bytes can be compared in the
                        // same encoded form the writer sorts by.
                        val keyStart = pos
                        val key = item(depth + 1) as? Long
                            ?: throw CborException("map keys must be integers")
                        val keyBytes = b.copyOfRange(keyStart, pos)
                        // Keys must appear in strictly ascending canonical order.
                        previousKey?.let {
                            // A result of 0 also fails, so a repeated key is rejected as well as
                            // an out-of-order one.
                            if (compareBytes(it, keyBytes) >= 0)
                                throw CborException("map keys not in canonical order")
                        }
                        previousKey = keyBytes
                        map[key] = item(depth + 1)
                    }
                    map
                }
                else -> throw CborException("unsupported major type $major")
            }
        }

        /** Reads a count/length, rejecting anything beyond MAX_ITEMS. */
        private fun count(arg: Long): Int {
            // A negative arg comes from an 8-byte argument with its top bit set.
            if (arg < 0 || arg > MAX_ITEMS) throw CborException("too many items")
            return arg.toInt()
        }

        private fun argument(info: Int): Long {
            if (info < 24) return info.toLong()
            return when (info) {
                // Each longer form must hold a value that would not fit a shorter one. For
                // example, 0x18 0x05 fails because 5 fits inline.
                24 -> byte().toLong().also { if (it < 24) throw CborException("non-canonical integer") }
                25 -> uint(2).also { if (it <= 0xff) throw CborException("non-canonical integer") }
                26 -> uint(4).also { if (it <= 0xffff) throw CborException("non-canonical integer") }
                // Values of 2^63 or more read as negative and pass this check; the major-type
                // branches or count reject them afterwards.
                27 -> uint(8).also { if (it in 0..0xffffffffL) throw CborException("non-canonical integer") }
                else -> throw CborException("indefinite lengths are not allowed")
            }
        }

        private fun byte(): Int {
            if (pos >= b.size) throw CborException("truncated")
            return b[pos++].toInt() and 0xff
        }

        private fun uint(n: Int): Long {
            var v = 0L
            repeat(n) { v = (v shl 8) or byte().toLong() }
            return v
        }

        private fun bytes(len: Long): ByteArray {
            // The comparison is done in Long arithmetic and before copying, so an oversized length
            // fails without allocating memory.
            if (len < 0 || len > b.size - pos) throw CborException("truncated")
            val out = b.copyOfRange(pos, pos + len.toInt())
            pos += len.toInt()
            return out
        }
    }
}
