/*
 * Rotates a source bitmap and writes it as a JPEG with a random unique name in the document
 * directory, then returns the new file.
 */
package ir.talsanor.app

import android.graphics.Bitmap
import java.io.File
import java.util.UUID

internal class RotateSourceTask(private val bitmap: Bitmap, private val document: ScanDocument) : () -> File {
    override fun invoke(): File {
        val rotated = Images.rotate(bitmap); val file = File(document.dir, UUID.randomUUID().toString()+"-source.jpg")
        // Only the rotated copy is recycled here, and the input bitmap is left to the caller.
        Images.jpeg(rotated, file); rotated.recycle(); return file
    }
}
