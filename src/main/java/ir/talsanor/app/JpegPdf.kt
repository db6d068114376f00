/*
 * Builds a minimal PDF 1.4 by hand from JPEG files, embedding each file's bytes unchanged as a
 * DCTDecode image. write emits objects in order through one buffered stream and records each
 * object's byte offset, so the cross-reference table at the end can point at them. Output goes to
 * a ".part" sibling and is renamed onto the destination only after the stream closes. Any failure
 * deletes the partial file and rethrows. Pixel sizes come in through Page, so no image is decoded
 * here.
 */
package ir.talsanor.app

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale

object JpegPdf {
    data class Page(val file: File, val width: Int, val height: Int)

    fun write(destination: File, pages: List<Page>, a4: Boolean) {
        require(pages.isNotEmpty())
        /**
         * Width and height must be positive because they are divided below, and a zero height
         * would make ratio infinite.
         */
        require(pages.all { it.file.isFile && it.width > 0 && it.height > 0 })
        val tmp = File(destination.path + ".part")
        try {
            BufferedOutputStream(FileOutputStream(tmp), 8192).use { out ->
                var pos = 0L
                // pos must equal the bytes written so far. Only raw and the image copy loop
                // advance it.
                fun raw(bytes: ByteArray) { out.write(bytes); pos += bytes.size }
                // ISO-8859-1 writes one byte per character, so string length equals byte count.
                fun text(value: String) = raw(value.toByteArray(Charsets.ISO_8859_1))
                // Objects 1 and 2 are catalog and page tree; each page then takes three: page, content stream, image
                val offsets = LongArray(3 + pages.size * 3)
                // The offset is taken before the header is written, which is where the xref entry
                // must point.
                fun obj(id: Int, body: String) { offsets[id] = pos; text("$id 0 obj\n$body\nendobj\n") }
                // The second line of high-bit characters marks the file as binary.
                text("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n")
                obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
                // Page objects get ids 3, 6, 9 and so on, matching pageId below.
                obj(2, "<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] >>")
                pages.forEachIndexed { i, page ->
                    val pageId = 3 + i * 3
                    val ratio = page.width.toDouble() / page.height
                    val pdfWidth: Double
                    val pdfHeight: Double
                    if (a4) {
                        // A4 is 595 by 842 points, turned to landscape when the image is wider
                        // than tall.
                        pdfWidth = if (ratio > 1.0) 842.0 else 595.0
                        pdfHeight = if (ratio > 1.0) 595.0 else 842.0
                    } else if (ratio > 1.0) { pdfWidth = 842.0; pdfHeight = pdfWidth / ratio } else { pdfHeight = 842.0; pdfWidth = pdfHeight * ratio }
                    val padding = if (a4) 18.0 else 0.0
                    // The image is fitted inside the page minus padding, keeping its aspect ratio,
                    // then centred. For example, a 1000x2000 image on portrait A4 takes
                    // min(559/1000, 806/2000) = 0.403, which gives 403x806 drawn at x = 96, y =
                    // 18.
                    val scale = minOf((pdfWidth - 2 * padding) / page.width, (pdfHeight - 2 * padding) / page.height)
                    val drawWidth = page.width * scale; val drawHeight = page.height * scale
                    val x = (pdfWidth - drawWidth) / 2; val y = (pdfHeight - drawHeight) / 2
                    obj(pageId, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${fmt(pdfWidth)} ${fmt(pdfHeight)}] /Resources << /XObject << /Scan ${pageId + 2} 0 R >> >> /Contents ${pageId + 1} 0 R >>")
                    // The cm operator maps the image's unit square to the drawn size and position,
                    // and q/Q keep that matrix local.
                    val stream = "q\n${fmt(drawWidth)} 0 0 ${fmt(drawHeight)} ${fmt(x)} ${fmt(y)} cm\n/Scan Do\nQ\n"
                    val streamBytes = stream.toByteArray(Charsets.ISO_8859_1)
                    // Length counts the stream's bytes, including its trailing newline.
                    obj(pageId + 1, "<< /Length ${streamBytes.size} >>\nstream\n$stream" + "endstream")
                    // The image object is written manually because its body is raw file bytes, so
                    // its offset is recorded here.
                    offsets[pageId + 2] = pos
                    text("${pageId + 2} 0 obj\n<< /Type /XObject /Subtype /Image /Width ${page.width} /Height ${page.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${page.file.length()} >>\nstream\n")
                    FileInputStream(page.file).use { input ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read); pos += read
                        }
                    }
                    text("\nendstream\nendobj\n")
                }
                val xref = pos
                text("xref\n0 ${offsets.size}\n0000000000 65535 f \n")
                // Each xref entry is exactly 20 bytes: a 10-digit offset, a generation number and
                // "n".
                for (i in 1 until offsets.size) text(String.format(Locale.US, "%010d 00000 n \n", offsets[i]))
                text("trailer\n<< /Size ${offsets.size} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            }
            // The rename happens after use has flushed and closed the stream.
            if (!tmp.renameTo(destination)) error("PDF could not be saved")
        } catch (error: Throwable) {
            tmp.delete(); throw error
        }
    }

    /**
     * Locale.US forces a period as the decimal separator, because a comma would not parse as a PDF
     * number.
     */
    private fun fmt(value: Double) = String.format(Locale.US, "%.4f", value)
}
