/*
 * Exposes files from the capture and exports cache subdirectories to other apps through content
 * URIs whose authority is the package name plus .files. Every entry point resolves the URI through
 * file. file rejects any other authority, directory or path shape with IllegalArgumentException.
 * query reports only display name and size. openFile honors the requested mode but keeps exports
 * read-only, and insert, delete and update always throw.
 */
package ir.talsanor.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class ShareProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    private fun file(uri: Uri): File {
        val ctx = context!!
        require(uri.authority == "${ctx.packageName}.files")
        val seg = uri.pathSegments
        // Exactly two segments are accepted: the directory, then the file name.
        require(seg.size == 2 && seg[0] in listOf("capture", "exports"))
        // URI is opaque text: canonicalize plus a strict containment check, so ../ and symlinks cannot escape the two allowed directories.
        val base = File(ctx.cacheDir, seg[0]).canonicalFile
        val f = File(base, seg[1]).canonicalFile
        // Path segments arrive decoded, so the slash test catches an encoded slash hidden inside a
        // single name segment.
        require(f.parentFile == base && '/' !in seg[1])
        return f
    }

    /**
     * Only a .pdf extension, in any case, maps to PDF; every other extension, including none, is
     * reported as JPEG.
     */
    override fun getType(uri: Uri) =
        if (file(uri).extension.equals("pdf", true)) "application/pdf" else "image/jpeg"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val f = file(uri)
        // With no projection, the two openable columns are returned; requested columns this
        // provider does not know get null.
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(cols).apply {
            addRow(cols.map {
                when (it) {
                    OpenableColumns.DISPLAY_NAME -> f.name
                    // length() gives 0 for a missing file, and the row is still returned.
                    OpenableColumns.SIZE -> f.length()
                    else -> null
                }
            }.toTypedArray())
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        file(uri).let {
            // Exports must be opened with exactly "r", while capture files may be opened writable.
            if (uri.pathSegments[0] == "exports" && mode != "r") throw FileNotFoundException("Read only")
            // parseMode throws IllegalArgumentException for an unrecognised mode string.
            ParcelFileDescriptor.open(it, ParcelFileDescriptor.parseMode(mode))
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()

    companion object {
        /** Builds the content URI for a file in one of the shared cache directories, in the format accepted by [file]. */
        fun uri(c: Context, f: File): Uri = Uri.Builder().scheme("content")
            .authority("${c.packageName}.files").appendPath(f.parentFile!!.name).appendPath(f.name).build()
    }
}
