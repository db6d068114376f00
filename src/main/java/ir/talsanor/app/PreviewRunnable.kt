package ir.talsanor.app

import android.graphics.Bitmap
import org.opencv.core.Mat

/**
 * Filters a copy of the preview bitmap off the main thread and posts the result, or the failure, back to
 * [activity] on the UI thread. The copy is recycled as soon as it has been converted and filtered.
 */
internal class PreviewRunnable(
    private val copy: Bitmap,
    private val mode: Int,
    private val brightness: Int,
    private val contrast: Int,
    private val activity: MainActivity,
    private val generation: Int,
) : Runnable {
    override fun run() {
        try {
            val rgb: Mat = Images.rgb(copy)
            // Released and recycled even when filtering throws, so a failure leaks neither the
            // native matrix nor the bitmap copy.
            val out: Mat = try {
                ScanEngine.filter(rgb, mode, brightness, contrast)
            } finally {
                rgb.release()
                copy.recycle()
            }
            val result = try {
                Images.bitmap(out)
            } finally {
                out.release()
            }
            activity.runOnUiThread(PreviewUpdateRunnable(activity, generation, result))
        } catch (e: Throwable) {
            // Any Throwable, out-of-memory included, ends in an error post rather than escaping
            // the worker thread.
            activity.runOnUiThread(PreviewFailedRunnable(activity))
        }
    }
}
