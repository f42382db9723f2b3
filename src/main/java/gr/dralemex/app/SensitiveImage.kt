/*
 * Scores a photo by decoding it, scaling it to 224 by 224, packing its RGB channels into a float
 * buffer and running a TFLite interpreter that is built on first use and kept for later calls.
 * check is synchronized, so the shared interpreter is created once and never runs on two threads
 * at once. The five outputs are wrapped in Scores, which adds two of them into explicit and
 * compares that sum with THRESHOLD.
 */
package gr.dralemex.app

import android.content.Context
import android.graphics.Bitmap
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

/**
 * On-device sensitivity check of a photo with a bundled TFLite classifier.
 */
class SensitiveImage(private val context: Context) {

    private var interpreter: Interpreter? = null

    /** Returns the classifier's five scores for the photo. The model is loaded on first use. */
    @Synchronized
    @Throws(IOException::class)
    fun check(photo: ByteArray): Scores {
        // On the first call the model asset is memory-mapped and the interpreter cached; if
        // loading throws, the field stays null and the next call tries again.
        val model = interpreter ?: Interpreter(loadModel(), Interpreter.Options().setNumThreads(2))
            .also { interpreter = it }

        // Scaling ignores aspect ratio, so a 448 by 224 photo is squeezed, with filtering, into
        // the square input.
        val bitmap = Bitmap.createScaledBitmap(PhotoProcessor.decode(photo), SIZE, SIZE, true)
        val pixels = IntArray(SIZE * SIZE)
        bitmap.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE)

        // Float32 NHWC pixels scaled to [0,1].
        val input = ByteBuffer.allocateDirect(SIZE * SIZE * 3 * 4).order(ByteOrder.nativeOrder())
        // Each ARGB pixel gives three floats in R, G, B order and alpha is dropped; for example
        // 0xFF804020 becomes 128/255 ≈ 0.502, 64/255 ≈ 0.251 and 32/255 ≈ 0.125.
        for (p in pixels) {
            input.putFloat(((p shr 16) and 0xFF) / 255f)   // R
            input.putFloat(((p shr 8) and 0xFF) / 255f)    // G
            input.putFloat((p and 0xFF) / 255f)            // B
        }

        val out = Array(1) { FloatArray(5) }
        // The puts leave the position at capacity, so rewind sets it back to zero for the
        // interpreter to read from the start; out is one batch row of five scores.
        model.run(input.rewind(), out)
        return Scores(out[0][0], out[0][1], out[0][2], out[0][3], out[0][4])
    }

    @Throws(IOException::class)
    private fun loadModel(): ByteBuffer {
        // The asset may sit inside a larger file, so only the region from startOffset for
        // declaredLength is mapped; a Java mapping stays valid after its channel is closed.
        context.assets.openFd(MODEL).use { fd ->
            FileInputStream(fd.fileDescriptor).channel.use { ch ->
                return ch.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
            }
        }
    }

    class Scores(val drawings: Float, val hentai: Float, val neutral: Float, val porn: Float, val sexy: Float) {
        /**
         * For example, porn 0.25 plus hentai 0.2 gives 0.45, which is at least 0.4, so
         * needsWarning is true.
         */
        val explicit: Float get() = porn + hentai
        /** True when the explicit score reaches [THRESHOLD]. */
        val needsWarning: Boolean get() = explicit >= THRESHOLD

        override fun toString() = "drawings=%.2f hentai=%.2f neutral=%.2f porn=%.2f sexy=%.2f".format(
            drawings, hentai, neutral, porn, sexy,
        )
    }

    companion object {
        const val THRESHOLD = 0.4f

        private const val MODEL = "nsfw_mobilenet_v2_140_224.tflite"
        private const val SIZE = 224
    }
}
