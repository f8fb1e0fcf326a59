/*
 * Checks the card rules that need no screen. Cartao.criar, limpar, trocar and tirar clean and cap
 * a card's contacts, colour and model. Favoritos and Cartoes keep pages and cards in the app's
 * storage, where a site card and a local edit of it live side by side. Caminho.svg turns path text
 * into ops and points. A QrCodigo matrix is drawn and read back, and Especial maps some colours to
 * richer styles. Each test writes the stored state it reads, apart from fixed tables like CORES.
 */
package ee.melvalio.tap.poc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import ee.melvalio.tap.poc.Cartao.Contato
import ee.melvalio.tap.poc.Cartao.Tipo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** As regras do cartão, dos cartões guardados, das páginas, dos caminhos, do QR e dos estilos. */
class CartaoRegrasTest : Base() {
    /**
     * Builds a card for slug "ana" with the given contacts and null colour and model, so the
     * default colour and model apply.
     */
    private fun cartao(vararg k: Contato) = Cartao.criar("ana", "Ana", "", k.toList(), null, null)

    @Test
    fun criarAplicaAsRegras() {
        // The blank name falls back to the slug and the trailing newline leaves the profession.
        // The bad e-mail is dropped, and so is the second WhatsApp, since a type appears once.
        // Instagram is past the three-contact cap that trocar also enforces, which leaves
        // WHATSAPP, SITE and TELEFONE. The colour is upper-cased, and the unknown model "nenhum"
        // falls back to TOPO_ESCURO.
        val c = Cartao.criar("ana", "  ", "Arquiteta\n", listOf(
            Contato(Tipo.EMAIL, "não é e-mail"), Contato(Tipo.WHATSAPP, "11987654321"),
            Contato(Tipo.WHATSAPP, "11912345678"), Contato(Tipo.SITE, "ana.example"),
            Contato(Tipo.TELEFONE, "1134567890"), Contato(Tipo.INSTAGRAM, "ana"),
        ), "#c9982b", "nenhum")
        assertEquals("ana", c.nome)
        assertEquals("Arquiteta", c.profissao)
        assertEquals(listOf(Tipo.WHATSAPP, Tipo.SITE, Tipo.TELEFONE), c.contatos.map { it.tipo })
        assertEquals("#C9982B", c.cor)
        assertEquals(Cartao.Modelo.TOPO_ESCURO, c.modelo)
        // A colour that is not in hex form, such as "azul", is replaced by COR_PADRAO.
        assertEquals(Cartao.COR_PADRAO, Cartao.criar("a", "A", "", emptyList(), "azul", "claro").cor)
        assertEquals(Cartao.Modelo.TOPO_CLARO, Cartao.criar("a", "A", "", emptyList(), null, "claro").modelo)
        // All ten palette colours are distinct, and criar keeps each one exactly, so they are
        // already in the upper-case form it produces.
        assertEquals(10, Cartao.CORES.distinct().size)
        assertTrue(Cartao.CORES.all { Cartao.criar("a", "A", "", emptyList(), it, null).cor == it })
        // Cada tipo guarda com a sua chave.
        assertEquals(Tipo.values().size, Tipo.values().map { it.chave }.filter { it.isNotEmpty() }.distinct().size)
    }

