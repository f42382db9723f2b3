/*
 * Converts between Kotlin values and CBOR bytes. Unsigned and negative integers become Long, byte
 * strings ByteArray, text String, arrays List, maps a LinkedHashMap in wire order, tags Tagged and
 * floats Double. Encoding walks the value recursively through `write` and `head`. Decoding uses
 * one `Reader` whose position cursor and item counter are shared by every nested call, and
 * `decode` then requires that the whole input was consumed.
 */
package gr.dralemex.core.age

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import kotlin.math.pow

/**
 * A small slice of CBOR. Decoding is strict: anything it cannot represent
 * throws.
 */
object MdocCbor {

    /** Decodes one CBOR item. [bytes] must be consumed exactly. */
    fun decode(bytes: ByteArray): Any? {
        // A fresh reader per call, so the position and item count start at zero.
        val r = Reader(bytes)
        val v = r.item(0)
        // Rejects any data that follows the first complete item.
        if (r.pos != bytes.size) throw AgeProofException("trailing bytes")
        return v
    }

    /** Encodes [value]. Maps are written in the order given. */
    fun encode(value: Any?): ByteArray {
        val out = ByteArrayOutputStream()
        write(out, value)
        return out.toByteArray()
    }

    /** Tag 24 — "embedded CBOR". */
    fun embed(value: Any?): Tagged = Tagged(24, encode(value))

    private fun write(out: ByteArrayOutputStream, v: Any?) {
        when (v) {
            // 0xF6, 0xF5 and 0xF4 are the CBOR simple values null, true and false.
            null -> out.write(0xF6)
            is Boolean -> out.write(if (v) 0xF5 else 0xF4)
            is Int -> writeInt(out, v.toLong())
            is Long -> writeInt(out, v)
            is ByteArray -> { head(out, 2, v.size.toLong()); out.write(v) }
            is String -> { val b = v.toByteArray(StandardCharsets.UTF_8); head(out, 3, b.size.toLong()); out.write(b) }
            is List<*> -> { head(out, 4, v.size.toLong()); v.forEach { write(out, it) } }
            is Map<*, *> -> { head(out, 5, v.size.toLong()); v.forEach { (k, x) -> write(out, k); write(out, x) } }
            is Tagged -> { head(out, 6, v.tag); write(out, v.value) }
            else -> throw AgeProofException("unsupported CBOR value ${v::class.simpleName}")
        }
    }

    private fun writeInt(out: ByteArrayOutputStream, v: Long) {
        // A negative n is written as major type 1 with argument -1 - n, e.g. -7 becomes 6 and the
        // single byte 0x26.
        if (v >= 0) head(out, 0, v) else head(out, 1, -1 - v)
    }

    private fun head(out: ByteArrayOutputStream, major: Int, arg: Long) {
        // The major type goes in the top three bits of the initial byte.
        val m = major shl 5
        when {
            // Arguments under 24 fit in the low five bits; 24 to 27 announce 1, 2, 4 or 8
            // big-endian bytes, e.g. 500 becomes info 25 followed by 0x01 0xF4.
            arg < 24 -> out.write(m or arg.toInt())
            arg <= 0xFF -> { out.write(m or 24); out.write(arg.toInt()) }
            arg <= 0xFFFF -> { out.write(m or 25); for (i in 1 downTo 0) out.write(((arg ushr (8 * i)) and 0xFF).toInt()) }
            arg <= 0xFFFF_FFFFL -> { out.write(m or 26); for (i in 3 downTo 0) out.write(((arg ushr (8 * i)) and 0xFF).toInt()) }
            else -> { out.write(m or 27); for (i in 7 downTo 0) out.write(((arg ushr (8 * i)) and 0xFF).toInt()) }
        }
    }

    /**
     * `items` counts every item decoded anywhere in the input, so MAX_ITEMS limits the total
     * rather than any single container.
     */
    private class Reader(val b: ByteArray) {
        var pos = 0
        var items = 0

