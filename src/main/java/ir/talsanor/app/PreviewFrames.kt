/*
 * Converts one NV21 camera preview frame into an upright RGB OpenCV Mat. The raw bytes go into a
 * single-channel Mat, are color-converted, and are then rotated by the requested multiple of 90
 * degrees.
 */
package ir.talsanor.app

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object PreviewFrames {
    fun toRgb(bytes: ByteArray, width: Int, height: Int, rotation: Int): Mat {
        // NV21 holds a full-size luma plane plus chroma at half that size, so a 640x480 frame
        // needs 460800 bytes.
        require(width > 0 && height > 0 && bytes.size >= width * height * 3 / 2)
        // Height plus height/2 rows (720 rows for a 480-row frame) is the stacked NV21 layout that
        // cvtColor expects.
        val nv = Mat(height + height / 2, width, CvType.CV_8UC1)
        val rgb = Mat()
        val upright = Mat()
        try {
            nv.put(0, 0, bytes)
            Imgproc.cvtColor(nv, rgb, Imgproc.COLOR_YUV2RGB_NV21)
            // Any other value, including 0 or a negative angle, leaves the image unrotated.
            when (rotation) {
                90 -> Core.rotate(rgb, upright, Core.ROTATE_90_CLOCKWISE)
                180 -> Core.rotate(rgb, upright, Core.ROTATE_180)
                270 -> Core.rotate(rgb, upright, Core.ROTATE_90_COUNTERCLOCKWISE)
                else -> rgb.copyTo(upright)
            }
            // The caller owns the returned Mat and must release it.
            return upright
        } catch (e: Throwable) {
            // On failure the result is freed here before rethrowing, while nv and rgb are freed in
            // every case.
            upright.release()
            throw e
        } finally {
            nv.release()
            rgb.release()
        }
    }
}
