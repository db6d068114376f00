package ir.talsanor.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.Camera
import android.media.ExifInterface
import android.os.Handler
import android.os.Looper
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

/**
 * Stand-in for the camera device: one back camera mounted at 90 degrees, with torch, focus and
 * metering areas. Its scene is the image file named by the system property `camera.scene`, seen
 * upright: every 100 ms the preview hands it to the buffer callback as an NV21 frame in the
 * sensor's orientation, and takePicture hands it as a JPEG of the picture size whose EXIF
 * orientation is the rotation that the app set.
 */
@Implements(Camera::class)
class DeviceCamera : ShadowCamera() {
    @RealObject private lateinit var camera: Camera
    private val main = Handler(Looper.getMainLooper())
    private val buffers = ArrayDeque<ByteArray>()
    private var callback: Camera.PreviewCallback? = null
    private var focusing: Camera.AutoFocusCallback? = null
    private val frames = object : Runnable {
        override fun run() {
            val frame = if (callback != null && buffers.isNotEmpty()) sensorScene(parameters.previewSize) else null
            if (frame != null) callback?.onPreviewFrame(nv21(frame, buffers.removeFirst()), camera)
            main.postDelayed(this, 100)
        }
    }

    @Implementation
    override fun getParameters(): Camera.Parameters = super.getParameters().apply {
        set("flash-mode-values", "off,torch"); set("focus-mode-values", "auto,continuous-picture")
        set("whitebalance-values", "auto"); set("max-num-focus-areas", "1"); set("max-num-metering-areas", "1")
    }

    @Implementation
    override fun setPreviewCallbackWithBuffer(cb: Camera.PreviewCallback?) { super.setPreviewCallbackWithBuffer(cb); callback = cb }

    @Implementation
    override fun addCallbackBuffer(buffer: ByteArray) { buffers.addLast(buffer) }

    @Implementation
    override fun startPreview() { super.startPreview(); main.removeCallbacks(frames); main.postDelayed(frames, 100) }

    @Implementation
    override fun stopPreview() { super.stopPreview(); main.removeCallbacks(frames) }

    @Implementation
    override fun release() { stopPreview(); super.release() }

    @Implementation
    override fun autoFocus(cb: Camera.AutoFocusCallback?) {
        focusing = cb
        main.post { focusing?.let { focusing = null; it.onAutoFocus(true, camera) } }
    }

    @Implementation
    override fun cancelAutoFocus() { focusing = null }

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        main.removeCallbacks(frames)
        main.post { jpeg?.onPictureTaken(picture(), camera) }
    }

    private fun rotation() = parameters.get("rotation")?.toInt() ?: 0

    /** The scene turned into the sensor's orientation and scaled to [size], or null without a scene. */
    private fun sensorScene(size: Camera.Size): Bitmap? {
        val scene = System.getProperty("camera.scene")?.let { BitmapFactory.decodeFile(it) } ?: return null
        val turned = Bitmap.createBitmap(scene, 0, 0, scene.width, scene.height, Matrix().apply { postRotate(-displayOrientation.toFloat()) }, true)
        return Bitmap.createScaledBitmap(turned, size.width, size.height, true)
    }

    private fun picture(): ByteArray {
        val image = sensorScene(parameters.pictureSize) ?: return ByteArray(0)
        val file = File.createTempFile("picture", ".jpg")
        try {
            file.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            val orientation = when (rotation()) {
                90 -> ExifInterface.ORIENTATION_ROTATE_90; 180 -> ExifInterface.ORIENTATION_ROTATE_180
                270 -> ExifInterface.ORIENTATION_ROTATE_270; else -> ExifInterface.ORIENTATION_NORMAL
            }
            ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString()); saveAttributes() }
            return file.readBytes()
        } finally { file.delete() }
    }

    /** NV21: the full Y plane, then V and U interleaved for each 2x2 block. */
    private fun nv21(b: Bitmap, out: ByteArray): ByteArray {
        val w = b.width; val h = b.height
        val px = IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
        for (i in px.indices) {
            val c = px[i]
            out[i] = ((66 * Color.red(c) + 129 * Color.green(c) + 25 * Color.blue(c) + 128 shr 8) + 16).toByte()
        }
        for (y in 0 until h / 2) for (x in 0 until w / 2) {
            val c = px[y * 2 * w + x * 2]; val r = Color.red(c); val g = Color.green(c); val bl = Color.blue(c)
            out[w * h + y * w + x * 2] = ((112 * r - 94 * g - 18 * bl + 128 shr 8) + 128).toByte()
            out[w * h + y * w + x * 2 + 1] = ((-38 * r - 74 * g + 112 * bl + 128 shr 8) + 128).toByte()
        }
        return out
    }

    companion object {
        /** Registers the back camera; Robolectric clears its camera list after every test. */
        fun install() = addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
    }
}
