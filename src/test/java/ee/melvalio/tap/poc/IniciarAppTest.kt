package ee.melvalio.tap.poc

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/**
 * O começo do app como o Android faz: a activity LAUNCHER, ou a que o manifesto escolhe para o
 * link dado em -Dlink=..., com NFC e HCE presentes e ligados. Guarda o que aparece em
 * target/tela.png.
 */
class IniciarAppTest : Base() {

    @Test
    fun abreComoOAndroid() {
        val link = System.getProperty("link").orEmpty()
        val pedido = if (link.isEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val alvo = app.packageManager.resolveActivity(pedido, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(alvo.name) as Class<Activity>
        val tela = abrir(classe, pedido)

        val raiz = tela.window.decorView
        val imagem = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagem))
        val arquivo = File(System.getProperty("user.dir"), "target/tela.png")
        arquivo.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela de ${alvo.name} em $arquivo")
        assertTrue(arquivo.length() > 0)
        if (link.isEmpty()) assertTrue(tela is MainActivity)
    }
}
