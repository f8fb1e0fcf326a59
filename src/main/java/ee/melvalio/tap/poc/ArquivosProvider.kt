/*
 * Lets other apps read files from the cache's enviar folder through a ContentProvider. Every file
 * open and query first goes through arquivo. It accepts only names that match the cartao pattern
 * and point to existing regular files, and throws FileNotFoundException otherwise. Insert, update
 * and delete change nothing.
 */
package ee.melvalio.tap.poc

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Serve, só para leitura, os arquivos `cartao*.png|pdf` da pasta `enviar`
 * do cache. Não grava, não insere e não remove nada.
 */
class ArquivosProvider : ContentProvider() {

    private fun arquivo(uri: Uri): File {
        val nome = uri.lastPathSegment.orEmpty()
        // a forma do nome é a defesa contra caminho (path traversal): sem
        // barra, sem '..', tamanho limitado
        if (!Regex("""^cartao[a-z0-9-]{1,80}\.(png|pdf)$""").matches(nome))
            // A name like ../x or cartaoA.png fails the pattern, because only lowercase letters,
            // digits and hyphens may follow cartao.
            throw FileNotFoundException()
        val pasta = File(context!!.cacheDir, "enviar")
        val alvo = File(pasta, nome)
        if (!alvo.isFile) throw FileNotFoundException()
        return alvo
    }

    override fun onCreate() = true

    override fun getType(uri: Uri): String =
        if (uri.lastPathSegment.orEmpty().endsWith(".png")) "image/png" else "application/pdf"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than plain "r", such as "rw" or "w", is refused before the file is
        // resolved.
        if (mode != "r") throw FileNotFoundException()
        return ParcelFileDescriptor.open(arquivo(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    // devolve nome e tamanho do arquivo
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val alvo = arquivo(uri)
        val colunas = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // Unknown requested columns are dropped, so a projection with neither name gives a cursor
        // with no columns but still one row.
        val cols = colunas.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
            .toTypedArray()
        return MatrixCursor(cols, 1).also { c ->
            c.addRow(cols.map { if (it == OpenableColumns.SIZE) alvo.length() else alvo.name })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
