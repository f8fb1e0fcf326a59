/*
 * Reads another phone as an NFC Type 4 tag and builds a step-by-step text log of the exchange,
 * returning that log together with any link it finds. `ler` hands a shared StringBuilder to
 * `conversar`, which does all the talking over one IsoDep connection. The proprietary port is
 * tried first, then the standard NDEF sequence, with every command going through `enviar`.
 * `enviar` logs the answer and decodes its status word through `significado`. The first link found
 * wins: the proprietary port's link, otherwise a validated URI parsed by `link` from the NDEF
 * file.
 */
package ee.melvalio.tap.poc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA

/**
 * Lê o outro celular como uma etiqueta NFC Type 4 e conta cada resposta de volta.
 *
 * Primeiro tenta a porta própria do ee-cod TAP; depois segue a porta padrão da etiqueta:
 * SELECT da aplicação NDEF, leitura do CC, do NLEN e da mensagem NDEF com READ BINARY.
 */
object LeitorDiagnostico {

    /** Mensagem já formatada, e o endereço lido quando alguma das portas deu certo. */
    class Leitura(val texto: String, val link: String?)

    /**
     * The log and the link come from the same pass, so the text always describes how the returned
     * link was obtained, or why none was.
     */
    fun ler(tag: Tag): Leitura {
        val sb = StringBuilder()
        val link = conversar(tag, sb)
        return Leitura(sb.toString(), link)
    }

    /**
     * Everything goes into `sb` as it happens, so an early return or an exception still leaves a
     * log of the steps done so far; the result is the link or null.
     */
    private fun conversar(tag: Tag, sb: StringBuilder): String? {
        sb.appendLine("UID: ${hex(tag.id)}")
        sb.appendLine("Tecnologias: ${tag.techList.joinToString(", ") { it.substringAfterLast('.') }}")

        // O que o outro celular disse de si na camada NFC-A.
        NfcA.get(tag)?.let { a ->
            sb.appendLine("NFC-A: ATQA ${hex(a.atqa)} · SAK ${"%02X".format(a.sak.toInt() and 0xFF)}")
        }

        // Without IsoDep no APDU can be sent, so the method returns null after logging only the
        // tag, technology and NFC-A lines.
        val iso = IsoDep.get(tag) ?: run {
            sb.appendLine(
                "SEM IsoDep: o outro celular não respondeu como cartão ISO 14443-4, " +
                    "que a etiqueta NFC Type 4 exige."
            )
            return null
        }

        // A porta própria é tentada antes da porta padrão.
        var link: String? = null
        // The whole try expression yields `link`, and the catch also returns whatever link was
        // already found, so a failure after the proprietary port can still deliver its link. The
        // finally block closes the connection on every path, including the early returns inside.
        return try {
            iso.connect()
            // The timeout is set after connect because the reconnect below sets it again; the
            // value is in milliseconds.
            iso.timeout = 2000
            sb.appendLine(
                "IsoDep: conectado · histórico ${hex(iso.historicalBytes ?: iso.hiLayerResponse)} " +
                    "· máx ${iso.maxTransceiveLength}"
            )

            // `via` is null only when the transceive threw, since `enviar` turns exceptions into
            // null; a refusal still arrives as a byte array with a non-9000 status.
            val via = enviar(iso, sb, "PORTA PRÓPRIA (ee-cod TAP)", hex(PortaPropria.comando()))
            link = PortaPropria.linkDaResposta(via)
            sb.appendLine(
                link?.let { "LINK pela porta própria: $it" } ?: when {
                    via == null -> "Porta própria: sem resposta."
                    via.ok -> "Porta própria: respondeu, mas não com um endereço da lista: " +
                        "só paginas.example e tap.example."
                    else -> "Porta própria: recusada. O pedido não chegou a um ee-cod TAP 0.17 " +
                        "ou mais novo transmitindo."
                }
            )

            // Sem resposta da porta própria, reconecta antes de tentar a porta padrão.
            if (via == null) {
                // After a failed transceive the session is closed and reopened so the standard
                // sequence starts on a fresh connection; the timeout is reapplied because it is
                // set per connection.
                runCatching { iso.close() }
                iso.connect()
                iso.timeout = 2000
            }

            // The let block yields Unit when the status is ok, so the elvis only fires on null. A
            // null SELECT answer and a refused one both end the method with the link found so far.
            enviar(iso, sb, "SELECT app NDEF", "00A4040007D276000085010100")
                ?.let { select ->
                    if (!select.ok) {
                        sb.appendLine(
                            "PAROU AQUI: o outro celular recusou a aplicação da etiqueta. " +
                                "Quem respondeu não foi o ee-cod TAP (foi outro destino dentro dele, " +
                                "como o chip de pagamento)."
                        )
                        // This returns from `conversar` itself, and the finally block still closes
                        // the connection.
                        return link
                    }
                }
                ?: return link

            // The SELECT answer is only logged; READ CC asks for 15 bytes and the two status bytes
            // are cut off before the CC is described.
            enviar(iso, sb, "SELECT CC", "00A4000C02E103")
            enviar(iso, sb, "READ CC", "00B000000F")?.let {
                if (it.ok) sb.appendLine(descreverCC(hex(it.copyOfRange(0, it.size - 2))))
            }

            enviar(iso, sb, "SELECT NDEF", "00A4000C02E104")
            // The check needs at least four bytes: two bytes of length plus the two status bytes.
            val nlen = enviar(iso, sb, "READ NLEN", "00B0000002")
            if (nlen != null && nlen.ok && nlen.size >= 4) {
                // NLEN is big-endian, so the bytes 00 14 give 20.
                val tam = ((nlen[0].toInt() and 0xFF) shl 8) or (nlen[1].toInt() and 0xFF)
                sb.appendLine("NLEN = $tam")
                // An empty file (0) or a length above 250 is logged but not read, which keeps the
                // requested length within the single byte appended to the command.
                if (tam in 1..250) {
                    // The length is appended as two hex digits, so NLEN 20 adds "14" to the
                    // command.
                    val msg = enviar(iso, sb, "READ NDEF", "00B00002" + "%02X".format(tam))
                    if (msg != null && msg.ok) {
                        // The status word is cut off before parsing, so `link` sees only the NDEF
                        // message.
                        val url = link(msg.copyOfRange(0, msg.size - 2))
                        sb.appendLine("LINK pela porta padrão: $url")
                        // A link from the proprietary port takes precedence; the standard one is
                        // kept only when the validator returns a `Valida` result, and any other
                        // result leaves `link` null.
                        if (link == null) {
                            link = (ValidadorUrl.validar(url) as? ValidadorUrl.Resultado.Valida)?.url
                        }
                    }
                }
            }
            link
        } catch (e: Exception) {
            sb.appendLine("Erro: ${e.javaClass.simpleName} ${e.message ?: ""}")
            link
        } finally {
            runCatching { iso.close() }
        }
    }

