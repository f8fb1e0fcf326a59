/*
 * Exercises the card screen's outputs end to end: saving the PNG to the gallery or to a picked
 * place, sharing the link or the image, printing through the SpoolerImpressao stub, making
 * print-shop PDFs, and the content provider that hands the files out. Every screen test first
 * calls meuCartao, which stores one favourite page and one received card before opening
 * CartaoActivity. The helpers then wait for dialogs or started intents, and read back what
 * MediaStore stored, so each test checks the bytes and page sizes rather than only the messages.
 */
package ee.melvalio.tap.poc

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentUris
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import ee.melvalio.tap.poc.stubs.SpoolerImpressao
import org.apache.pdfbox.Loader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream

/** Os arquivos do cartão: Baixar, Enviar, Imprimir, Para gráfica, e o provedor que os entrega. */
class SaidasTest : Base() {
    /**
     * Base of the content URIs the app's file provider is expected to produce; the tests compare
     * whole URI strings against it.
     */
    private val provedor = "content://ee.melvalio.tap.poc.arquivos/"

    private fun meuCartao(): CartaoActivity {
        Favoritos.gravar(app, listOf(Favoritos.Pagina("ana", "Ana Souza", true)))
        // One card with slug "ana" and colour #0E9F8F; that colour is what the PNG test later
        // reads back as a pixel.
        Cartoes.receber(app, Cartoes.doLink(b64("""[{"s":"ana","n":"Ana Souza","p":"Arquiteta","c":"#0E9F8F",
            "k":[["whatsapp","11987654321"]]}]"""), setOf("ana")))
        return abrir(CartaoActivity::class.java)
    }

