/*
 * Sets the document title from the dialog text, trimmed and cut to 100 characters, with a fixed
 * fallback name when the text is blank.
 */
package ir.talsanor.app

import android.content.DialogInterface
import android.widget.EditText

internal class RenameClickListener(private val document: ScanDocument, private val input: EditText, private val done: () -> Unit, private val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, w: Int) {
        document.title = input.text.toString().trim().take(100).ifBlank { "سند بدون نام" }
        // done runs only after a successful save, and a failed save shows an alert instead.
        try { document.save(); done() } catch (e: Exception) { activity.alert("نام ذخیره نشد") }
    }
}