    /**
     * True only when the answer ends with status 90 00; anything shorter than two bytes counts as
     * not ok.
     */
    private val ByteArray.ok: Boolean
        get() = size >= 2 && this[size - 2] == 0x90.toByte() && this[size - 1] == 0.toByte()

    /** Envia um comando e conta o que voltou, com o significado do código de status. */
    private fun enviar(iso: IsoDep, sb: StringBuilder, nome: String, apduHex: String): ByteArray? {
        // Exceptions are caught per command, so one failing APDU logs "sem resposta" and returns
        // null instead of aborting the whole sequence.
        return try {
            val resp = iso.transceive(bytes(apduHex))
            sb.appendLine("$nome → ${hex(resp)}${significado(resp)}")
            resp
        } catch (e: Exception) {
            sb.appendLine("$nome → sem resposta (${e.javaClass.simpleName})")
            null
        }
    }

    private fun significado(resposta: ByteArray): String {
        if (resposta.size < 2) return " (resposta curta)"
        // The last two bytes form the status word; for example 6A 82 gives 0x6A82, which is shown
        // as "(não encontrado)".
        val sw = ((resposta[resposta.size - 2].toInt() and 0xFF) shl 8) or
            (resposta[resposta.size - 1].toInt() and 0xFF)
        return when (sw) {
            0x9000 -> " (ok)"
            0x6A82 -> " (não encontrado)"
            0x6700 -> " (tamanho errado)"
            0x6986 -> " (fora de ordem)"
            0x6D00 -> " (comando não atendido)"
            0x6E00 -> " (classe não atendida)"
            else -> " (código ${"%04X".format(sw)})"
        }
    }

    /** Um registro NDEF de URI, lido na mão. */
    private fun link(mensagem: ByteArray): String {
        // Accepts only the layout `NdefUri` writes: TNF 1 in the low three bits of the header, a
        // type length of 1, type byte 0x55, and at least a header, lengths, type and prefix byte.
        if (mensagem.size < 5 || mensagem[0].toInt() and 0x07 != 0x01 ||
            mensagem[1].toInt() != 0x01 || mensagem[3].toInt() != 0x55
        ) {
            return "(não é um link: ${hex(mensagem)})"
        }
        // The prefix byte is read unsigned; codes other than 1 to 4 add nothing, so the body is
        // shown as it is.
        val codigo = mensagem[4].toInt() and 0xFF
        val prefixo = when (codigo) {
            1 -> "http://www."
            2 -> "https://www."
            3 -> "http://"
            4 -> "https://"
            else -> ""
        }
        // The payload length in byte 2 includes the prefix byte, hence the minus one. coerceIn
        // keeps the read inside the array: a length byte of 10 with only 7 bytes after the prefix
        // reads 7 bytes.
        val corpo = String(
            mensagem, 5, ((mensagem[2].toInt() and 0xFF) - 1).coerceIn(0, mensagem.size - 5), Charsets.UTF_8
        )
        return prefixo + corpo
    }

    /** Descreve os campos do CC da etiqueta, inclusive o acesso de leitura e de escrita. */
    fun descreverCC(ccHex: String): String {
        // Offsets in `campo` count bytes, and each byte is two hex characters, so 15 bytes of CC
        // need 30 characters. Bytes 7 and 8 are not shown, and only write access FF gets the
        // blocked note.
        val cc = ccHex.uppercase()
        if (cc.length < 30) return "(CC curto: $cc)"
        fun campo(inicio: Int, bytes: Int) = cc.substring(inicio * 2, (inicio + bytes) * 2)
        fun valor(inicio: Int, bytes: Int) = campo(inicio, bytes).toInt(16)
        return "CCLEN ${valor(0, 2)} · versão ${campo(2, 1)} · MLe ${valor(3, 2)} · MLc ${valor(5, 2)} " +
            "· arquivo ${campo(9, 2)} · máx ${valor(11, 2)} · leitura ${campo(13, 1)} · " +
            "escrita ${campo(14, 1)}" +
            (if (campo(14, 1) == "FF") " (bloqueada)" else "")
    }

    /**
     * Each pair of hex characters becomes one byte; with an odd length the last character is
     * dropped by the integer division.
     */
    private fun bytes(texto: String): ByteArray =
        ByteArray(texto.length / 2) { texto.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * A null array prints as "-", which happens when `historicalBytes` and `hiLayerResponse` are
     * both null.
     */
    private fun hex(dados: ByteArray?): String = dados?.joinToString("") { "%02X".format(it.toInt() and 0xFF) } ?: "-"
}
