/*
 * Drives MainActivity through its export paths under Robolectric: a PDF sent through a chooser or
 * written to a place the user picks, JPEG pages shared all at once or one at a time, and pages
 * saved to the MediaStore gallery. Each test builds a two-page document of solid colours with
 * document(), opens it, taps labelled views, and checks the intents, streams and toasts that
 * result. Gallery replaces the MediaStore provider so saved rows and bytes can be inspected.
 * sent() and pdf() must follow a click that starts a chooser or the PDF dialogs.
 */
package ir.talsanor.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    /** The gallery's side of MediaStore: each insert is a row and a file. */
    class Gallery : ContentProvider() {
        /**
         * Copies of every inserted ContentValues; a row's index is the last path segment of the
         * URI that insert returns, and update uses that same index.
         */
        val rows = ArrayList<ContentValues>()
        /**
         * Files are keyed by last path segment only, so bytes(i) finds what the app wrote through
         * the URI for row i, whatever that URI's base path.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, "gallery-" + uri.lastPathSegment)
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri { rows.add(ContentValues(values)); return Uri.withAppendedPath(uri, "${rows.size - 1}") }
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?): Int { rows[uri.lastPathSegment!!.toInt()].putAll(values); return 1 }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        fun bytes(i: Int) = file(Uri.parse("x/$i")).readBytes()
    }

    private fun sent(a: MainActivity): Intent {
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent must grant read access so the receiving app can open the content URI.
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also { assertTrue(it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0) }
    }

    /**
     * In these tests, item 0 of the first dialog picks image proportions and item 1 picks A4.
     * settle waits for rendering to finish before then picks send (0) or save (1) in the next
     * dialog.
     */
    private fun pdf(a: MainActivity, item: Int, then: Int) { click(a, "PDF"); pick(dialog(), item); settle(a); pick(dialog(), then) }

    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    @Test
    fun pdfOnA4IsSentAndAtImageProportionsSavedToAChosenPlace() {
        val a = open(document(Color.RED, Color.GREEN))
        pdf(a, 1, 0)
        val send = sent(a)
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
        val a4 = read(send.getParcelableExtra(Intent.EXTRA_STREAM)!!).toString(Charsets.ISO_8859_1)
        assertTrue(a4.startsWith("%PDF-1.4"))
        // A4 in points is 595 x 842, and two MediaBoxes means one per page.
        assertEquals(2, Regex("/MediaBox \\[0 0 595.0000 842.0000]").findAll(a4).count())
        pdf(a, 0, 1)
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(102 to Intent.ACTION_CREATE_DOCUMENT, request.requestCode to request.intent.action)
        val chosen = File(app.cacheDir, "chosen.pdf")
        // The picker result carries a file URI, which the app writes the PDF to.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        val own = chosen.readBytes()
        assertArrayEquals(a.exportFile!!.readBytes(), own)
        // Image proportions keep the height at 842, so the 300x400 pages are 842 * 300 / 400 =
        // 631.5 wide.
        assertEquals(2, Regex("/MediaBox \\[0 0 631.5000 842.0000]").findAll(own.toString(Charsets.ISO_8859_1)).count())
        assertEquals("PDF ذخیره شد", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pagesAreSharedAsJpegAllOrOne() {
        val d = document(Color.RED, Color.GREEN)
        val a = open(d)
        click(a, "ارسال تصاویر")
        val all = sent(a)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, all.action)
        val uris = all.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        uris.zip(listOf(Color.RED, Color.GREEN)).forEachIndexed { i, (uri, colour) ->
            assertEquals("image/jpeg", app.contentResolver.getType(uri))
            app.contentResolver.query(uri, null, null, null, null)!!.use {
                // Names end in the 1-based page number, which ties the URI list to page order.
                it.moveToFirst(); assertTrue(it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)).endsWith("-${i + 1}.jpg"))
            }
            val b = read(uri).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            // JPEG is lossy, so only the red channel is checked, within 8. That still tells the
            // red page (255) from the green one (0).
            assertTrue(Color.red(b.getPixel(5, 5)) - Color.red(colour) in -8..8)
        }
        // Index 1 is the second page's own share button, in view-tree order.
        assertTrue(views(a.window.decorView).filter { it.contentDescription == "ارسال این صفحه" }[1].performClick())
        val one = sent(a)
        assertEquals(Intent.ACTION_SEND, one.action)
        // A single page is sent as its rendered file, byte for byte.
        assertArrayEquals(d.rendered(d.pages[1]).readBytes(), read(one.getParcelableExtra(Intent.EXTRA_STREAM)!!))
    }

    @Test
    fun pagesAreSavedToTheGallery() {
        // Registered under the MediaStore authority, Gallery receives the app's inserts in place
        // of the system gallery.
        val gallery = Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val d = document(Color.RED, Color.GREEN)
        val a = open(d)
        click(a, "ذخیره در گالری"); settle(a)
        assertEquals("۲ صفحه در گالری ذخیره شد", ShadowToast.getTextOfLatestToast())
        // Each row must end up not pending, whether IS_PENDING was set at insert or by a later
        // update.
        assertEquals(listOf(0, 0), gallery.rows.map { it.getAsInteger(MediaStore.Images.Media.IS_PENDING) })
        // Row i's file must hold page i's rendered bytes, so rows are expected in page order.
        d.pages.forEachIndexed { i, p -> assertArrayEquals(d.rendered(p).readBytes(), gallery.bytes(i)) }
    }
}
