/*
 * Loads the OpenCV native library and the corner-detection model once, then forwards detection
 * calls to DocumentDetector. ensure is synchronized and uses a volatile flag, so concurrent
 * callers initialize only once. detect calls ensure before each detection.
 */
package ir.talsanor.app

import android.content.Context
import java.io.File
import org.opencv.core.Core
import org.opencv.core.Mat

object DetectorRuntime {
    @Volatile private var ready = false

    @Synchronized
    fun ensure(c: Context) {
        if (ready) return
        System.loadLibrary("opencv_java4")
        val model = File(c.filesDir, "document-corners-v12.onnx")
        // The model is copied from assets again if it is missing or its size differs from the
        // expected byte count.
        if (!model.exists() || model.length() != 4_740_962L) {
            val tmp = File("${model.path}.tmp")
            c.assets.open("document-corners.onnx").use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
            // The copy goes to a temporary file first and is then renamed. check throws if the
            // rename fails. The flag stays false after a failure, so the next call tries again.
            check(tmp.renameTo(model))
        }
        Core.setNumThreads(2)
        DocumentDetector.load(model.path)
        ready = true
    }

    fun detect(c: Context, rgb: Mat, fast: Boolean = false, hint: DoubleArray? = null): ScanEngine.Detection {
        ensure(c)
        return DocumentDetector.detect(rgb, fast, hint)
    }
}
