package ir.talsanor.app

import android.graphics.Color
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    private fun ids(d: ScanDocument) = ScanDocument.load(app, d.id)!!.pages.map { it.id }

    private fun menu(a: MainActivity, page: Int, item: Int) {
        assertTrue(views(a.window.decorView).filter { it.contentDescription == "گزینه‌های صفحه" }[page].performClick())
        pick(dialog(), item)
    }

    @Test
    fun homeListsDocumentsNewestFirstAndOpensOne() {
        val old = document(Color.RED)
        File(old.dir, "document.json").setLastModified(1_000_000_000_000)
        val new = document(Color.GREEN, Color.BLUE).apply { title = "تازه"; save() }
        ScanDocument.create(app)
        val a = launch()
        assertEquals("home", a.screen)
        assertTrue(views(a.window.decorView).any { it is ScannerArt })
        val listed = texts(a).filter { it.endsWith(" صفحه") }
        assertEquals(listOf("تازه\n۲ صفحه", "${old.title}\n۱ صفحه"), listed)
        click(a, "تازه\n۲ صفحه")
        assertEquals("document", a.screen)
        assertTrue(texts(a).containsAll(listOf("تازه", "صفحهٔ ۱", "صفحهٔ ۲")))
    }

    @Test
    fun pagesMoveUpAndDownAndAreDeletedOnlyAfterConfirming() {
        val d = document(Color.RED, Color.GREEN, Color.BLUE)
        val (r, g, b) = d.pages.map { it.id }
        val a = open(d)
        menu(a, 0, 0)
        assertEquals(listOf(r, g, b), ids(d))
        menu(a, 0, 1)
        assertEquals(listOf(g, r, b), ids(d))
        menu(a, 2, 0)
        assertEquals(listOf(g, b, r), ids(d))
        val gone = d.pages.first { it.id == g }
        menu(a, 0, 2)
        assertEquals(listOf(g, b, r), ids(d))
        press(dialog())
        assertEquals(listOf(b, r), ids(d))
        assertFalse(d.rendered(gone).exists() || File(d.dir, gone.source).exists())
        assertEquals(listOf("صفحهٔ ۱", "صفحهٔ ۲"), texts(a).filter { it.startsWith("صفحهٔ") })
    }

    @Test
    fun renameStoresTheTrimmedTitleAndABlankOneFallsBack() {
        val d = document(Color.RED)
        val a = open(d)
        for ((typed, title) in listOf("  فاکتور خرید  " to "فاکتور خرید", "   " to "سند بدون نام")) {
            click(a, ScanDocument.load(app, d.id)!!.title)
            views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(typed)
            press(dialog())
            assertEquals(title, ScanDocument.load(app, d.id)!!.title)
            assertTrue(texts(a).contains(title))
        }
    }

    @Test
    fun aRestartReopensThePageEditInProgress() {
        val d = document(Color.RED, Color.GREEN)
        val a = open(d)
        tapPage(a, "صفحهٔ ۲")
        assertEquals("crop", a.screen)
        val again = launch()
        settle(again)
        assertEquals("crop", again.screen)
        assertEquals(1, again.editing)
        assertEquals(d.pages[1].source, again.source!!.name)
    }
}
