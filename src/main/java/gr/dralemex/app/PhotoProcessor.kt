package gr.dralemex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Photo prep, all on-device:
 * - [normalize]: decode, orient, downscale, and re-encode to JPEG to strip
 *   metadata (EXIF/GPS) before anything is sealed or shown.
 * - [watermarked]: a tiled diagonal text watermark burned into the pixels.
 */
object PhotoProcessor {

    private const val MAX_EDGE = 1280

    /**
     * Normalize for transport: downscale to [MAX_EDGE], re-encode to JPEG 85.
     * Re-encoding through the codec drops all non-pixel metadata.
     */
    fun normalize(context: Context, uri: Uri): ByteArray {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val w = info.size.width
            val h = info.size.height
            // The scale is capped at 1.0, so images only shrink. For example, 4000×3000 gives
            // 0.32, so 1280×960.
            val scale = minOf(1.0, MAX_EDGE.toDouble() / maxOf(w, h))
            decoder.setTargetSize(
                maxOf(1, (w * scale).toInt()),
                maxOf(1, (h * scale).toInt()),
            )
            // Software allocation keeps the decoded pixels in ordinary memory rather than a
            // hardware buffer.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        return jpeg(bitmap, quality = 85)
    }

    /**
     * Build the blurred preview: shrink to 16 px wide, then scale back up in
     * steps to 360 px wide, so the recipient sees only coarse colour blobs.
     */
    fun blurred(photo: ByteArray): ByteArray {
        val src = decode(photo)
        var b = blurredScaled(src, width = 16)
        // Cheap box-blur approximation: upscale progressively, then compress.
        for (w in intArrayOf(32, 64, 128, 256, 360)) b = blurredScaled(b, w)
        return jpeg(b, quality = 70)
    }

    private fun blurredScaled(b: Bitmap, width: Int): Bitmap {
        // This keeps the aspect ratio with a floor of 1. For example, 1280×960 scaled to 16 wide
        // gives 12.
        val h = maxOf(1, b.height * width / b.width)
        return Bitmap.createScaledBitmap(b, width, h, /* filter = */ true)
    }

    /**
     * Returns a new JPEG with [text] tiled diagonally across the image,
     * repeated, rotated and semi-transparent.
     */
    fun watermarked(photo: ByteArray, text: String): ByteArray {
        // Canvas needs a mutable bitmap, so the decoded image is copied to ARGB_8888.
        val source = decode(photo).copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(source)
        // Text size follows the longer edge: 1280 px gives about 49 px.
        val textSize = maxOf(source.width, source.height) / 26f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Alpha 0x66 gives about 40% opacity; the dark shadow keeps the white text visible on
            // light areas.
            color = 0x66FFFFFF
            this.textSize = textSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(textSize / 8, 0f, 0f, 0x66000000)
        }

        // Words are spaced by their width plus two text heights; rows are four text heights apart.
        val step = paint.measureText(text) + textSize * 2
        canvas.save()
        canvas.rotate(-28f, source.width / 2f, source.height / 2f)
        // Rotation can expose corners; cover a generously enlarged area.
        val span = maxOf(source.width, source.height) * 1.5f
        var y = -span / 2
        var row = 0
        while (y < source.height + span / 2) {
            var x = -span / 2 + (row % 2) * step / 2 // stagger alternate rows
            while (x < source.width + span / 2) {
                canvas.drawText(text, x, y, paint)
                x += step
            }
            y += textSize * 4
            row++
        }
        canvas.restore()
        return jpeg(source, quality = 88)
    }

    /**
     * Unreadable bytes throw instead of returning null.
     */
    fun decode(photo: ByteArray): Bitmap =
        BitmapFactory.decodeByteArray(photo, 0, photo.size)
            ?: throw IllegalArgumentException("not an image")

    private fun jpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }
}
