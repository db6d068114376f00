/*
 * Stores a scanned document as a directory under the app's files dir, holding a JSON manifest of
 * its title and pages plus one rendered JPEG per page. create makes a fresh random directory and
 * writes the manifest at once. load rebuilds a document from a directory name, and all lists the
 * stored ones newest first. Title and page changes reach disk only when save is called again.
 */
package ir.talsanor.app

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ScanDocument(
    val dir: File,
    var title: String,
    val pages: MutableList<ScanPage> = mutableListOf()
) {
    /**
     * The directory name doubles as the id that load accepts.
     */
    val id: String get() = dir.name

    fun rendered(p: ScanPage) = File(dir, "${p.id}.jpg")

    fun save() {
        dir.mkdirs()
        val j = JSONObject().put("title", title).put("pages", JSONArray(pages.map(ScanPage::json)))
        val f = File(dir, "document.json")
        // Temp-file rename is the commit point -- a crash mid-write leaves the old manifest intact.
        val tmp = File(dir, "document.tmp")
        tmp.writeText(j.toString(), Charsets.UTF_8)
        // check throws IllegalStateException if the rename fails, leaving document.tmp behind.
        check(tmp.renameTo(f))
    }

    companion object {
        /** Creates a new empty document and persists it immediately. */
        fun create(c: Context): ScanDocument {
            // This timestamp is used only to build the default title.
            val now = SimpleDateFormat("yyyy-MM-dd  HH:mm", Locale.US).format(Date())
            return ScanDocument(File(c.filesDir, "documents/${UUID.randomUUID()}"), "اسکن $now")
                .apply { save() }
        }

        fun load(c: Context, id: String): ScanDocument? {
            return try {
                // The IllegalArgumentException from require falls into the catch below, so a bad
                // id yields null, just as a missing file does.
                require(id.matches(Regex("[a-zA-Z0-9-]+"))) // path traversal guard
                val dir = File(c.filesDir, "documents/$id")
                val j = JSONObject(File(dir, "document.json").readText())
                val a = j.getJSONArray("pages")
                ScanDocument(dir, j.getString("title"),
                    (0 until a.length()).mapTo(mutableListOf()) { ScanPage.read(a.getJSONObject(it)) })
            } catch (_: Exception) {
                null // missing or unreadable document
            }
        }

        fun all(c: Context): List<ScanDocument> =
            File(c.filesDir, "documents").listFiles().orEmpty()
                .sortedByDescending { File(it, "document.json").lastModified() }
                .mapNotNull { load(c, it.name) }
                .filter { it.pages.isNotEmpty() }
    }
}