    private fun dialogo(titulo: String): AlertDialog {
        // Waits for a dialog with this exact title, because the dialogs can appear only after
        // background work finishes.
        esperar { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } == titulo }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** O Android envia pelo escolhedor: a intenção de dentro. */
    private fun enviado(tela: Activity): Intent {
        // Sharing goes through ACTION_CHOOSER, so the intent that carries the text or stream is
        // the one nested in EXTRA_INTENT.
        var chooser: Intent? = null
        esperar { shadowOf(tela).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * Gives each page's media box as width to height in PDF points; A4 portrait comes out as 595
     * to 842.
     */
    private fun paginasPdf(f: File) = Loader.loadPDF(f).use { doc -> doc.pages.map { it.mediaBox.width to it.mediaBox.height } }

    private val imagens = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    /** O que a galeria (ou Downloads) guardou com este nome: o endereço, a pasta e os bytes. */
    private fun guardado(colecao: Uri, nome: String): Triple<Uri, String, ByteArray> {
        val r = app.contentResolver
        // If more than one row has the same display name, moveToLast takes the last one, which is
        // the newest row when the rows are returned in insertion order.
        r.query(colecao, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH),
            "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf(nome), null)!!.use { c ->
            assertTrue(nome, c.moveToLast())
            // The row id is appended to the collection URI so the stored bytes can be opened and
            // compared with the cached file.
            val uri = ContentUris.withAppendedId(colecao, c.getLong(0))
            return Triple(uri, c.getString(1), r.openInputStream(uri)!!.readBytes())
        }
    }

    @Test
    fun baixarGuardaOPngNaGaleriaOuNoLugarEscolhido() {
        val tela = meuCartao()
        tocar(tela, "Baixar")
        tocar(tela, "Baixar") // o segundo toque, com o arquivo ainda sendo feito, não faz nada
        esperar { ShadowToast.getTextOfLatestToast() == "Pronto: o cartão está na sua galeria, no álbum ee-cod." }
        // One toast in total shows that the second tap, made while the first file was still being
        // built, added no message.
        assertEquals(1, ShadowToast.shownToastCount())
        // The cached copy under cacheDir/enviar is the reference for the bytes the gallery
        // received.
        val png = File(app.cacheDir, "enviar/cartao-ana-souza.png").readBytes()
        val (uri, pasta, bytes) = guardado(imagens, "cartao-ana-souza.png")
        assertTrue(pasta, pasta.startsWith("Pictures/ee-cod"))
        assertArrayEquals(png, bytes)
        val imagem = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(1440 to 2419, imagem.width to imagem.height)
        // x=720 is the horizontal middle of the 1440-wide image, and near its top the colour is
        // the card's #0E9F8F at full opacity.
        assertEquals(0xFF0E9F8F.toInt(), imagem.getPixel(720, 60))

        // A galeria não recebe o próximo: a pessoa escolhe o lugar.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(imagens, ContentUris.parseId(uri) + 1),
            object : OutputStream() { override fun write(b: Int) = throw IOException("cheio") })
        // The stream registered above targets the next row id, one past the first save, and it
        // throws on write, so this save is expected to fall back to ACTION_CREATE_DOCUMENT.
        tocar(tela, "Baixar")
        var pedido: Intent? = null
        esperar { shadowOf(tela).nextStartedActivityForResult?.intent?.also { pedido = it } != null }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pedido!!.action)
        assertEquals("cartao-ana-souza.png", pedido!!.getStringExtra(Intent.EXTRA_TITLE))
        val escolhido = File(app.filesDir, "escolhido.png")
        // Answering the picker with a file URI lets the test read back exactly what the activity
        // wrote there.
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, Intent().setData(Uri.fromFile(escolhido)))
        assertEquals("Pronto: cartão guardado.", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(png, escolhido.readBytes())
    }

    @Test
    fun enviarOLinkOuAImagemPeloProvedor() {
        val tela = meuCartao()
        tocar(tela, "Enviar")
        shadowOf(dialogo("Enviar o cartão")).clickOnItem(0)
        // Item 0 sends text whose last line is the public page link.
        assertTrue(enviado(tela).getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\nhttps://paginas.example/ana"))

        // Editado aqui e não levado ao site: pergunta antes.
        Cartoes.gravar(app, Cartoes.ler(app, Cartoes.principal(app)!!).com(nome = "Ana S."))
        // The name now differs from what the site has, so sending the link first asks whether to
        // publish the changes.
        tocar(tela, "Enviar")
        shadowOf(dialogo("Enviar o cartão")).clickOnItem(0)
        dialogo("Levar as mudanças antes?").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ocioso()
        // Accepting opens the site's edit URL, whose d parameter carries the changed card.
        assertTrue(shadowOf(tela).nextStartedActivity.dataString!!.startsWith("https://www.tap-site.example/ana/tap?editar=1&d="))

        tocar(tela, "Enviar")
        // Item 1 shares the image, and the file name follows the edited name: "Ana S." gives
        // "cartao-ana-s.png".
        shadowOf(dialogo("Enviar o cartão")).clickOnItem(1)
        val imagem = enviado(tela)
        @Suppress("DEPRECATION")
        val uri = imagem.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(provedor + "cartao-ana-s.png", uri.toString())
        // Without the read grant, the receiving app could not open the provider URI.
        assertTrue(imagem.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val png = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(1440, png.width)
    }

    @Test
    fun imprimirMandaAFolhaA4DeDuasPaginas() {
        val tela = meuCartao()
        tocar(tela, "No papel")
        tocar(tela, "Em pé")
        tocar(tela, "Imprimir")
        esperar { SpoolerImpressao.impressos.isNotEmpty() }
        // Two A4 portrait pages reached the printer, and they have the same sizes as the PDF kept
        // in the cache.
        assertEquals(listOf(595f to 842f, 595f to 842f), paginasPdf(SpoolerImpressao.impressos.last()))
        assertEquals(paginasPdf(File(app.cacheDir, "enviar/cartao-folha-a4-em-pe-ana-souza.pdf")),
            paginasPdf(SpoolerImpressao.impressos.last()))
    }

    @Test
    fun paraGraficaComSangriaBaixarOuEnviar() {
        val tela = meuCartao()
        tocar(tela, "No papel")
        tocar(tela, "Para gráfica")
        dialogo("Arquivo para a gráfica").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ocioso()
        // The positive button saves to Downloads, the neutral button shares.
        assertEquals("Pronto: o PDF está em Downloads, na pasta ee-cod.", ShadowToast.getTextOfLatestToast())
        val pdf = File(app.cacheDir, "enviar/cartao-grafica-9x5cm-ana-souza.pdf")
        // Both pages are 272 by 159 points, about 96 by 56 mm, which is a 90 by 50 mm card with 3
        // mm of bleed on each side.
        assertEquals(listOf(272f to 159f, 272f to 159f), paginasPdf(pdf))
        val (_, pasta, bytes) = guardado(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), pdf.name)
        assertTrue(pasta, pasta.startsWith("Download/ee-cod"))
        assertArrayEquals(pdf.readBytes(), bytes)

        // Clears the previous dialog, which has the same title and would otherwise satisfy dialogo
        // at once.
        ShadowAlertDialog.reset()
        tocar(tela, "Em pé")
        tocar(tela, "Para gráfica")
        dialogo("Arquivo para a gráfica").getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        ocioso()
        @Suppress("DEPRECATION")
        val uri = enviado(tela).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(provedor + "cartao-grafica-5x9cm-ana-souza.pdf", uri.toString())
        val copia = File(app.filesDir, "grafica.pdf").apply { writeBytes(app.contentResolver.openInputStream(uri)!!.readBytes()) }
        // In portrait the sides swap to 159 by 272, and the name says 5x9cm.
        assertEquals(listOf(159f to 272f, 159f to 272f), paginasPdf(copia))
    }

    @Test
    fun falhaAoGerarMostraAMensagem() {
        val tela = meuCartao()
        // A plain file now sits where the output folder should be, so writing the card there
        // fails.
        File(app.cacheDir, "enviar").apply { deleteRecursively(); writeText("não é pasta") }
        tocar(tela, "Baixar")
        esperar { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não deu para gerar o arquivo agora."))
        // A failure shows a message but leaves the screen open.
        assertTrue(!tela.isFinishing)
    }

    @Test
    fun nomeDoArquivo() {
        fun nome(n: String) = Saidas.nome(Cartao("ana", n, "", emptyList(), Cartao.COR_PADRAO, Cartao.Modelo.TOPO_ESCURO), "-folha-a4", "pdf")
        // Accents are dropped and runs of spaces and symbols become one hyphen.
        assertEquals("cartao-folha-a4-joao-silva-cia.pdf", nome("João Silva & Cia"))
        // A name with no usable characters falls back to "ee-cod".
        assertEquals("cartao-folha-a4-ee-cod.pdf", nome("★ ☆"))
        // A 50-character name is cut to 40 characters.
        assertEquals("cartao-folha-a4-" + "a".repeat(40) + ".pdf", nome("a".repeat(50)))
    }

    @Test
    fun provedorSoEntregaOsCartoesParaLer() {
        val pasta = File(app.cacheDir, "enviar").apply { mkdirs() }
        File(pasta, "cartao-ana.png").writeBytes(byteArrayOf(1, 2, 3))
        File(pasta, "outro.png").writeBytes(byteArrayOf(4))
        val r = app.contentResolver
        val uri = Uri.parse(provedor + "cartao-ana.png")
        assertArrayEquals(byteArrayOf(1, 2, 3), r.openInputStream(uri)!!.readBytes())
        r.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("cartao-ana.png", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(3L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertEquals("image/png", r.getType(uri))
        // The type comes from the extension: cartao-ana.pdf was never written, yet it still
        // answers application/pdf.
        assertEquals("application/pdf", r.getType(Uri.parse(provedor + "cartao-ana.pdf")))
        // Names without the cartao- prefix, an encoded path separator, a file that does not exist
        // and a wrong extension must each fail as not found.
        for (recusado in listOf("outro.png", "cartao-..%2Foutro.png", "cartao-nao-ha.pdf", "cartao-ana.png.txt")) {
            assertTrue(recusado, runCatching { r.openInputStream(Uri.parse(provedor + recusado)) }.exceptionOrNull() is FileNotFoundException)
        }
        // The provider only serves files for reading: asking for an output stream also gives
        // FileNotFoundException.
        assertTrue(runCatching { r.openOutputStream(uri) }.exceptionOrNull() is FileNotFoundException)
    }
}