        fun item(depth: Int): Any? {
            // Top level is depth 0, so up to 25 nesting levels are accepted.
            if (depth > MAX_DEPTH || ++items > MAX_ITEMS) throw AgeProofException("CBOR too complex")
            val ib = byte()
            val major = ib ushr 5
            val info = ib and 0x1F
            // Only false, true, null, undefined (also returned as null) and the three float widths
            // are understood here.
            if (major == 7) {
                return when (info) {
                    20 -> false
                    21 -> true
                    22, 23 -> null
                    25 -> halfToDouble(uint(2).toInt())
                    26 -> Float.fromBits(uint(4).toInt()).toDouble()
                    27 -> Double.fromBits(uint(8))
                    else -> throw AgeProofException("unsupported simple value")
                }
            }
            // Info 31 marks an indefinite length; 28 to 30 are reserved and fall to the `else`
            // below.
            if (info == 31) throw AgeProofException("indefinite lengths are not supported")
            val arg = when {
                info < 24 -> info.toLong()
                info == 24 -> byte().toLong()
                info == 25 -> uint(2)
                info == 26 -> uint(4)
                info == 27 -> uint(8)
                else -> throw AgeProofException("invalid CBOR")
            }
            return when (major) {
                0 -> arg
                1 -> -1 - arg
                2 -> bytes(arg)
                3 -> String(bytes(arg), StandardCharsets.UTF_8)
                // `count` caps the declared length before the list is allocated, so a header
                // announcing a huge array cannot force a huge allocation.
                4 -> List(count(arg)) { item(depth + 1) }
                // Each key is read before its value; a repeated key silently overwrites the
                // earlier entry.
                5 -> LinkedHashMap<Any?, Any?>().also { m ->
                    repeat(count(arg)) { m[key(item(depth + 1))] = item(depth + 1) }
                }
                6 -> Tagged(arg, item(depth + 1))
                else -> throw AgeProofException("invalid CBOR")
            }
        }

        /** Byte-string keys become lists so map lookups compare by content. */
        private fun key(k: Any?): Any? = if (k is ByteArray) k.toList() else k

        /**
         * A negative argument can only come from an 8-byte length with its top bit set, and is
         * rejected.
         */
        private fun count(arg: Long): Int {
            if (arg < 0 || arg > MAX_ITEMS) throw AgeProofException("CBOR too large")
            return arg.toInt()
        }

        private fun byte(): Int {
            if (pos >= b.size) throw AgeProofException("truncated CBOR")
            // Returned as 0..255 so it can be shifted without sign extension.
            return b[pos++].toInt() and 0xFF
        }

        private fun uint(n: Int): Long {
            var v = 0L
            // Big-endian: bytes 0x01 0xF4 yield 500.
            repeat(n) { v = (v shl 8) or byte().toLong() }
            return v
        }

        private fun bytes(len: Long): ByteArray {
            // Checked against the bytes remaining before any toInt conversion, so an oversized
            // length cannot wrap.
            if (len < 0 || len > b.size - pos) throw AgeProofException("truncated CBOR")
            return b.copyOfRange(pos, pos + len.toInt()).also { pos += len.toInt() }
        }

        /**
         * Half precision uses 1 sign, 5 exponent and 10 mantissa bits; 0x3C00 has exponent 15 and
         * mantissa 0, giving 1024 * 2^-10 = 1.0.
         */
        private fun halfToDouble(h: Int): Double {
            val exp = (h shr 10) and 0x1F
            val mant = h and 0x3FF
            val v = when (exp) {
                0 -> mant * 2.0.pow(-24)
                31 -> if (mant == 0) Double.POSITIVE_INFINITY else Double.NaN
                else -> (mant + 1024) * 2.0.pow(exp - 25)
            }
            return if (h and 0x8000 != 0) -v else v
        }
    }

    // The count limit and the depth limit stop a hostile input from exhausting memory.
    private const val MAX_ITEMS = 20_000
    private const val MAX_DEPTH = 24
}
