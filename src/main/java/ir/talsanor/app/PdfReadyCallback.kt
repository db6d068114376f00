/*
 * Receives the finished PDF file and offers two choices, sharing it or saving it in a chosen
 * folder, which PdfShareClickListener then handles.
 */
package ir.talsanor.app

import android.app.AlertDialog
import java.io.File

internal class PdfReadyCallback(private val activity: MainActivity, private val document: ScanDocument) : (File) -> Unit {
    override fun invoke(file: File) {
        AlertDialog.Builder(activity).setTitle("PDF آماده است").setItems(arrayOf("ارسال به برنامه‌ها", "ذخیره در پوشهٔ دلخواه"), PdfShareClickListener(activity,file,document)).show()
    }
}
