/*
 * Installs a newly computed filter preview on the UI thread.
 */
package ir.talsanor.app

import android.graphics.Bitmap

internal class PreviewUpdateRunnable(private val activity: MainActivity, private val generation: Int, private val result: Bitmap) : Runnable {
    override fun run() {
        // The result is recycled and dropped when the activity is gone, has left the filter
        // screen, or has started a newer preview generation.
        if (activity.isDestroyed || activity.screen != "filter" || generation != activity.previewGeneration) { result.recycle(); return }
        // The old bitmap is recycled only after the view shows the new one.
        val old = activity.preview; activity.preview = result; activity.previewView?.setImageBitmap(result); old?.recycle()
    }
}
