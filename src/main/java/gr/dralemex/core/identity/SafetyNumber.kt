package gr.dralemex.core.identity

import gr.dralemex.core.crypto.Primitives

import java.nio.charset.StandardCharsets

/**
 * Out-of-band verification numbers.
 *
 * Both parties compute the same [between] string (order-independent) and
 * compare it over a trusted channel. It derives only from the two canonical
 * identity encodings.
 */
object SafetyNumber {
    private val LABEL = "DraleMex v1 safety number".toByteArray(StandardCharsets.US_ASCII)

    /**
     * 60-digit number displayed as twelve 5-digit groups with spaces.
     * Returns the same value for (a,b) and (b,a).
     */
    fun between(a: IdentityPublic, b: IdentityPublic): String {
        // Sorting by unsigned bytes makes the result independent of argument order.
        val encodings = listOf(a.encode(), b.encode())
            .sortedWith { x, y -> compareBytes(x, y) }
        val first = encodings[0]
        val second = encodings[1]

        // Iterated hash over the ordered pair.
        var digest = Primitives.hash(LABEL, first, second)
        // 5001 hashes in total, and each one mixes both encodings back in.
        for (i in 0 until 5000) {
            digest = Primitives.hash(digest, first, second)
        }

        // Each 5-byte chunk yields five decimal digits; rehash the block when
        // its first 30 bytes are used up.
        val digits = StringBuilder()
        var block = digest
        while (digits.length < 60) {
            // Six 5-byte chunks per block give 30 digits, so two blocks fill all 60. The hash must
            // yield at least 30 bytes.
            for (i in 0 until 30 step 5) {
                if (digits.length >= 60) break
                // This is a 40-bit big-endian value. For example, bytes 00 00 00 01 00 give 256,
                // which prints as "00256".
                val value = ((block[i].toLong() and 0xff) shl 32) or
                    ((block[i + 1].toLong() and 0xff) shl 24) or
                    ((block[i + 2].toLong() and 0xff) shl 16) or
                    ((block[i + 3].toLong() and 0xff) shl 8) or
                    (block[i + 4].toLong() and 0xff)
                digits.append("%05d".format(value % 100000))
            }
            block = Primitives.hash(block)
        }
        // 60 digits become twelve groups of five, 71 characters in all.
        return digits.chunked(5).joinToString(" ")
    }

    /** Unsigned byte-wise lexicographic ordering. */
    private fun compareBytes(x: ByteArray, y: ByteArray): Int {
        val n = minOf(x.size, y.size)
        for (i in 0 until n) {
            // Masking makes 0x80 sort after 0x7f. If one array is a prefix of the other, the
            // shorter sorts first.
            val diff = (x[i].toInt() and 0xff) - (y[i].toInt() and 0xff)
            if (diff != 0) return diff
        }
        return x.size - y.size
    }
}
