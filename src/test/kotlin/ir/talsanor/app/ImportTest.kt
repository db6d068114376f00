/*
 * Checks importing several files at once from the gallery. The picker result holds two scene
 * photos with a text file between them. Each image goes through the crop screen and a save step,
 * while the text file only raises an error dialog. The result must be one document whose two pages
 * keep the original bytes in pick order, with detected corners near PAGE.
 */
package ir.talsanor.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    @Test
    fun picksSeveralInOrderAndReportsOneThatIsNoImage() {
        val first = scene("first.jpg", 12)
        val text = File(app.cacheDir, "notes.txt").apply { writeText("no image") }
        val second = scene("second.jpg", 8)
        val a = launch()
        click(a, "انتخاب از گالری")
        val request = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val clip = ClipData.newRawUri(null, Uri.fromFile(first)).apply {
            addItem(ClipData.Item(Uri.fromFile(text))); addItem(ClipData.Item(Uri.fromFile(second)))
        }
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // The first image is saved with the next-page button and the second with the finishing
        // one. Only two rounds run, so the text file must not reach the crop screen.
        for (save in listOf("صفحهٔ بعد", "تمام")) {
            settle(a)
            assertEquals("crop", a.screen)
            click(a, "بعدی"); settle(a)
            click(a, save); settle(a)
        }
        assertTrue(ShadowDialog.getShownDialogs().any { it.message() == "این فایل تصویر نیست یا خوانده نشد." })
        assertEquals("document", a.screen)
        val d = ScanDocument.all(app).single()
        assertEquals(2, d.pages.size)
        listOf(first, second).forEachIndexed { i, f ->
            assertArrayEquals(f.readBytes(), File(d.dir, d.pages[i].source).readBytes())
            // The joined corners are the failure message, and each must lie within 0.04 of PAGE.
            assertTrue(d.pages[i].corners.joinToString(), near(PAGE, d.pages[i].corners))
        }
    }
}
