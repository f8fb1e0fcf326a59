/*
 * Drives CartaoActivity through links and the UI: a link brings in pages and cards, the card
 * screen starts broadcasting the main page's URL, and the title, the invite, paper mode and the
 * NFC hint each change what is shown or broadcast. Transmissao is a shared object, so its
 * transmitindo and url read what the screen started. Drawing is checked on bitmaps by reading
 * pixels and decoding the QR. The last test calls the public helpers with no activity open.
 */
package ee.melvalio.tap.poc

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Meu cartão: o link do site, a tela, o desenho e as chamadas públicas sem tela. */
class CartaoTest : Base() {
    /**
     * Ana and bia have m=1 and count as own pages; caio does not.
     */
    private val paginas = """[{"s":"ana","n":"Ana Souza","m":1},{"s":"bia","n":"Bia Reis","m":1},{"s":"caio","n":"Caio","m":0}]"""
    /**
     * Caio's card comes along but is not kept, because caio is not an own page.
     */
    private val cartoes = """[{"s":"ana","n":"Ana Souza","p":"Arquiteta","c":"#0E9F8F","m":"escuro",
        "k":[["whatsapp","11987654321"],["instagram","@ana.souza"]]},{"s":"caio","n":"Caio","k":[]}]"""

    /**
     * Both lists go through b64 into the d and k parameters of the card link.
     */
    private fun link(d: String, k: String) = Intent(Intent.ACTION_VIEW, Uri.parse("eecodtap://cartao?d=${b64(d)}&k=${b64(k)}"))

    /**
     * The tree may hold more than one CartaoView, and only the shown one is the current card.
     */
    private fun cartaoNaTela(tela: CartaoActivity) =
        vistas(tela.window.decorView).filterIsInstance<CartaoView>().first { it.isShown }

