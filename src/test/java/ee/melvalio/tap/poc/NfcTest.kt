/*
 * Exercises the NFC flows from end to end under Robolectric. MainActivity validates and starts a
 * broadcast, AtivarActivity starts one from a site link, and ServicoTagNdef answers APDUs only
 * while Transmissao is on. Reading another phone routes the APDUs through OutroCelular.celular,
 * which can be a running service or a plain Type4Tag. Transmissao is shared state, so a freshly
 * built service sees a broadcast started by a screen. The log, read with registro, is checked for
 * the events each step writes.
 */
package ee.melvalio.tap.poc

import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import ee.melvalio.tap.poc.stubs.OutroCelular
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Os trabalhos do NFC: transmitir, a folha do site, a tag e a leitura de outro celular. */
class NfcTest : Base() {
    private val ana = "https://paginas.example/ana"

    /**
     * Each call builds a new service, which works because the broadcast state lives in
     * Transmissao.
     */
    private fun servico() = Robolectric.buildService(ServicoTagNdef::class.java).create().get()

    /**
     * The extras argument is null, and the answer comes back as hex.
     */
    private fun pedir(servico: ServicoTagNdef, apdu: String) = hex(servico.processCommandApdu(bytes(apdu), null))

    /** Um leitor lê a tag inteira, como um celular que recebe o endereço. */
    private fun lerTag(servico: ServicoTagNdef, url: String) {
        val msg = NdefUri.mensagem(url)
        // The order a reader uses: select the application, select the CC file, read its 15 bytes,
        // select E104, read the two-byte length, then read the message from offset 2. Each read's
        // length is built from the message size.
        assertEquals("9000", pedir(servico, "00A4040007D276000085010100"))
        assertEquals("9000", pedir(servico, "00A4000C02E103"))
        // The CC starts with length 15, version 20, MLe 003B = 59 and MLc 0034 = 52, then the file
        // control 0406E104.
        assertTrue(pedir(servico, "00B000000F").startsWith("000F20003B0034" + "0406E104"))
        assertEquals("9000", pedir(servico, "00A4000C02E104"))
        assertEquals("%04X9000".format(msg.size), pedir(servico, "00B0000002"))
        assertEquals(hex(msg) + "9000", pedir(servico, "00B00002%02X".format(msg.size)))
    }

    private fun campo(tela: MainActivity) = vistas(tela.window.decorView).filterIsInstance<EditText>().single()

    private fun conversa(tela: MainActivity) = textos(tela).first { it.text.startsWith("UID:") }.text.toString()

    @Test
    fun diagnosticoTransmiteEOutroCelularRecebe() {
        val tela = abrir(MainActivity::class.java)
        campo(tela).setText(ana)
        assertTrue(naTela(tela, "Endereço público do ee-cod: pode transmitir."))
        tocar(tela, "Iniciar transmissão")
        assertTrue(Transmissao.transmitindo)
        assertTrue(naTela(tela, "Aproxime o aparelho que vai receber o seu ee-cod"))
        // A broadcast started here stops on its own after 60 seconds.
        assertTrue(naTela(tela, "Termina sozinha em 60 s"))
        // Each log line starts with an hh:mm:ss time and two spaces.
        assertTrue(Regex("""\d\d:\d\d:\d\d {2}Transmissão iniciada: https://paginas\.example/ana""")
            .containsMatchIn(textos(tela).joinToString("\n") { it.text }))

        lerTag(servico(), ana)
        ocioso()
        assertTrue(naTela(tela, "Enviado"))
        // One full read is counted and shown, and Concluir ends the broadcast and hides itself.
        assertTrue(naTela(tela, "lido inteiro 1 vez(es)"))
        tocar(tela, "Concluir")
        assertFalse(Transmissao.transmitindo)
        assertFalse(achar(tela, "Concluir").isShown)
        assertTrue(registro().contains("Transmissão concluída por você."))
    }

    @Test
    fun diagnosticoRecusaEnderecoESemNfcNaoInicia() {
        val tela = abrir(MainActivity::class.java)
        campo(tela).setText("http://paginas.example/ana")
        assertTrue(naTela(tela, "Só endereço que começa com https://"))
        // An http address keeps the start button off, and so does NFC off even with a valid
        // address, which shows "Ligar o NFC" instead.
        assertFalse(achar(tela, "Iniciar transmissão").isEnabled)

        nfc(false)
        campo(tela).setText(ana)
        assertFalse(achar(tela, "Iniciar transmissão").isEnabled)
        assertTrue(achar(tela, "Ligar o NFC").isShown)
    }

