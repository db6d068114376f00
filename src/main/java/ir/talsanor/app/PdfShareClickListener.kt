/*
 * Acts on the choice made in the PDF dialog. Index 0 shares the file, and any other index stores
 * it in activity.exportFile and opens the system create-document picker with request code 102.
 */
package ir.talsanor.app

import android.content.DialogInterface
import android.content.Intent
import java.io.File

internal class PdfShareClickListener(private val activity: MainActivity, private val file: File, private val document: ScanDocument) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, w: Int) {
        if (w == 0) activity.share(arrayListOf(file), "application/pdf")
        else {
            activity.exportFile = file
            // exportFile is set before the picker starts so the activity holds the file while the
            // picker is open. The suggested name is the cleaned title plus .pdf, and if the picker
            // fails to start an alert is shown.
            try { activity.startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf").putExtra(Intent.EXTRA_TITLE, Exports.safeName(document.title) + ".pdf"), 102) }
            catch (e: Exception) { activity.alert("انتخاب پوشه ممکن نشد؛ از ارسال استفاده کنید.") }
        }
    }
}
