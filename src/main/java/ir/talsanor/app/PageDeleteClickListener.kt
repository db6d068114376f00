package ir.talsanor.app

import android.content.DialogInterface
import java.io.File

/**
 * Removes the page at index; opened from the confirmation dialog in PageMenuClickListener.
 */
internal class PageDeleteClickListener(private val document: ScanDocument, private val index: Int, private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, w: Int) {
        // The document is saved before any file is deleted, so a throwing save deletes nothing.
        val p=document.pages.removeAt(index); document.save(); document.rendered(p).delete()
        // The source image is kept while another page still uses it
        if(document.pages.none{it.source==p.source}) File(document.dir,p.source).delete(); activity.documentScreen()
    }
}
