package ee.melvalio.tap.poc

/**
 * A porta própria do ee-cod TAP: uma aplicação com AID só dele, que responde ao SELECT já com
 * o link nos dados, sem passar pelos arquivos da etiqueta.
 */
object PortaPropria {
    /** F0 + "EECODTAP" em ASCII: F04545434F44544150. */
    val AID = byteArrayOf(0xF0.toByte()) + "EECODTAP".toByteArray(Charsets.US_ASCII)

    /** SELECT por nome (ISO 7816-4, P1 04) do AID da porta própria, com Le 00. */
    fun comando(): ByteArray =
        byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID + byteArrayOf(0x00)

    /** O link da resposta 90 00 ao [comando], se o ValidadorUrl o aceitar; senão null. */
    fun linkDaResposta(resposta: ByteArray?): String? {
        if (resposta == null || resposta.size < 3) return null
        if (resposta[resposta.size - 2] != 0x90.toByte() || resposta[resposta.size - 1] != 0.toByte()) return null
        val texto = String(resposta, 0, resposta.size - 2, Charsets.UTF_8)
        return (ValidadorUrl.validar(texto) as? ValidadorUrl.Resultado.Valida)?.url
    }
}
