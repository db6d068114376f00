/*
 * Copies each page's rendered JPEG into Pictures/TalsaNor through MediaStore and returns the
 * number of pages written. Pages go one at a time, each as its own gallery entry.
 */
package ir.talsanor.app

import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore

internal class SaveGalleryTask(private val document: ScanDocument, private val activity: MainActivity) : () -> Int {
    override fun invoke(): Int {
        var saved=0
        document.pages.forEachIndexed { i, page ->
            val values = ContentValues().apply {
                // A name joins the cleaned title, the 1-based page number and the current millis,
                // so page index 0 becomes title-1-<millis>.jpg and repeated exports do not clash.
                put(MediaStore.Images.Media.DISPLAY_NAME, "${Exports.safeName(document.title)}-${i+1}-${System.currentTimeMillis()}.jpg"); put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // IS_PENDING=1 hides the entry from other apps until the bytes are written and the
                // flag is cleared.
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES+"/TalsaNor"); put(MediaStore.Images.Media.IS_PENDING, 1) }
            // A null insert aborts the whole task through error().
            val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: error("گالری قابل نوشتن نیست")
            try { activity.contentResolver.openOutputStream(uri)!!.use { out -> document.rendered(page).inputStream().use { it.copyTo(out) } }
                ContentValues().apply{put(MediaStore.Images.Media.IS_PENDING,0)}.let{activity.contentResolver.update(uri,it,null,null)}
                // On failure the half-written entry is deleted and the error is rethrown, so
                // earlier pages stay in the gallery and later ones are skipped.
                saved++ } catch (e: Exception) { activity.contentResolver.delete(uri,null,null); throw e } }
        return saved
    }
}
