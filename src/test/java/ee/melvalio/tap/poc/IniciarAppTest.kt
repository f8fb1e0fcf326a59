package ee.melvalio.tap.poc

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import java.io.File

/**
 * O começo do app como o Android faz: a activity LAUNCHER, ou a que o manifesto escolhe para o
 * link dado em -Dlink=..., com NFC e HCE presentes e ligados. Guarda o que aparece em
 * target/tela.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class IniciarAppTest {

    @Test
    fun abreComoOAndroid() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_NFC, true)
        pm.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)

        val link = System.getProperty("link").orEmpty()
        val pedido = if (link.isEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val alvo = app.packageManager.resolveActivity(pedido, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(alvo.name) as Class<Activity>
        val controle = Robolectric.buildActivity(classe, pedido.setClassName(app, alvo.name)).setup()
        val tela = controle.get()
        shadowOf(Looper.getMainLooper()).idle()

        val raiz = tela.window.decorView
        val imagem = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagem))
        val arquivo = File(System.getProperty("user.dir"), "target/tela.png")
        arquivo.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela de ${alvo.name} em $arquivo")
        assertTrue(arquivo.length() > 0)
        if (link.isEmpty()) assertTrue(tela is MainActivity)
        // A tela sai da frente: a Transmissao, do processo, não a conta nos testes seguintes.
        controle.pause().stop().destroy()
    }
}
