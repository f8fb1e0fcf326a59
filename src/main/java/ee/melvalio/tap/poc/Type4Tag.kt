package ee.melvalio.tap.poc

/**
 * Emulação mínima de uma tag NFC tipo 4: aplicação NDEF, arquivo de
 * capacidades (E103) e arquivo NDEF (E104), só leitura.
 *
 * Opcionalmente responde a um AID próprio ([PortaPropria.AID]) com um link
 * entregue diretamente na resposta ao SELECT.
 */
class Type4Tag(
    mensagemNdef: ByteArray,
    /** Link devolvido a quem seleciona o AID da porta própria (null desliga). */
    linkPortaPropria: String? = null,
) {
    companion object {
        /** Application identifier da aplicação NDEF (carrega a mensagem). */
        val AID_NDEF = byteArrayOf(0xD2.toByte(), 0x76, 0x00, 0x00, 0x85.toByte(), 0x01, 0x01)

        val SW_OK = byteArrayOf(0x90.toByte(), 0x00)
        val SW_NAO_ENCONTRADO = byteArrayOf(0x6A.toByte(), 0x82.toByte())
        val SW_P1P2_INCORRETOS = byteArrayOf(0x6A.toByte(), 0x86.toByte())
        val SW_FORA_DO_ARQUIVO = byteArrayOf(0x6B.toByte(), 0x00)
        val SW_TAMANHO_ERRADO = byteArrayOf(0x67.toByte(), 0x00)
        val SW_SEM_ARQUIVO = byteArrayOf(0x69.toByte(), 0x86.toByte())
        val SW_SEGURANCA_NAO_SATISFEITA = byteArrayOf(0x69.toByte(), 0x82.toByte())
        val SW_INS_NAO_SUPORTADA = byteArrayOf(0x6D.toByte(), 0x00)
        val SW_CLA_NAO_SUPORTADA = byteArrayOf(0x6E.toByte(), 0x00)

        const val MLC = 0x34
        const val MLE = 59

        /** Tamanhos máximos aceitos. */
        const val TAMANHO_MAXIMO_MENSAGEM = 1024
        const val TAMANHO_MAXIMO_LINK = 240
    }

    /** Estado equivalente a uma tag fisicamente removida no campo. */
    fun reiniciar() {
        aplicacaoSelecionada = false
        arquivo = Arquivo.NENHUM
        lidoAte = 0
        ccLido = false
        entregue = false
    }

    private var aplicacaoSelecionada = false   // não há estado de segurança
    private var arquivo = Arquivo.NENHUM
    private var lidoAte = 0
    // Primeira leitura do CC e entrega completa (arquivo NDEF ou porta
    // própria): cada uma emite o seu evento uma única vez.
    private var ccLido = false
    private var entregue = false
    private val linkProprio: ByteArray? = linkPortaPropria?.toByteArray(Charsets.UTF_8)
    private val arquivoCc: ByteArray
    private val arquivoNdef: ByteArray

    init {
        if (mensagemNdef.isEmpty() || mensagemNdef.size > TAMANHO_MAXIMO_MENSAGEM) {
            throw IllegalArgumentException("mensagem NDEF fora do tamanho aceito")
        }
        if (linkProprio != null && (linkProprio.isEmpty() || linkProprio.size > TAMANHO_MAXIMO_LINK)) {
            throw IllegalArgumentException("link da porta própria fora do tamanho aceito")
        }
        // arquivo NDEF: NLEN (2 bytes big-endian) + mensagem NDEF
        arquivoNdef = ByteArray(2 + mensagemNdef.size).also {
            it[0] = (mensagemNdef.size shr 8).toByte()
            it[1] = mensagemNdef.size.toByte()
            mensagemNdef.copyInto(it, 2)
        }
        // CC: CCLEN 15, versão 2.0, MLe, MLc e o TLV do arquivo NDEF (E104, tamanho, leitura
        // livre 00, escrita bloqueada FF)
        arquivoCc = byteArrayOf(
            0x00, 0x0F, 0x20,
            (MLE shr 8).toByte(), MLE.toByte(), (MLC shr 8).toByte(), MLC.toByte(),
            0x04, 0x06, 0xE1.toByte(), 0x04,
            (arquivoNdef.size shr 8).toByte(), arquivoNdef.size.toByte(), 0x00, 0xFF.toByte(),
        )
    }

    enum class Evento {
        /** seleção da aplicação NDEF */
        APLICACAO_SELECIONADA,
        /** primeira leitura do CC */
        CC_LIDO,
        /** primeira leitura completa do arquivo NDEF */
        ENDERECO_ENTREGUE,
        /** primeira entrega do link da porta própria */
        ENTREGUE_PORTA_PROPRIA,
        /** escrita pedida: sempre recusada */
        ESCRITA_RECUSADA,
        /** qualquer outro comando recusado */
        COMANDO_RECUSADO,
    }

    /** resposta de um APDU: bytes (dados + status) e, se houve, o evento */
    class Resposta(val bytes: ByteArray, val evento: Evento?)

    fun processar(apdu: ByteArray): Resposta {
        if (apdu.size < 4) return Resposta(SW_TAMANHO_ERRADO, Evento.COMANDO_RECUSADO)

        if (apdu[0].toUnsignedInt() != 0x00) {
            return Resposta(SW_CLA_NAO_SUPORTADA, Evento.COMANDO_RECUSADO)
        }
        return when (apdu[1].toUnsignedInt()) {
            0xA4 -> select(apdu)
            0xB0 -> readBinary(apdu)
            0xD6 -> Resposta(SW_SEGURANCA_NAO_SATISFEITA, Evento.ESCRITA_RECUSADA)
            else -> Resposta(SW_INS_NAO_SUPORTADA, Evento.COMANDO_RECUSADO)
        }
    }

    private fun select(apdu: ByteArray): Resposta {
        val dados = dadosDoComando(apdu) ?: return Resposta(SW_TAMANHO_ERRADO, Evento.COMANDO_RECUSADO)
        return when (apdu[2].toUnsignedInt()) {
            0x04 -> selectAplicacao(dados) // P1: por DF name (AID), ISO
            0x00 -> selectArquivo(dados) // P1: EF por file id
            else -> Resposta(SW_P1P2_INCORRETOS, Evento.COMANDO_RECUSADO)
        }
    }

    private fun selectAplicacao(aid: ByteArray): Resposta {
        arquivo = Arquivo.NENHUM
        // a porta própria responde ao SELECT já com o link nos dados
        if (linkProprio != null && aid.contentEquals(PortaPropria.AID)) {
            aplicacaoSelecionada = false
            // só a primeira entrega gera evento; as seguintes são releituras
            val evento = if (entregue) null else Evento.ENTREGUE_PORTA_PROPRIA
            entregue = true
            return Resposta(linkProprio + SW_OK, evento)
        }
        if (!aid.contentEquals(AID_NDEF)) {
            aplicacaoSelecionada = false
            return Resposta(SW_NAO_ENCONTRADO, Evento.COMANDO_RECUSADO)
        }
        aplicacaoSelecionada = true
        return Resposta(
            SW_OK,
            Evento.APLICACAO_SELECIONADA,
        )
    }

    private fun selectArquivo(id: ByteArray): Resposta {
        if (!aplicacaoSelecionada || id.size != 2) {
            arquivo = Arquivo.NENHUM
            return Resposta(SW_NAO_ENCONTRADO, Evento.COMANDO_RECUSADO)
        }
        val fid = (id[0].toUnsignedInt() shl 8) or id[1].toUnsignedInt()
        arquivo = when (fid) {
            0xE103 -> Arquivo.CC
            0xE104 -> Arquivo.NDEF
            else -> Arquivo.NENHUM
        }
        return if (arquivo == Arquivo.NENHUM) {
            Resposta(SW_NAO_ENCONTRADO, Evento.COMANDO_RECUSADO)
        } else {
            Resposta(SW_OK, null)
        }
    }

    private fun readBinary(apdu: ByteArray): Resposta {
        val alvo = when (arquivo) {
            Arquivo.CC -> arquivoCc
            Arquivo.NDEF -> arquivoNdef
            Arquivo.NENHUM -> return Resposta(SW_SEM_ARQUIVO, Evento.COMANDO_RECUSADO)
        }
        val p1 = apdu[2].toUnsignedInt()
        if (p1 and 0x80 != 0) {
            return Resposta(SW_P1P2_INCORRETOS, Evento.COMANDO_RECUSADO) // short file id não suportado
        }
        val offset = (p1 shl 8) or apdu[3].toUnsignedInt()
        val le = when (apdu.size) {
            5 -> {
                val b = apdu[4].toUnsignedInt()
                if (b == 0) 256 else b
            }
            7 -> {
                // lc nulo + le estendido (3 bytes)
                if (apdu[4].toUnsignedInt() != 0) {
                    return Resposta(SW_TAMANHO_ERRADO, Evento.COMANDO_RECUSADO)
                }
                val b = (apdu[5].toUnsignedInt() shl 8) or apdu[6].toUnsignedInt()
                if (b == 0) 65536 else b
            }
            else -> return Resposta(SW_TAMANHO_ERRADO, Evento.COMANDO_RECUSADO)
        }
        if (offset > alvo.size) {
            return Resposta(SW_FORA_DO_ARQUIVO, Evento.COMANDO_RECUSADO)
        }
        val fim = minOf(alvo.size, offset + le)
        val resposta = alvo.copyOfRange(offset, fim) + SW_OK
        // só uma leitura contígua ao já lido faz avançar lidoAte; com um
        // buraco na sequência o arquivo não conta como entregue
        val evento = if (arquivo == Arquivo.CC) {
            if (!ccLido) { ccLido = true; Evento.CC_LIDO } else null
        } else {
            if (offset <= lidoAte) lidoAte = maxOf(lidoAte, fim)
            if (!entregue && lidoAte >= alvo.size) {
                entregue = true
                Evento.ENDERECO_ENTREGUE
            } else null
        }
        return Resposta(resposta, evento)
    }

    /** Dados de um comando curto (Lc + dados, Le opcional), ou null se inválido. */
    private fun dadosDoComando(apdu: ByteArray): ByteArray? {
        if (apdu.size < 5) return null
        val lc = apdu[4].toUnsignedInt()
        if (lc == 0) return null
        if (apdu.size != 5 + lc && apdu.size != 6 + lc) return null
        return apdu.copyOfRange(5, 5 + lc)
    }

    private fun Byte.toUnsignedInt(): Int = toInt() and 0xFF

    private enum class Arquivo { NENHUM, CC, NDEF }
}
