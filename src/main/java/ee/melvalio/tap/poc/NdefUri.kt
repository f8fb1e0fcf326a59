/*
 * Builds a single short NDEF URI record, the same layout `LeitorDiagnostico.link` parses back. The
 * payload is the prefix code followed by the UTF-8 rest of the address.
 */
package ee.melvalio.tap.poc

/** Monta a mensagem NDEF de um registro URI, com o prefixo abreviado quando houver. */
object NdefUri {
    private val PREFIXOS = listOf(
        "https://www." to 0x02,
        "http://www." to 0x01,
        "https://" to 0x04,
        "http://" to 0x03,
    )

    fun mensagem(url: String): ByteArray {
        val regra = PREFIXOS.firstOrNull { url.startsWith(it.first) }
        val prefixo = regra?.second ?: 0x00
        val corpo = url.substring(regra?.first?.length ?: 0).toByteArray(Charsets.UTF_8)

        // Registro só. MB, ME e SR ligados, TNF 0x01.
        val comLink = corpo.size + 1
        // A short record holds the payload length in one byte, and the payload includes the prefix
        // byte, so the body can be at most 254 bytes.
        require(comLink <= 0xFF) { "endereço longo demais para um registro curto" }
        return byteArrayOf(0xD1.toByte(), 0x01, comLink.toByte(), 0x55, prefixo.toByte()) + corpo
    }
}
