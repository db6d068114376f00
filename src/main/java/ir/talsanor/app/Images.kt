package ir.talsanor.app

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.File
import org.opencv.core.CvType
import org.opencv.core.Mat

/** Conversions between Bitmaps and the 3-channel RGB Mats that ScanEngine works on. */
object Images {
    fun rgb(b: Bitmap): Mat {
        val pixels = IntArray(b.width * b.height)
        b.getPixels(pixels, 0, b.width, 0, 0, b.width, b.height)
        val bytes = ByteArray(pixels.size * 3)
        for (i in pixels.indices) {
            val c = pixels[i]
            bytes[i * 3] = (c shr 16).toByte(); bytes[i * 3 + 1] = (c shr 8).toByte(); bytes[i * 3 + 2] = c.toByte()
        }
        return Mat(b.height, b.width, CvType.CV_8UC3).apply { put(0, 0, bytes) }
    }

    fun bitmap(m: Mat): Bitmap {
        val bytes = ByteArray(m.cols() * m.rows() * 3)
        m.get(0, 0, bytes)
        val pixels = IntArray(m.cols() * m.rows()) {
            0xFF shl 24 or ((bytes[it * 3].toInt() and 255) shl 16) or ((bytes[it * 3 + 1].toInt() and 255) shl 8) or (bytes[it * 3 + 2].toInt() and 255)
        }
        return Bitmap.createBitmap(pixels, m.cols(), m.rows(), Bitmap.Config.ARGB_8888)
    }

    /** A quarter turn clockwise. */
    fun rotate(b: Bitmap): Bitmap = Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(90f) }, true)

    fun jpeg(b: Bitmap, f: File) {
        f.outputStream().use { check(b.compress(Bitmap.CompressFormat.JPEG, 92, it)) }
    }
}
