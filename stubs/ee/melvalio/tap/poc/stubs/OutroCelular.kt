/*
 * STAND-IN for the other phone, the one this phone reads with "Ler outro celular". Robolectric
 * has no NFC radio: this shadow of IsoDep hands each APDU that the reader sends to the other
 * phone, and returns what the other phone computes: its HCE service (another ServicoTagNdef,
 * since the other phone runs this app), or any other tag's answers. [tag] builds the tag that the other phone shows to the reader
 * (NfcA + IsoDep), for ShadowNfcAdapter.dispatchTagDiscovered.
 */
package ee.melvalio.tap.poc.stubs

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.cardemulation.HostApduService
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class OutroCelular : ShadowIsoDep() {

    @Implementation
    override fun transceive(data: ByteArray?): ByteArray {
        // Sem o outro celular no campo, a conversa cai como numa tag afastada.
        val outro = celular ?: throw TagLostException("o outro celular saiu do campo")
        return outro(data ?: byteArrayOf())
    }

    companion object {
        /** Quem responde do outro lado, APDU a APDU; null: nenhum celular encostado. */
        @JvmStatic
        var celular: ((ByteArray) -> ByteArray)? = null

        /** O outro celular rodando este app: o seu serviço HCE responde. */
        @JvmStatic
        fun rodando(servico: HostApduService): (ByteArray) -> ByteArray = { servico.processCommandApdu(it, null) }

        /** A tag que um celular em HCE mostra ao leitor: NFC-A com ISO-DEP. */
        @JvmStatic
        fun tag(): Tag {
            val nfcA = Bundle().apply {
                putShort("sak", 0x20)
                putByteArray("atqa", byteArrayOf(0x04, 0x00))
            }
            val isoDep = Bundle().apply { putByteArray("histbytes", byteArrayOf()) }
            return Tag.createMockTag(
                byteArrayOf(0x08, 0x12, 0x34, 0x56),
                intArrayOf(TagTechnology.NFC_A, TagTechnology.ISO_DEP),
                arrayOf(nfcA, isoDep),
                1L,
            )
        }
    }
}