    @Test
    fun diagnosticoGuardaAsOpcoesEMostraOCcDoApp() {
        val pausar = "Pausar a leitura deste celular com o ee-cod TAP aberto (recomendado)"
        val tela = abrir(MainActivity::class.java)
        // The app's own CC is shown with its description: MLe 59, MLc 52, max 0017 = 23 and write
        // FF, marked as blocked.
        assertTrue(naTela(tela, "000F20003B00340406E104001700FF\nCCLEN 15 · versão 20 · MLe 59 · MLc 52 · " +
            "arquivo E104 · máx 23 · leitura 00 · escrita FF (bloqueada)"))
        // The pause option starts checked, so this touch turns it off.
        tocar(tela, pausar)
        tocar(tela, "Emulação só NFC-A")
        tocar(tela, "Manter o serviço do cartão registrado (teste para Android 15)")
        assertTrue(Transmissao.servicoLigado(app))

        // A new screen reads the options saved by the first one.
        val outra = abrir(MainActivity::class.java)
        assertFalse((achar(outra, pausar) as CheckBox).isChecked)
        assertTrue((achar(outra, "Emulação só NFC-A") as RadioButton).isChecked)
        assertEquals(ModoCompat.Modo.SO_A, ModoCompat.escolhido(app))
    }

    @Test
    fun enderecoQueVemDeOutroApp() {
        // A diagnostico link with iniciar=1 validates the url and starts right away.
        abrir(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("eecodtap://diagnostico?url=$ana&iniciar=1")))
        assertTrue(Transmissao.transmitindo)
        assertEquals(ana, Transmissao.url)

