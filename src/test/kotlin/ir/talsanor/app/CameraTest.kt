package ir.talsanor.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.widget.SeekBar
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private fun camera(a: MainActivity, grant: Boolean = true): CameraActivity {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(a, "اسکن با دوربین")
        return Robolectric.buildActivity(CameraActivity::class.java, shadowOf(a).peekNextStartedActivityForResult().intent).setup().get()
    }

    private fun result(a: MainActivity, cam: CameraActivity) {
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, shadowOf(cam).resultCode, shadowOf(cam).resultIntent)
        settle(a)
    }

    @Test
    fun liveOutlineThenCaptureOpensTheCropNearThePage() {
        System.setProperty("camera.scene", scene().path)
        val a = launch()
        val cam = camera(a)
        waitFor("a steady outline", Duration.ofMillis(300)) { texts(cam).contains("کادر آماده است • دکمهٔ ثبت را بزن") }
        click(cam, "نور کم")
        click(cam, "ثبت عکس")
        waitFor("the picture", Duration.ofMillis(100)) { cam.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(cam).resultCode)
        result(a, cam)
        assertEquals("crop", a.screen)
        val crop = views(a.window.decorView).filterIsInstance<CropView>().single()
        // Upright by the EXIF orientation that the camera wrote.
        assertEquals(600, crop.bitmap.width)
        assertTrue(crop.corners.joinToString(), near(PAGE, crop.corners))
        // Low light makes night the page's filter.
        click(a, "بعدی"); settle(a)
        click(a, "تمام"); settle(a)
        assertEquals(4, ScanDocument.all(app).single().pages.single().filter)
    }

    @Test
    fun controlsAndTapToFocusChangeTheCameraParameters() {
        val cam = camera(launch())
        val device = { ReflectionHelpers.getField<Camera>(cam, "camera").parameters }
        click(cam, "چراغ")
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device().flashMode)
        // Night adds 0.65 EV; the stand-in's step is 0.5.
        click(cam, "نور کم")
        assertEquals(1, device().exposureCompensation)
        click(cam, "نوردهی")
        val bar = views(dialog().window!!.decorView).filterIsInstance<SeekBar>().single()
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 40, true)
        assertEquals(5, device().exposureCompensation)
        val surface = views(cam.window.decorView).filterIsInstance<SurfaceView>().single()
        val now = SystemClock.uptimeMillis()
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, surface.width / 2f, surface.height / 4f, 0))
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, device().focusMode)
        assertEquals(1, device().focusAreas.size)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(cam).contains("فوکوس آماده است"))
    }

    @Test
    fun refusedPermissionShowsTheMessageAndACancelledCameraChangesNothing() {
        val a = launch()
        val cam = camera(a, grant = false)
        cam.onRequestPermissionsResult(80, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(dialog().message().startsWith("برای گرفتن عکس، اجازهٔ دوربین لازم است."))
        press(dialog())
        assertTrue(cam.isFinishing)
        result(a, cam)
        assertEquals("home", a.screen)
        assertEquals(0, File(app.cacheDir, "capture").listFiles()!!.size)
    }
}
