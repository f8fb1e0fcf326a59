package ee.melvalio.tap.poc

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.graphics.Bitmap
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import ee.melvalio.tap.poc.stubs.OutroCelular
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter

/** O aparelho dos testes: NFC e HCE presentes e ligados, telas abertas como o Android abre. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
abstract class Base {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    private val abertas = ArrayList<ActivityController<out Activity>>()

    @Before
    fun prepararAparelho() {
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_NFC, true)
        pm.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        nfc(true)
        // Transmissao é do processo: o teste anterior não deixa nada no ar.
        Transmissao.cancelarEspera()
        Transmissao.parar(app, "Teste novo.")
        OutroCelular.celular = null
    }

    @After
    fun fecharTelas() {
        abertas.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        Transmissao.cancelarEspera()
        Transmissao.parar(app, "Fim do teste.")
    }

    protected fun nfc(ligado: Boolean) = shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(ligado)

    protected fun <T : Activity> abrir(classe: Class<T>, pedido: Intent? = null): T {
        val c = Robolectric.buildActivity(classe, pedido?.setClass(app, classe)).setup()
        abertas += c
        ocioso()
        return c.get()
    }

    protected fun controle(tela: Activity) = abertas.first { it.get() === tela }

    /** Volta à tela depois de outra (o painel do NFC, o editor): pausa, para e retoma. */
    protected fun voltar(tela: Activity) {
        controle(tela).pause().stop().restart().start().resume()
        ocioso()
    }

    protected fun ocioso() = shadowOf(Looper.getMainLooper()).idle()

    /** Espera o trabalho de outra thread chegar à tela. */
    protected fun esperar(condicao: () -> Boolean) {
        repeat(1200) {
            ocioso()
            if (condicao()) return
            Thread.sleep(25)
        }
        fail("a condição não chegou")
    }

    protected fun vistas(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else listOf(v)

    protected fun textos(tela: Activity) = vistas(tela.window.decorView).filterIsInstance<TextView>()

    /** A vista com este texto (ou esta descrição). */
    protected fun achar(tela: Activity, texto: String): View =
        vistas(tela.window.decorView).firstOrNull {
            (it is TextView && it.text.toString() == texto) || it.contentDescription?.toString() == texto
        } ?: throw AssertionError("não há \"$texto\" na tela")

    protected fun tocar(tela: Activity, texto: String) {
        achar(tela, texto).performClick()
        ocioso()
    }

    protected fun naTela(tela: Activity, texto: String): Boolean =
        textos(tela).any { it.isShown && it.text.toString().contains(texto) }

    protected fun registro(): String = Transmissao.registros().joinToString("\n") { it.texto }

    protected fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    protected fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }

    protected fun b64(json: String): String =
        Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /** O texto do QR que está na imagem. */
    protected fun lerQr(b: Bitmap): String {
        val pontos = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        val imagem = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, pontos)))
        return QRCodeReader().decode(imagem, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }
}
