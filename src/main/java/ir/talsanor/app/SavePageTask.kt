/*
 * Background render of one page: the bitmap is converted, filtered by ScanEngine with the given
 * mode, brightness and contrast, and written as a JPEG to file. It returns a ScanPage that refers
 * to the input source by name.
 */
package ir.talsanor.app

import android.graphics.Bitmap
import java.io.File

internal class SavePageTask(private val bitmap: Bitmap, private val mode: Int, private val brightness: Int, private val contrast: Int, private val file: File, private val id: String, private val input: File, private val corners: DoubleArray, private val activity: MainActivity) : () -> ScanPage {
    override fun invoke(): ScanPage {
        val rgb = Images.rgb(bitmap); val out = try { ScanEngine.filter(rgb, mode, brightness, contrast) } finally { rgb.release() }
        // Nested finally blocks release each intermediate even when filtering, conversion or
        // writing throws.
        try { val render = Images.bitmap(out); try { Images.jpeg(render, file) } finally { render.recycle() } } finally { out.release() }
        return ScanPage(id, input.name, corners, mode, brightness, contrast, activity.rotationTurns)
    }
}