    @Test
    fun meuCartaoPeloLinkDoSiteMostraECompartilha() {
        val tela = abrir(CartaoActivity::class.java, link(paginas, cartoes))
        assertEquals(listOf("ana", "bia", "caio"), Favoritos.ler(app).map { it.slug })
        // Só os cartões das páginas próprias ficam.
        assertTrue(Cartoes.temBase(app, "ana"))
        assertFalse(Cartoes.temBase(app, "caio"))
        assertEquals("Cartão: Ana Souza", cartaoNaTela(tela).contentDescription)
        // Opening the card starts the broadcast of the main page's URL right away, while the
        // screen shows "Preparando…" for up to a second.
        assertTrue(Transmissao.transmitindo)
        assertEquals("https://paginas.example/ana", Transmissao.url)
        assertTrue(naTela(tela, "Preparando…"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(naTela(tela, "Aproxime ou escaneie"))
        // The invite stays hidden because ana's card has contacts.
        assertFalse(achar(tela, "Trazer contatos e logo da minha página").isShown)

        // Duas páginas próprias: o título oferece a outra.
        tocar(tela, "Ana Souza  ▾")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        ocioso()
        assertEquals("Cartão: Bia Reis", cartaoNaTela(tela).contentDescription)
        assertEquals("https://paginas.example/bia", Transmissao.url)
        // Sem cartão do site e sem contatos, o convite aparece e abre a página.
        tocar(tela, "Trazer contatos e logo da minha página")
        assertEquals("https://paginas.example/bia", shadowOf(tela).nextStartedActivity.dataString)

        // Paper mode stops the broadcast and lays the card flat at 9 × 5 cm, and "Em pé" turns it
        // upright at 5 × 9 cm.
        tocar(tela, "No papel")
        assertFalse(Transmissao.transmitindo)
        assertTrue(naTela(tela, "9 × 5 cm, frente e fundo"))
        assertEquals(Face.FRENTE_DEITADO, cartaoNaTela(tela).face)
        tocar(tela, "Em pé")
        assertTrue(naTela(tela, "5 × 9 cm, frente e fundo"))
        assertEquals(Face.FRENTE_PE, cartaoNaTela(tela).face)
    }

    @Test
    fun comNfcDesligadoOToqueAbreOPainelECompartilhaNaVolta() {
        // With NFC off, nothing is broadcast and a touch on the card opens an NFC settings action.
        nfc(false)
        val tela = abrir(CartaoActivity::class.java, link(paginas, cartoes))
        assertFalse(Transmissao.transmitindo)
        assertTrue(naTela(tela, "Toque no cartão para ligar o NFC"))
        cartaoNaTela(tela).performClick()
        assertTrue(shadowOf(tela).nextStartedActivity.action!!.contains("NFC"))
        nfc(true)
        // Coming back with NFC on starts the broadcast for the main page.
        voltar(tela)
        assertTrue(Transmissao.transmitindo)
        assertEquals("https://paginas.example/ana", Transmissao.url)
    }

    @Test
    fun linkRuimNaoMudaNada() {
        // One bad slug rejects the whole link, so no page is saved and the screen closes.
        val tela = abrir(CartaoActivity::class.java, link("""[{"s":"a b","n":"X","m":1}]""", cartoes))
        assertTrue(Favoritos.ler(app).isEmpty())
        assertTrue(tela.isFinishing)

        Favoritos.gravar(app, listOf(Favoritos.Pagina("ana", "Ana Souza", true)))
        // Pages that are valid but a k that is not JSON leave ana with no site card.
        abrir(CartaoActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("eecodtap://cartao?d=${b64(paginas)}&k=nao-e-json")))
        assertFalse(Cartoes.temBase(app, "ana"))
    }

    @Test
    fun desenhoTemACorDoCartaoEUmQrQueLevaAoEndereco() {
        val c = Cartao.criar("ana", "Ana Souza", "Arquiteta",
            listOf(Cartao.Contato(Cartao.Tipo.WHATSAPP, "11987654321")), "#0e9f8f", "escuro")
        val b = Bitmap.createBitmap(1200, 2016, Bitmap.Config.ARGB_8888)
        // The canvas is scaled by 2, so the 600 × 1008 card fills the 1200 × 2016 bitmap, and the
        // QR is read from a crop of the lower part.
        CartaoDesenho.emPe(FolhaAndroid(Canvas(b).apply { scale(2f, 2f) }, app, null, 2f), c)
        assertEquals(0xFF0E9F8F.toInt(), b.getPixel(600, 60))
        assertEquals("https://paginas.example/ana", lerQr(Bitmap.createBitmap(b, 300, 1320, 600, 580)))

        // O estilo especial pinta o degradê do ouro, não a cor lisa do seu código.
        val ouro = Bitmap.createBitmap(900, 500, Bitmap.Config.ARGB_8888)
        CartaoDesenho.fundoDeitado(FolhaAndroid(Canvas(ouro), app, null, 1f), c.com(cor = "#C9982B"), false)
        val p = ouro.getPixel(40, 250)
        // The pixel is not the flat gold, and its red is above green and green above blue, which
        // is the warm gradient.
        assertTrue(Integer.toHexString(p), p != 0xFFC9982B.toInt() && (p shr 16 and 0xFF) > (p shr 8 and 0xFF) && (p shr 8 and 0xFF) > (p and 0xFF))
    }

    @Test
    fun chamadasPublicasSemTela() {
        // Three pages are not own and ana is own without a card.
        Favoritos.gravar(app, listOf(
            Favoritos.Pagina("caio", "Caio Prado", false), Favoritos.Pagina("dani", "Dani", false),
            Favoritos.Pagina("eva", "Eva", false), Favoritos.Pagina("ana", "Ana Souza", true, temCartao = false),
        ))
        // With no choice saved, the three slots hold caio, dani and ana; putting ana in slot 0
        // swaps it with caio, and null empties slot 1.
        assertEquals(listOf("caio", "dani", "ana"), Favoritos.botoes(app).map { it?.slug })
        Favoritos.porNoBotao(app, 0, "ana")
        assertEquals(listOf("ana", "dani", "caio"), Favoritos.botoes(app).map { it?.slug })
        Favoritos.porNoBotao(app, 1, null)
        assertEquals(listOf("ana", null, "caio"), Favoritos.botoes(app).map { it?.slug })
        val lista = Favoritos.ler(app)
        // Other pages are labelled with the first name only, while an own page gets "Meu ee-cod".
        assertEquals("ee-cod de Caio", Favoritos.rotulo(app, lista[0]))
        assertEquals("Meu ee-cod", Favoritos.rotulo(app, lista[3]))
        // Nenhuma página própria com cartão: a própria serve só de prévia.
        assertEquals("ana", Cartoes.soPrevia(app)?.slug)

        // The point moves (10,20), then (40,20), then (40,30), then (10,30), and z adds an op but
        // no points.
        val c = Caminho.svg("M10 20 h30 v10 H10 z")
        assertEquals("MLLLZ", c.ops.joinToString(""))
        assertEquals(listOf(10f, 20f, 40f, 20f, 40f, 30f, 10f, 30f), c.pts)

        // The view is laid out at 600 px, and the QR is read only after 600 ms of the main looper
        // have run.
        val qr = QrView(app)
        qr.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), 0)
        qr.layout(0, 0, 600, 600)
        qr.mostrar("https://paginas.example/ana")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val b = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
        qr.draw(Canvas(b))
        assertEquals("https://paginas.example/ana", lerQr(b))
    }
}
