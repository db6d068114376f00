package ir.talsanor.app

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import java.util.UUID

object Exports {
    fun pdf(c: Context, d: ScanDocument, a4: Boolean): File {
        require(d.pages.isNotEmpty())
        // A short random suffix keeps repeated exports of the same title from overwriting each
        // other.
        val out = File(File(c.cacheDir, "exports").apply { mkdirs() }, "${safeName(d.title)}-${UUID.randomUUID().toString().take(6)}.pdf")
        val pages = d.pages.map {
            val f = d.rendered(it)
            // Only the image size is needed, so decode bounds without pixels
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.path, bounds)
            JpegPdf.Page(f, bounds.outWidth, bounds.outHeight)
        }
        JpegPdf.write(out, pages, a4)
        return out
    }

    fun image(c: Context, d: ScanDocument, index: Int): File {
        val p = d.pages[index]
        val out = File(File(c.cacheDir, "exports").apply { mkdirs() }, "${safeName(d.title)}-${index + 1}-${UUID.randomUUID().toString().take(6)}.jpg")
        d.rendered(p).copyTo(out, true)
        return out
    }

    fun images(c: Context, d: ScanDocument): ArrayList<File> {
        val dir = File(c.cacheDir, "exports").apply { mkdirs() }
        val token = UUID.randomUUID().toString().take(6)
        // One token is shared by every page so a single export's files stay together and are
        // numbered from 1.
        return ArrayList(d.pages.mapIndexed { i, p -> File(dir, "${safeName(d.title)}-$token-${i + 1}.jpg").also { d.rendered(p).copyTo(it, true) } })
    }

    /**
     * Swaps characters not allowed in file names and control characters for "_", caps at 90 chars,
     * and falls back to "TalsaNor" when blank.
     */
    fun safeName(s: String) = s.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").take(90).ifBlank { "TalsaNor" }
}
