/*
 * Runs after a page has been rendered. It replaces the page at index, or appends it when index is
 * out of range, saves the document, deletes the old page's rendered file, clears the edit state
 * and moves on.
 */
package ir.talsanor.app

import java.io.File

internal class SavePageCallback(private val index: Int, private val document: ScanDocument, private val activity: MainActivity, private val keepScanning: Boolean, private val file: File) : (ScanPage) -> Unit {
    override fun invoke(page: ScanPage) {
        val old = if (index in document.pages.indices) document.pages[index] else null
        if (old != null) document.pages[index] = page else document.pages.add(page)
        try {
            document.save(); old?.let { document.rendered(it).delete() }; activity.source = null; activity.editing = -1; activity.persistEdit(); activity.releaseImages()
            // With keepScanning set, the next queued import runs if there is one, and otherwise
            // the camera relaunches over the document screen.
            if (keepScanning) if (activity.queue.isNotEmpty()) activity.nextImport() else { activity.documentScreen(); activity.launchCamera() } else activity.documentScreen()
        } catch (e: Exception) {
            // On failure the page list is restored, the new rendered file is deleted and the user
            // is alerted.
            if (old != null) document.pages[index] = old else document.pages.remove(page); file.delete()
            activity.alert("ذخیره نشد؛ فضای خالی گوشی را بررسی کنید.")
        }
    }
}
