package ir.talsanor.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetectionTest {
    @Test
    fun theClassicalEngineFindsThePageWhenTheNetworkProposesNothing() {
        DetectorRuntime.ensure(app)
        val rgb = Images.rgb(BitmapFactory.decodeFile(scene().path))
        assertNull(DocumentDetector.neural(rgb))
        val found = DetectorRuntime.detect(app, rgb)
        assertTrue(found.found)
        assertTrue(found.corners.joinToString(), near(PAGE, found.corners))
    }

    @Test
    fun imagesKeepRgbOrderAndTurnClockwise() {
        DetectorRuntime.ensure(app)
        val b = Bitmap.createBitmap(intArrayOf(Color.RED, Color.BLUE), 2, 1, Bitmap.Config.ARGB_8888)
        val m = Images.rgb(b)
        assertArrayEquals(doubleArrayOf(255.0, 0.0, 0.0), m.get(0, 0), 0.0)
        assertEquals(Color.BLUE, Images.bitmap(m).getPixel(1, 0))
        val turned = Images.rotate(b)
        assertEquals(listOf(Color.RED, Color.BLUE), listOf(turned.getPixel(0, 0), turned.getPixel(0, 1)))
    }
}
