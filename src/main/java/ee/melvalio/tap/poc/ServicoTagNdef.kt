package ee.melvalio.tap.poc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

/**
 * Serviço HCE: o celular responde ao leitor como uma tag NFC Type 4 (NDEF),
 * usando a tag da transmissão ativa.
 */
class ServicoTagNdef : HostApduService() {

    override fun onCreate() {
        super.onCreate()
        Transmissao.registrar("HostApduService iniciado pelo Android (o sistema chamou o ee-cod TAP).")
    }

    /** Responde cada APDU com a tag ativa; sem transmissão, responde "não encontrado". */
    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        Transmissao.registrarRapido("APDU recebido: ${Transmissao.hex(commandApdu)}")
        // Without an active broadcast, every APDU, even a null one, gets "not found".
        val tag = Transmissao.tagAtiva()
        if (tag == null) {
            Transmissao.aoPedidoSemTransmissao()
            Transmissao.registrarRapido("APDU respondido: ${Transmissao.hex(Type4Tag.SW_NAO_ENCONTRADO)} (sem transmissão)")
            return Type4Tag.SW_NAO_ENCONTRADO
        }
        if (commandApdu == null) return Type4Tag.SW_TAMANHO_ERRADO
        val resposta = tag.processar(commandApdu)
        Transmissao.registrarRapido("APDU respondido: ${Transmissao.hex(resposta.bytes)}")
        // Only some commands produce an event; it is reported after the reply is logged.
        resposta.evento?.let { Transmissao.aoEvento(it) }
        return resposta.bytes
    }

    override fun onDeactivated(reason: Int) {
        val motivo = when (reason) {
            DEACTIVATION_LINK_LOSS -> "contato perdido (LINK_LOSS)"
            DEACTIVATION_DESELECTED -> "o leitor escolheu outro AID (DESELECTED)"
            else -> "motivo $reason"
        }
        Transmissao.registrarRapido("onDeactivated: $motivo")
        // Volta a tag ao estado inicial.
        // Resets the tag state, so the next contact must select the application again before
        // reading.
        Transmissao.tagAtiva()?.reiniciar()
        Transmissao.aoPerderContato(reason)
    }
}
