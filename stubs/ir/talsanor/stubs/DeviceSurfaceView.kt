package ir.talsanor.stubs

import android.graphics.PixelFormat
import android.media.ImageReader
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Stand-in for the device's preview surface (Robolectric's SurfaceView has none): the holder
 * gives a valid Surface, and attaching the view tells the callbacks that it was created. Making one
 * registers the back camera of [DeviceCamera].
 */
@Implements(SurfaceView::class)
class DeviceSurfaceView : ShadowSurfaceView() {
    private val surfaceHolder = object : FakeSurfaceHolder() {
        private val valid by lazy { ImageReader.newInstance(640, 480, PixelFormat.RGBA_8888, 2).surface }
        override fun getSurface(): Surface = valid
    }

    // A preview surface comes with the camera behind it.
    init { DeviceCamera.install() }

    @Implementation
    override fun getHolder(): SurfaceHolder = surfaceHolder

    @Implementation
    override fun onAttachedToWindow() {
        surfaceHolder.callbacks.toList().forEach { it.surfaceCreated(surfaceHolder) }
    }
}
