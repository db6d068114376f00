/*
 * Background work that builds the PDF through Exports.pdf, passing true only when the chosen
 * option index is 1.
 */
package ir.talsanor.app

import java.io.File

internal class PdfExportTask(private val activity: MainActivity, private val document: ScanDocument, private val which: Int) : () -> File {
    override fun invoke(): File = Exports.pdf(activity, document, which == 1)
}
