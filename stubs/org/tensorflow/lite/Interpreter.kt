// Stand-in for TensorFlow Lite's Interpreter: the real one's native library runs on Android
// only. It checks the input the way the bundled classifier would take it and answers neutral.
package org.tensorflow.lite

import java.nio.ByteBuffer

class Interpreter(@Suppress("UNUSED_PARAMETER") model: ByteBuffer, @Suppress("UNUSED_PARAMETER") options: Options) {

    class Options {
        fun setNumThreads(threads: Int): Options = this
    }

    /** Takes one 224x224x3 float32 image and fills the one output row: neutral 1, the rest 0. */
    fun run(input: Any, output: Any) {
        require(input is ByteBuffer && input.remaining() == 224 * 224 * 3 * 4) { "expected one 224x224x3 float32 image" }
        @Suppress("UNCHECKED_CAST")
        val rows = output as? Array<FloatArray>
        require(rows != null && rows.size == 1 && rows[0].size == 5) { "expected one row of five scores" }
        rows[0].fill(0f)
        rows[0][2] = 1f
    }
}
