package ee.melvalio.tap.poc

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.provider.MediaStore

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.Normalizer

/**
 * Tudo que transforma o cartão em arquivo: imagem, PDFs de impressão,
 * a "gaveta" do cache compartilhada com o provedor, o download para a
 * galeria/Downloads e o compartilhamento. O desenho mora em [CartaoDesenho]
 * e a infraestrutura de grafismos em [FolhaAndroid]; aqui só a montagem
 * das folhas e dos caminhos reais.
 */
object Saidas {

    /**
     * Points per millimetre in PDF units (72 pt per inch, 25.4 mm per inch): about 2.8346, so 3 mm
     * ≈ 8.5 pt.
     */
    private const val PT_POR_MM = 72f / 25.4f

    /** Escala do desenho do cartão em pé para os pontos do PDF. */
    private const val ESCALA_EM_PE = 0.23622048f
    /** Escala do desenho do cartão deitado para os pontos do PDF. */
    private const val ESCALA_DEITADO = 0.28346458f

    /** A gaveta: pasta do cache que o provedor entrega por URI content://. */
    private fun pasta(ctx: Context) = File(ctx.cacheDir, "enviar").apply { mkdirs() }

    fun nome(c: Cartao, oQue: String, extensao: String): String {
        // Decomposes accents and drops the marks, then collapses every other run into one hyphen.
        // For example, "João Silva & Cia" gives "joao-silva-cia". A name with nothing usable falls
        // back to "ee-cod".
        val slug = Normalizer.normalize(c.nome, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(40)
            .ifEmpty { "ee-cod" }
        // With oQue "-folha-a4" and extension "pdf" this gives "cartao-folha-a4-joao-silva.pdf".
        // The same card always maps to the same name, so an earlier file in the drawer is
        // overwritten.
        return "cartao$oQue-$slug.$extensao"
    }

    /** PNG do cartão em pé. */
    fun imagem(ctx: Context, c: Cartao, logo: Bitmap?): File {
        // The drawing works in 600×1008 units. At 2.4 the bitmap is 1440×2419 px, about 13.9 MB in
        // ARGB_8888.
        val escala = 2.4f
        val bmp = Bitmap.createBitmap(
            (Face.TELA.l * escala).toInt(), (Face.TELA.a * escala).toInt(), Bitmap.Config.ARGB_8888,
        )
        val cv = Canvas(bmp)
        cv.scale(escala, escala)
        CartaoDesenho.emPe(FolhaAndroid(cv, ctx, logo, escala), c)
        val arq = File(pasta(ctx), nome(c, "", "png"))
        // PNG is lossless, so the quality argument of 100 has no effect.
        FileOutputStream(arq).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Frees the pixels once written. bmp must not be drawn or compressed after this.
        bmp.recycle()
        return arq
    }

    /** Desenha a face pedida do cartão, já orientada como o chamador montou. */
    private fun face(cv: Canvas, ctx: Context, c: Cartao, logo: Bitmap?,
                     emPe: Boolean, fundo: Boolean) {
        val fl = FolhaAndroid(cv, ctx, logo)
        if (emPe) {
            cv.scale(ESCALA_EM_PE, ESCALA_EM_PE)
            // Applied after the scale, so 36 drawing units ≈ 8.5 pt ≈ 3 mm on the page.
            cv.translate(0f, 36f)
            if (fundo) CartaoDesenho.fundoPe(fl, c, 36f) else CartaoDesenho.emPe(fl, c, 36f)
        } else {
            cv.scale(ESCALA_DEITADO, ESCALA_DEITADO)
            if (fundo) CartaoDesenho.fundoDeitado(fl, c, false)
            else CartaoDesenho.deitado(fl, c, false)
        }
    }

    /** PDF de 2 páginas, tamanho do cartão pronto: 9×5 cm deitado e 5×9 cm em pé. */
    fun pdfGrafica(ctx: Context, c: Cartao, logo: Bitmap?, emPe: Boolean): File {
        val doc = PdfDocument()
        // Sangria de 3 mm em volta: o desenho recua 3 mm para se alinhar ao corte.
        val corte = 3f * PT_POR_MM
        // Index 0 is the front (page 1) and index 1 the back (page 2). imprimir declares exactly 2
        // pages.
        listOf(false, true).forEachIndexed { i, fundo ->
            val info = if (emPe) PdfDocument.PageInfo.Builder(159, 272, i + 1).create()
            else PdfDocument.PageInfo.Builder(272, 159, i + 1).create()
            val pg = doc.startPage(info)
            // Shifts in page points before face() scales. Swapping the order would shrink the
            // offset by the drawing scale.
            pg.canvas.translate(corte, corte)
            face(pg.canvas, ctx, c, logo, emPe, fundo)
            doc.finishPage(pg)
        }
        return gravar(doc, File(pasta(ctx), nome(c, if (emPe) "-grafica-5x9cm" else "-grafica-9x5cm", "pdf")))
    }

    /**
     * Folha A4 com 5 linhas de 2 cartões de 9×5 cm (o cartão em pé é
     * girado para caber). Frente na página 1 e verso na página 2, com as
     * linhas de corte só na frente.
     */
    fun pdfA4(ctx: Context, c: Cartao, logo: Bitmap?, emPe: Boolean): File {
        val doc = PdfDocument()
        val largura = 255.11812f   // 90 mm em pontos
        val altura = 141.73228f    // 50 mm em pontos
        val sangria = 3f * PT_POR_MM   // o sangramento da impressão, 3 mm em volta
        val gradeLarg = 2 * largura   // a grade de cartões, sem a sangria
        val gradeAlt = 5 * altura
        // A grade fica centralizada na folha.
        val x0 = (595f - gradeLarg) / 2f
        val y0 = (842f - gradeAlt) / 2f
        listOf(false, true).forEachIndexed { i, fundo ->
            val pg = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, i + 1).create())
            val cv = pg.canvas
            for (l in 0 until 5) {
                for (co in 0 until 2) {
                    // Recorta a célula do cartão, com a sangria só nas bordas externas da grade.
                    val s = cv.save()
                    val ox = x0 + co * largura
                    val oy = y0 + l * altura
                    // Neighbouring cells share edges, so the bleed is allowed only on the grid's
                    // outer sides; inside, a card cannot paint over its neighbour.
                    cv.clipRect(
                        ox - if (co == 0) sangria else 0f, oy - if (l == 0) sangria else 0f,
                        x0 + (co + 1) * largura + if (co == 1) sangria else 0f,
                        y0 + (l + 1) * altura + if (l == 4) sangria else 0f,
                    )
                    cv.translate(ox, oy)
                    if (emPe && !fundo) { // cartão em pé girado para caber na célula deitada
                        // Maps the portrait card's (x, y) to (y, altura − x): 50 mm wide by 90 mm
                        // tall becomes 90×50 with its top on the left.
                        cv.translate(0f, altura)
                        cv.rotate(-90f)
                    }
                    if (emPe && fundo) {
                        // Maps (x, y) to (largura − y, x), with the top on the right. After the
                        // long-edge duplex flip set in imprimir, the back's top lands on the same
                        // side as the front's.
                        cv.translate(largura, 0f)
                        cv.rotate(90f)
                    }
                    face(cv, ctx, c, logo, emPe, fundo)
                    cv.restoreToCount(s)
                }
            }
            if (!fundo) { // só na frente: as linhas de corte
                val p = Paint().apply { color = Color.parseColor("#9AA0AA"); strokeWidth = 0.35f }
                // Three vertical and six horizontal lines cover every column and row edge,
                // reaching 10 pt past the bleed.
                for (co in 0 until 3) cv.drawLine(x0 + co * largura, y0 - sangria - 10f,
                    x0 + co * largura, y0 + gradeAlt + sangria + 10f, p)
                for (l in 0 until 6) cv.drawLine(x0 - sangria - 10f, y0 + l * altura,
                    x0 + gradeLarg + sangria + 10f, y0 + l * altura, p)
            }
            doc.finishPage(pg)
        }
        return gravar(doc, File(pasta(ctx), nome(c, if (emPe) "-folha-a4-em-pe" else "-folha-a4", "pdf")))
    }

    private fun gravar(doc: PdfDocument, arq: File): File {
        // The document is closed even when writing throws; the exception still reaches the caller.
        try { FileOutputStream(arq).use { doc.writeTo(it) } } finally { doc.close() }
        return arq
    }

    /**
     * Salva o arquivo na galeria (imagem) ou em Downloads (qualquer
     * formato) pelo MediaStore. true = o arquivo foi salvo; false = não
     * foi possível salvar.
     */
    fun baixar(ctx: Context, arq: File, mime: String): Boolean {
        // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY exist only from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false // sem MediaStore de saída aqui
        val imagem = mime.startsWith("image/")
        val colecao = if (imagem) MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val valores = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, arq.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH,
                (if (imagem) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS) + "/ee-cod")
            // A pending entry stays hidden from other apps until it is set back to 0 after the
            // copy.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = try {
            ctx.contentResolver.insert(colecao, valores)
        } catch (e: Exception) {
            null
        } ?: return false
        try {
            ctx.contentResolver.openOutputStream(uri)?.use { out ->
                arq.inputStream().use { it.copyTo(out) }
            } ?: throw FileNotFoundException()
            ctx.contentResolver.update(
                uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null,
            )
            return true
        } catch (e: Exception) {
            // Cleanup of the inserted row; a failure here is ignored so the caller just gets
            // false.
            try { ctx.contentResolver.delete(uri, null, null) } catch (_: Exception) {}
            return false
        }
    }

    /** Abre o escolhedor do Android (Drive, Gmail, download...) com a URI da gaveta. */
    fun enviar(ctx: Context, c: Cartao, arq: File, mime: String) {
        // Must match the provider authority "<package>.arquivos" and a file name inside pasta();
        // the URI points at nothing else.
        val uri = Uri.parse("content://${ctx.packageName}.arquivos/${Uri.encode(arq.name)}")
        val envio = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "${c.nome}\n${c.link}")
            // The read grant reaches the app picked in the chooser through clipData.
            clipData = ClipData.newRawUri(arq.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(Intent.createChooser(envio, "Enviar o cartão"))
    }

    /** Escolhedor do Android só com o texto do convite e o link. */
    fun enviarLink(ctx: Context, c: Cartao) {
        val envio = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "Este é o meu cartão de visita. Toque para abrir:\n${c.link}")
        }
        ctx.startActivity(Intent.createChooser(envio, "Enviar o cartão"))
    }

    /** Manda o PDF frente-e-verso para a impressora pelo serviço de impressão do Android. */
    fun imprimir(tela: Activity, arq: File) {
        val impressora = tela.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            ?: throw IllegalStateException("sem impressão")
        val origem = object : PrintDocumentAdapter() {
            override fun onLayout(antes: PrintAttributes?, agora: PrintAttributes?,
                                  parar: CancellationSignal?,
                                  volta: LayoutResultCallback, extras: Bundle?) {
                // antes != agora reports a layout change only when the print attributes differ.
                if (parar?.isCanceled == true) return volta.onLayoutCancelled()
                volta.onLayoutFinished(
                    PrintDocumentInfo.Builder(arq.name)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(2).build(),
                    antes != agora,
                )
            }
            // The whole file is copied and reported as ALL_PAGES, whatever ranges were requested.
            override fun onWrite(paginas: Array<out PageRange>?, destino: ParcelFileDescriptor,
                                 parar: CancellationSignal?, volta: WriteResultCallback) {
                try {
                    arq.inputStream().use { origem -> FileOutputStream(destino.fileDescriptor).use { origem.copyTo(it) } }
                    volta.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) { volta.onWriteFailed(e.message) }
            }
        }
        val atributos = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
        // Duplex mode can be requested only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            atributos.setDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE)
        impressora.print("Cartões ee-cod", origem, atributos.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build())
    }
}