    @Test
    fun limparCadaTipo() {
        // The +55 country code is stripped and the eleven digits are grouped as (11) 98765-4321,
        // while the ten-digit landline below gets a four-digit first block.
        assertEquals("(11) 98765-4321", Cartao.limpar(Tipo.WHATSAPP, "+55 (11) 98765-4321"))
        assertEquals("(11) 3456-7890", Cartao.limpar(Tipo.TELEFONE, "11 3456 7890"))
        // A number that starts with + keeps it, and the parentheses and doubled spaces collapse to
        // single spaces.
        assertEquals("+1 415 555-0100", Cartao.limpar(Tipo.TELEFONE, "+1 (415)  555-0100"))
        assertNull(Cartao.limpar(Tipo.TELEFONE, "12345"))
        // A profile URL is cut down to the handle with @, and the query and the trailing slash are
        // dropped.
        assertEquals("@ana.souza", Cartao.limpar(Tipo.INSTAGRAM, "https://www.instagram.com/ana.souza/?hl=pt"))
        assertEquals("@ana_s", Cartao.limpar(Tipo.INSTAGRAM, "@ana_s"))
        assertNull(Cartao.limpar(Tipo.INSTAGRAM, "ana souza!"))
        // The mailto: prefix is removed and the address is lower-cased, while a domain with no dot
        // is refused.
        assertEquals("ana@example.com", Cartao.limpar(Tipo.EMAIL, "mailto:Ana@Example.com"))
        assertNull(Cartao.limpar(Tipo.EMAIL, "ana@example"))
        // The scheme is removed whatever its case, along with the trailing slash, but www stays.
        assertEquals("www.ana.example/loja", Cartao.limpar(Tipo.SITE, "HTTPS://www.ana.example/loja/"))
        assertNull(Cartao.limpar(Tipo.SITE, "ana"))
        // An address is cut to 60 characters, and one made only of spaces and zero-width
        // characters gives null.
        assertEquals("x".repeat(60), Cartao.limpar(Tipo.ENDERECO, "x".repeat(70)))
        assertNull(Cartao.limpar(Tipo.ENDERECO, " \u200B "))
    }

    @Test
    fun trocarTirarETiposPara() {
        val c = cartao(Contato(Tipo.WHATSAPP, "11987654321"), Contato(Tipo.EMAIL, "a@b.example"))
        // The replacement goes through limpar, so "ana" is stored as "@ana".
        assertEquals("@ana", Cartao.trocar(c, 0, Contato(Tipo.INSTAGRAM, "ana")).contatos[0].valor)
        // E-mail already sits at index 1, so putting it at index 0 returns the very same instance,
        // and so does an invalid value.
        assertSame(c, Cartao.trocar(c, 0, Contato(Tipo.EMAIL, "c@d.example")))
        assertSame(c, Cartao.trocar(c, 1, Contato(Tipo.EMAIL, "ruim")))
        // An index past the end appends, so the site lands at index 2; once three contacts are
        // present, adding more returns the card unchanged.
        val tres = Cartao.trocar(c, 5, Contato(Tipo.SITE, "ana.example"))
        assertEquals(Tipo.SITE, tres.contatos[2].tipo)
        assertSame(tres, Cartao.trocar(tres, 3, Contato(Tipo.TELEFONE, "1134567890")))
        // Removing index 1 takes out the e-mail in the middle, and an out-of-range index returns
        // the same instance.
        assertEquals(listOf(Tipo.WHATSAPP, Tipo.SITE), Cartao.tirar(tres, 1).contatos.map { it.tipo })
        assertSame(tres, Cartao.tirar(tres, 3))
        // Slot 0 is offered its own type plus the unused ones in enum order; EMAIL and SITE are
        // left out because other slots hold them.
        assertEquals(listOf(Tipo.WHATSAPP, Tipo.INSTAGRAM, Tipo.TELEFONE, Tipo.ENDERECO), Cartao.tiposPara(tres, 0))
    }

    @Test
    fun iniciaisELinha() {
        // The first and last words give the initials, so "da" is skipped. A hyphenated first word
        // still gives one letter, and a lone word, even "de", gives one upper-case letter.
        assertEquals("MS", Cartao.iniciais("Maria da Silva"))
        assertEquals("JP", Cartao.iniciais("Jean-Luc  Picard"))
        assertEquals("A", Cartao.iniciais("ana"))
        assertEquals("D", Cartao.iniciais("de"))
        // Zero-width, tab and no-break spaces collapse into single spaces and the ends are
        // trimmed; with a limit of 4, "Ana Souza" becomes "Ana" with no trailing space.
        assertEquals("Ana Souza", Cartao.linha(" Ana\u200B\tSouza\u00A0 ", 40))
        assertEquals("Ana", Cartao.linha("Ana Souza", 4))
    }