        // Shared text has the URL pulled out of the surrounding words and only fills the field, so
        // nothing starts until Iniciar.
        val compartilhado = abrir(MainActivity::class.java, Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "veja https://paginas.example/bia"))
        assertEquals("https://paginas.example/bia", campo(compartilhado).text.toString())
        assertFalse(Transmissao.transmitindo)
        assertTrue(registro().contains("Endereço recebido de outro app. Toque em Iniciar para transmitir."))

        // An encoded space fails validation, so nothing starts and the reason is logged.
        abrir(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("eecodtap://diagnostico?url=https://paginas.example/a%20b&iniciar=1")))
        assertFalse(Transmissao.transmitindo)
        assertTrue(registro().contains("Endereço recebido de outro app e recusado: O endereço tem espaço, acento ou caractere especial."))
    }

    @Test
    fun folhaDoSiteTransmiteEToqueForaCancela() {
        // The site link starts the broadcast at once and shows the address without its scheme.
        val folha = abrir(AtivarActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("eecodtap://ativar?url=$ana")))
        assertTrue(Transmissao.transmitindo)
        assertTrue(naTela(folha, "paginas.example/ana"))
        assertTrue(naTela(folha, "Preparando o seu cartão…"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(naTela(folha, "Aproxime o celular que vai receber"))

        // A touch on the content root, outside the sheet, cancels the broadcast and closes the
        // screen.
        folha.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        assertTrue(folha.isFinishing)
        assertFalse(Transmissao.transmitindo)
        assertTrue(registro().contains("Transmissão cancelada por você."))
    }

    @Test
    fun folhaRecusaEnderecoInvalido() {
        // A host that is not allowed closes the sheet with a toast and logs the reason.
        val folha = abrir(AtivarActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("eecodtap://ativar?url=https://outro.example/ana")))
        assertTrue(folha.isFinishing)
        assertFalse(Transmissao.transmitindo)
        assertEquals("ee-cod TAP: endereço recusado.", ShadowToast.getTextOfLatestToast())
        assertTrue(registro().contains("Pedido do site recusado: Esse site não está na lista"))
    }

    @Test
    fun folhaEsperaONfcLigar() {
        nfc(false)
        val folha = abrir(AtivarActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("eecodtap://ativar?url=$ana")))
        // With NFC off, the sheet opens the NFC panel and waits.
        assertTrue(naTela(folha, "Ligue o NFC"))
        assertFalse(Transmissao.transmitindo)
        assertEquals(Settings.Panel.ACTION_NFC, shadowOf(folha).nextStartedActivity.action)

        // O painel do NFC flutua sobre a folha: ela só pausa, e o NFC liga nele.
        controle(folha).pause()
        nfc(true)
        // The state-change broadcast arrives while the sheet is paused and does not start
        // anything; the broadcast begins only on resume.
        app.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON))
        ocioso()
        assertFalse(Transmissao.transmitindo)
        controle(folha).resume()
        ocioso()
        assertFalse(folha.isFinishing)
        assertTrue(Transmissao.transmitindo)
        assertEquals(ana, Transmissao.url)
        assertTrue(naTela(folha, "Preparando o seu cartão…"))
    }

    @Test
    fun servicoRespondeComoTagSoDuranteATransmissao() {
        val servico = servico()
        // Before a broadcast both the NDEF select and the own port answer 6A82.
        assertEquals("6A82", pedir(servico, "00A4040007D276000085010100"))
        assertEquals("6A82", pedir(servico, hex(PortaPropria.comando())))

        Transmissao.iniciar(app, ana)
        lerTag(servico, ana)
        val log = registro()
        // The log must list finding the tag, reading the CC and the full read, in that order.
        val ordem = listOf("Outro aparelho achou a tag", "Leu o índice da tag (arquivo CC).", "Endereço lido inteiro pelo outro aparelho.")
            .map { log.indexOf(it) }
        assertTrue(ordem.toString(), ordem[0] >= 0 && ordem[0] < ordem[1] && ordem[1] < ordem[2])
        assertEquals(1, Transmissao.entregas)
        // During a broadcast the own port answers with the URL bytes followed by 9000.
        assertEquals(hex(ana.toByteArray()) + "9000", pedir(servico, hex(PortaPropria.comando())))
        // A write is refused with 6982 and logged.
        assertEquals("6982", pedir(servico, "00D6000001FF"))
        assertTrue(registro().contains("O outro aparelho tentou gravar na tag: recusado."))
    }

    @Test
    fun leOutroCelularQueTransmite() {
        val tela = abrir(MainActivity::class.java)
        tocar(tela, "Ler outro celular")
        assertTrue(naTela(tela, "Lendo…"))
        // O outro celular roda este app e transmite.
        Transmissao.iniciar(app, ana)
        // The other phone is this app's service, so both the own port and the standard NDEF port
        // give the link.
        OutroCelular.celular = OutroCelular.rodando(servico())
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(OutroCelular.tag())
        ocioso()

        val texto = conversa(tela)
        listOf("PORTA PRÓPRIA (ee-cod TAP) → ", "LINK pela porta própria: $ana", "SELECT app NDEF → 9000 (ok)",
            "CCLEN 15 · versão 20", "NLEN = ${NdefUri.mensagem(ana).size}", "LINK pela porta padrão: $ana",
        ).forEach { assertTrue(it, texto.contains(it)) }
        tocar(tela, "Abrir paginas.example/ana")
        assertEquals(ana, shadowOf(tela).nextStartedActivity.dataString)
    }

    @Test
    fun leituraPelaPortaPadraoCanceladaESemNfc() {
        val tela = abrir(MainActivity::class.java)
        tocar(tela, "Ler outro celular")
        // Uma etiqueta que só tem a porta padrão.
        val etiqueta = Type4Tag(NdefUri.mensagem("https://paginas.example/bia"))
        OutroCelular.celular = { etiqueta.processar(it).bytes }
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(OutroCelular.tag())
        ocioso()
        // The own port is refused and the link comes through the standard port, which still offers
        // the open button.
        assertTrue(conversa(tela).contains("Porta própria: recusada."))
        assertTrue(achar(tela, "Abrir paginas.example/bia").isShown)

        // A second read can be cancelled, and with NFC off a read only asks for NFC to be turned
        // on.
        tocar(tela, "Ler outro celular")
        tocar(tela, "Cancelar a leitura")
        assertTrue(naTela(tela, "Leitura cancelada."))
        nfc(false)
        tocar(tela, "Ler outro celular")
        assertTrue(naTela(tela, "Ligue o NFC deste celular para ler o outro."))
    }
}
