/*
 * Checks, byte by byte, the rules the NFC code rests on. ValidadorUrl accepts and normalises or
 * refuses with a message. Type4Tag answers APDUs with status words and events, and NdefUri builds
 * the URI record. LeitorDiagnostico describes a capability container, and PortaPropria builds its
 * select command and takes a link only from a valid answer. Hex helpers turn test strings into
 * bytes and back.
 */
package ee.melvalio.tap.poc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** As regras em que o NFC se apoia: o validador, os erros da tag, o registro NDEF e o CC. */
class NfcRegrasTest {
    /**
     * Reads each two hex characters as one byte, so the input must have even length.
     */
    private fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    private fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }

    /**
     * The cast fails the test when the result is the other kind.
     */
    private fun valida(s: String) = (ValidadorUrl.validar(s) as ValidadorUrl.Resultado.Valida).url
    private fun motivo(s: String?) = (ValidadorUrl.validar(s) as ValidadorUrl.Resultado.Invalida).motivo

    @Test
    fun validadorAceitaENormaliza() {
        // Spaces are trimmed, scheme and host are lower-cased, path case is kept and the trailing
        // slash goes.
        assertEquals("https://paginas.example/ana", valida("  HTTPS://Paginas.EXAMPLE/ana/ "))
        assertEquals("https://tap.example", valida("https://tap.example/"))
        assertEquals("https://paginas.example/ana?noticia=12&pagina=loja", valida("https://paginas.example/ana?noticia=12&pagina=loja"))
    }

    @Test
    fun validadorRecusaComMotivo() {
        assertEquals("Digite o endereço.", motivo(null))
        // The address has 24 + 190 = 214 characters, which is over the limit.
        assertTrue(motivo("https://paginas.example/" + "a".repeat(190)).startsWith("Endereço longo demais"))
        assertEquals("O endereço tem espaço, acento ou caractere especial.", motivo("https://paginas.example/joão"))
        assertEquals("Só endereço que começa com https://", motivo("paginas.example/ana"))
        assertEquals("O endereço não pode ter #.", motivo("https://paginas.example/ana#topo"))
        // A host that only begins with an allowed name is refused.
        assertTrue(motivo("https://paginas.example.outro.com/ana").startsWith("Esse site não está na lista"))
        assertEquals("Só a página pública: site.example/nome.", motivo("https://paginas.example/ana/fotos"))
        // A query needs a page path, and only the three keys are allowed, each once and with a
        // value.
        assertTrue(motivo("https://paginas.example?pagina=1").startsWith("A consulta só vale numa página"))
        val consulta = "Na consulta, só pagina, noticia ou classificados, uma vez cada."
        assertEquals(consulta, motivo("https://paginas.example/ana?foto=1"))
        assertEquals(consulta, motivo("https://paginas.example/ana?pagina=1&pagina=2"))
        assertEquals(consulta, motivo("https://paginas.example/ana?pagina="))
    }

    @Test
    fun tagRecusaComandosErrados() {
        val tag = Type4Tag(NdefUri.mensagem("https://paginas.example/ana"))
        fun pedir(apdu: String) = tag.processar(bytes(apdu))
        // A two-byte command gets 6700. A class byte other than 00 gets 6E00, and an instruction
        // other than select or read gets 6D00.
        assertEquals("6700", hex(pedir("00A4").bytes))
        assertEquals("6E00", hex(pedir("80A4040007D276000085010100").bytes))
        assertEquals("6D00", hex(pedir("00200000").bytes))
        // Ler ou escolher arquivo antes da aplicação.
        assertEquals("6986", hex(pedir("00B0000002").bytes))
        assertEquals("6A82", hex(pedir("00A4000C02E104").bytes))
        // The same select with class 00 selects the application and reports that event.
        assertEquals(Type4Tag.Evento.APLICACAO_SELECIONADA, pedir("00A4040007D276000085010100").evento)
        assertEquals("6A82", hex(pedir("00A4000C02E105").bytes))
        assertEquals("9000", hex(pedir("00A4000C02E104").bytes))
        // An offset of 0x0100 lies past the file and gets 6B00; a first parameter byte with its
        // top bit set gets 6A86.
        assertEquals("6B00", hex(pedir("00B0010001").bytes))
        assertEquals("6A86", hex(pedir("00B0810001").bytes))
        // Le estendido: 00 + dois bytes; 0000 pede tudo.
        val tudo = pedir("00B00000000000")
        assertEquals(Type4Tag.Evento.ENDERECO_ENTREGUE, tudo.evento)
        val msg = NdefUri.mensagem("https://paginas.example/ana")
        // The whole file is the two-byte length, then the message, then 9000.
        assertEquals("%04X".format(msg.size) + hex(msg) + "9000", hex(tudo.bytes))
        // This seven-byte read whose fifth byte is not 00 is refused with 6700.
        assertEquals("6700", hex(pedir("00B00000010002").bytes))
        // Tirada do campo, a tag volta ao começo.
        tag.reiniciar()
        assertEquals("6986", hex(pedir("00B0000002").bytes))
    }

    @Test
    fun registroUriComPrefixoELimite() {
        // The four header bytes hold 0A, the payload length: one prefix byte plus the nine bytes
        // of a.example. The prefix byte at hex positions 8 to 10 names the scheme that was
        // removed, and 00 means none was.
        assertEquals("D1010A55" + "02" + hex("a.example".toByteArray()), hex(NdefUri.mensagem("https://www.a.example")))
        assertEquals("01", hex(NdefUri.mensagem("http://www.a.example")).substring(8, 10))
        assertEquals("04", hex(NdefUri.mensagem("https://a.example")).substring(8, 10))
        assertEquals("03", hex(NdefUri.mensagem("http://a.example")).substring(8, 10))
        assertEquals("00", hex(NdefUri.mensagem("tel:123")).substring(8, 10))
        assertEquals(259, NdefUri.mensagem("https://" + "a".repeat(254)).size)
        assertTrue(runCatching { NdefUri.mensagem("https://" + "a".repeat(255)) }.isFailure)
    }

    @Test
    fun descreveOCc() {
        // Each field is read in order, and 015E becomes max 350.
        assertEquals("CCLEN 15 · versão 20 · MLe 15 · MLc 15 · arquivo E104 · máx 350 · leitura 00 · escrita 00",
            LeitorDiagnostico.descreverCC("000f20000f000f0406e104015e0000"))
        assertEquals("(CC curto: 000F20)", LeitorDiagnostico.descreverCC("000f20"))
    }

    @Test
    fun portaPropriaSoAceitaLinkValido() {
        // The own-port select is pinned to these exact bytes.
        assertEquals("00A4040009F04545434F4454415000", hex(PortaPropria.comando()))
        // Only a link that passes the validator and comes with 9000 is returned; another host, a
        // failing status or an empty link give null.
        assertEquals("https://paginas.example/ana",
            PortaPropria.linkDaResposta("https://paginas.example/ana".toByteArray() + bytes("9000")))
        assertNull(PortaPropria.linkDaResposta("https://outro.example/ana".toByteArray() + bytes("9000")))
        assertNull(PortaPropria.linkDaResposta("https://paginas.example/ana".toByteArray() + bytes("6A82")))
        assertNull(PortaPropria.linkDaResposta(bytes("9000")))
    }
}