    @Test
    fun cartoesDoSiteEEditados() {
        // Ana and bia are own pages and caio is not, so only the first two may keep a site card.
        Favoritos.gravar(app, listOf(Favoritos.Pagina("ana", "Ana", true), Favoritos.Pagina("bia", "Bia", true),
            Favoritos.Pagina("caio", "Caio", false)))
        val k = """[{"s":"ana","n":"Ana Souza","q":1,"c":"#1E6FD9","k":[["whatsapp","11987654321"],["email","a@b.example"]]},
            {"s":"caio","n":"Caio"}]"""
        // Only slugs in the given set are taken, so caio's card is not kept; ana is the first own
        // page with a card and becomes the main one.
        Cartoes.receber(app, Cartoes.doLink(b64(k), setOf("ana", "bia")))
        val pagina = Cartoes.principal(app)!!
        assertEquals("ana", pagina.slug)
        val doSite = Cartoes.ler(app, pagina)
        assertEquals("Ana Souza", doSite.nome)
        // Only WhatsApp reaches the card, yet the e-mail from the site is still returned as a
        // suggestion for that type.
        assertEquals(listOf(Tipo.WHATSAPP), doSite.contatos.map { it.tipo })
        assertEquals("a@b.example", Cartoes.sugestao(app, "ana", Tipo.EMAIL))
        assertEquals("#1E6FD9", Cartoes.corDaPagina(app, pagina))
        assertFalse(Cartoes.faltaLevar(app, doSite))

        val editado = doSite.com(nome = "Ana S.")
        Cartoes.gravar(app, editado)
        assertEquals("Ana S.", Cartoes.ler(app, pagina).nome)
        assertTrue(Cartoes.foiEditado(app, "ana"))
        // After an edit, faltaLevar is true until linkLevar builds the /tap?editar=1 link, so
        // calling linkLevar also clears the flag.
        assertTrue(Cartoes.faltaLevar(app, editado))
        assertTrue(Cartoes.linkLevar(app, editado).contains("/ana/tap?editar=1&d="))
        assertFalse(Cartoes.faltaLevar(app, editado))
        // Dropping the edit brings back the site's name from the received data.
        Cartoes.voltarAoDoSite(app, "ana")
        assertEquals("Ana Souza", Cartoes.ler(app, pagina).nome)

        // An own page can be chosen even without a card, but choosing caio, which is not own, puts
        // the main page back to ana rather than keeping bia.
        Cartoes.escolherPrincipal(app, "bia")
        assertEquals("bia", Cartoes.principal(app)!!.slug)
        Cartoes.escolherPrincipal(app, "caio")
        assertEquals("ana", Cartoes.principal(app)!!.slug)
    }

    @Test
    fun paginasDoLinkSaoRevalidadas() {
        // Entries "ANA", "a b", "../x" and "bia/fotos" are dropped, leaving ana and bia. Ana's
        // blank name falls back to its slug and the WhatsApp keeps only its digits. The short
        // phone "123" is cleared, and c=0 marks bia as having no card.
        val lista = Favoritos.doLink(b64("""[{"s":"ana","n":"","m":1,"w":"+55 11 98765-4321","t":"123"},
            {"s":"ANA","n":"Outra"},{"s":"a b"},{"s":"../x"},{"s":"bia/fotos"},{"s":"bia","n":"Bia","c":0}]"""))!!
        assertEquals(listOf("ana", "bia"), lista.map { it.slug })
        assertEquals("ana", lista[0].nome)
        assertEquals("5511987654321", lista[0].zap)
        assertEquals("", lista[0].fone)
        assertFalse(lista[1].temCartao)
        // A list where nothing survives gives null rather than an empty list, and so does input of
        // 12001 characters.
        assertNull(Favoritos.doLink(b64("""[{"s":"a b"}]""")))
        assertNull(Favoritos.doLink("x".repeat(12001)))
    }

