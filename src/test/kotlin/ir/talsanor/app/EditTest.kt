package ir.talsanor.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.SeekBar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditTest {
    private fun crop(a: MainActivity) = views(a.window.decorView).filterIsInstance<CropView>().single()

    /** Share of pixels that are neither near black nor near white. */
    private fun greys(b: Bitmap): Double {
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return px.count { Color.red(it) in 48..207 }.toDouble() / px.size
    }

    /** Drags corner [corner] of [v] to the normalized point, one gesture. */
    private fun drag(v: CropView, corner: Int, x: Double, y: Double) {
        v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
        val d = v.resources.displayMetrics.density
        val s = minOf((v.width - 32 * d) / v.bitmap.width, (v.height - 32 * d) / v.bitmap.height)
        val left = (v.width - v.bitmap.width * s) / 2; val top = (v.height - v.bitmap.height * s) / 2
        val now = SystemClock.uptimeMillis()
        fun at(action: Int, px: Double, py: Double) =
            v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (left + px * v.bitmap.width * s).toFloat(), (top + py * v.bitmap.height * s).toFloat(), 0))
        at(MotionEvent.ACTION_DOWN, v.corners[corner * 2], v.corners[corner * 2 + 1])
        at(MotionEvent.ACTION_MOVE, x, y); at(MotionEvent.ACTION_UP, x, y)
    }

    @Test
    fun cropDragRotateThenBlackAndWhiteSave() {
        val a = launch()
        click(a, "انتخاب از گالری")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(scene())))
        settle(a)
        drag(crop(a), 0, 0.3, 0.25)
        assertArrayEquals(doubleArrayOf(0.3, 0.25), crop(a).corners.copyOf(2), 0.01)
        // Dragging the top left corner past the bottom right would cross the quad.
        val before = crop(a).corners
        drag(crop(a), 0, 0.95, 0.95)
        assertArrayEquals(before, crop(a).corners, 0.0)
        click(a, "کل تصویر")
        assertArrayEquals(ScanEngine.fullCorners(), crop(a).corners, 0.0)
        val unturned = a.source
        click(a, "چرخش"); settle(a)
        assertEquals(1, a.rotationTurns)
        assertNotEquals(unturned, a.source)
        assertEquals(800, crop(a).bitmap.width)
        click(a, "بعدی"); settle(a)
        assertEquals("filter", a.screen)
        click(a, "سیاه‌وسفید")
        waitFor("a black and white preview") { a.preview?.let { greys(it) < 0.03 } == true }
        click(a, "تمام"); settle(a)
        val d = ScanDocument.all(app).single()
        val page = d.pages.single()
        assertEquals(2, page.filter); assertEquals(1, page.rotation)
        assertTrue(greys(BitmapFactory.decodeFile(d.rendered(page).path)) < 0.03)
    }

    @Test
    fun reEditingReplacesThePageAndNextPageOpensTheCameraAgain() {
        val d = document(Color.RED, Color.GREEN)
        val (first, second) = d.pages
        val a = open(d)
        tapPage(a, "صفحهٔ ۱")
        click(a, "بعدی"); settle(a)
        val bar = views(a.window.decorView).filterIsInstance<SeekBar>().first()
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 100, true)
        click(a, "تمام"); settle(a)
        val saved = ScanDocument.load(app, d.id)!!.pages
        assertEquals(2, saved.size)
        assertNotEquals(first.id, saved[0].id)
        assertEquals(50, saved[0].brightness)
        assertEquals(second.id, saved[1].id)
        assertFalse(d.rendered(first).exists())
        tapPage(a, "صفحهٔ ۲")
        click(a, "بعدی"); settle(a)
        click(a, "صفحهٔ بعد"); settle(a)
        assertEquals(2, ScanDocument.load(app, d.id)!!.pages.size)
        assertEquals(CameraActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
    }
}