    @Test
    fun caminhoSvg() {
        // Relative coordinates add to the current point, and the extra pair after l repeats it:
        // (10,10), then (15,5), then (35,5).
        val rel = Caminho.svg("m10,10 l5-5 20 0")
        assertEquals(listOf(10f, 10f, 15f, 5f, 35f, 5f), rel.pts)
        // S espelha o segundo controle da C anterior; T, o controle da Q.
        val s = Caminho.svg("M0 0 C0 10 10 10 10 0 S20 -10 20 0")
        assertEquals(listOf(10f, -10f), s.pts.subList(8, 10))
        // T reflects the Q control (5,10) about (10,0) to (15,-10), and the quadratic is stored as
        // a cubic whose first control is P0 + 2/3·(Q − P0) = (10 + 10/3, −20/3).
        val t = Caminho.svg("M0 0 Q5 10 10 0 T20 0")
        assertEquals(40f / 3f, t.pts[8], 1e-4f)
        assertEquals(-20f / 3f, t.pts[9], 1e-4f)
        // Meia volta de arco: duas cúbicas que terminam no ponto pedido.
        val a = Caminho.svg("M0 0 A10 10 0 0 1 20 0")
        assertEquals("MCC", a.ops.joinToString(""))
        assertEquals(20f, a.x, 1e-4f)
        assertEquals(0f, a.y, 1e-4f)
        assertEquals(-10f, a.pts[5], 1e-3f)
        // A zero radius turns the arc into a straight line. Numbers with an exponent or a leading
        // dot are read, as 1e2 becomes 100.
        assertEquals("ML", Caminho.svg("M0 0 A0 5 0 0 1 4 4").ops.joinToString(""))
        assertEquals(listOf(100f, 0.5f), Caminho.svg("M1e2 .5").pts)
        // Um símbolo solto encerra a leitura; um arco cortado não derruba o app.
        assertEquals("ML", Caminho.svg("M0 0 L5 5 # 9 9").ops.joinToString(""))
        assertEquals("M", Caminho.svg("M0 0 A10 10 0").ops.joinToString(""))
    }

    @Test
    fun qrCodigoCurtoLongoEComprido() {
        for (texto in listOf("https://paginas.example/ana", "https://paginas.example/" + "x".repeat(180))) {
            val m = QrCodigo.gerar(texto)
            // Each module is 6 pixels, with a 4-module white margin on each side, so the reader
            // gets a quiet zone.
            val b = Bitmap.createBitmap((m.size + 8) * 6, (m.size + 8) * 6, Bitmap.Config.ARGB_8888)
            b.eraseColor(Color.WHITE)
            val cv = Canvas(b)
            val tinta = android.graphics.Paint().apply { color = Color.BLACK }
            for (y in m.indices) for (x in m.indices) if (m[y][x])
                cv.drawRect((x + 4) * 6f, (y + 4) * 6f, (x + 5) * 6f, (y + 5) * 6f, tinta)
            assertEquals(texto, lerQr(b))
        }
        // Empty text gives the smallest 21-module symbol, and one character past capacidade(10)
        // makes gerar fail.
        assertEquals(21, QrCodigo.gerar("").size)
        assertTrue(runCatching { QrCodigo.gerar("x".repeat(QrCodigo.capacidade(10) + 1)) }.isFailure)
    }

    @Test
    fun estilosEspeciais() {
        // A lower-case code still finds the carbon style. Its first field stop is a translucent
        // white, and its last stop ends at 1.
        val carbono = Especial.de("#23272b")!!
        assertTrue(carbono.trama)
        assertEquals(0x33FFFFFF, carbono.campo[0].second)
        assertEquals(1f, carbono.campo.last().first)
        assertEquals(0xFF99701A.toInt(), Especial.de("#C9982B")!!.viva)
        // The default colour has no special style.
        assertNull(Especial.de(Cartao.COR_PADRAO))
        assertEquals(6, Especial.TODAS.size)
    }
}
