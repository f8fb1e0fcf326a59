/*
 * Tests the editor opened from the card screen's Editar. A helper saves ana as an own page with a
 * site card, opens the card screen and follows the intent it starts. The editor changes fields,
 * contacts, style and logo, and Salvar writes the edit into the shared preferences that Cartoes
 * reads. So after the editor finishes, the card screen shows the new card, and voltar ao site
 * removes the edit.
 */
package ee.melvalio.tap.poc

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** O editor do cartão, aberto pelo Editar de Meu cartão. */
class EditarCartaoTest : Base() {

    /**
     * The card screen opens with no intent, so it relies on the stored page and the site card
     * saved just before.
     */
    private fun meuCartao(contatos: String = """[["whatsapp","11987654321"]]"""): CartaoActivity {
        Favoritos.gravar(app, listOf(Favoritos.Pagina("ana", "Ana Souza", true)))
        Cartoes.receber(app, Cartoes.doLink(b64("""[{"s":"ana","n":"Ana Souza","c":"#0E9F8F","k":$contatos}]"""), setOf("ana")))
        return abrir(CartaoActivity::class.java)
    }

    /**
     * The editor is started from the exact intent that Editar fired on the card screen.
     */
    private fun editor(cartao: CartaoActivity): EditarCartaoActivity {
        tocar(cartao, "Editar")
        return abrir(EditarCartaoActivity::class.java, shadowOf(cartao).nextStartedActivity)
    }

    private fun campos(tela: Activity) = vistas(tela.window.decorView).filterIsInstance<EditText>()

    private fun previa(tela: Activity) = vistas(tela.window.decorView).filterIsInstance<CartaoView>().first { it.isShown }

    /** Adiciona um contato: o tipo na lista, depois o valor. */
    private fun adicionar(tela: Activity, tipo: String, valor: String): List<CharSequence> {
        tocar(tela, "+ Adicionar contato")
        // The offered types are read before the click so the caller can check which ones were
        // offered.
        val tipos = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.toList()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(tipos.indexOf(tipo))
        ocioso()
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        vistas(dialogo.window!!.decorView).filterIsInstance<EditText>().single().setText(valor)
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ocioso()
        return tipos
    }

    @Test
    fun editarSalvarEMeuCartaoMostraONovo() {
        val cartao = meuCartao()
        val tela = editor(cartao)
        // The first EditText is the name.
        campos(tela)[0].setText("Ana Souza Lima")
        adicionar(tela, "Instagram", "instagram.com/ana.souza")
        // Carbono stores colour #23272B and Topo branco stores model "claro", as the saved JSON
        // shows.
        tocar(tela, "Carbono")
        tocar(tela, "Topo branco")
        assertEquals("Cartão: Ana Souza Lima", previa(tela).contentDescription)
        tocar(tela, "Salvar")
        assertTrue(tela.isFinishing)

        // Edits are kept under "cartoes_editados" in the "ee_tap" preferences as a JSON object
        // keyed by slug, with n, c, m and k.
        val guardado = JSONObject(app.getSharedPreferences("ee_tap", Context.MODE_PRIVATE)
            .getString("cartoes_editados", null)!!).getJSONObject("ana")
        assertEquals("Ana Souza Lima", guardado.getString("n"))
        assertEquals("#23272B", guardado.getString("c"))
        assertEquals("claro", guardado.getString("m"))
        // Contacts are saved cleaned, as formatted phone and @handle.
        assertEquals("""[["whatsapp","(11) 98765-4321"],["instagram","@ana.souza"]]""", guardado.getJSONArray("k").toString())

        voltar(cartao)
        val v = previa(cartao)
        assertEquals("Cartão: Ana Souza Lima", v.contentDescription)
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        // Topo branco: o alto do cartão agora é branco, não a cor do site.
        assertEquals(Color.WHITE, b.getPixel(v.width / 2, v.height / 40))
        // Back on the card screen, the saved edit counts as still to be carried to the site.
        assertTrue(Cartoes.faltaLevar(app, Cartoes.ler(app, Cartoes.principal(app)!!)))
    }

    @Test
    fun contatosRecusadosTiposELimite() {
        val tela = editor(meuCartao())
        // WhatsApp is in use, so it is left out of the types offered. A bad e-mail only shows a
        // toast and changes nothing.
        val tipos = adicionar(tela, "E-mail", "ana@")
        assertEquals(listOf("Instagram", "E-mail", "Telefone", "Site", "Endereço"), tipos.map { it.toString() })
        assertEquals("Esse E-mail não parece certo. Nada mudou.", ShadowToast.getTextOfLatestToast())
        adicionar(tela, "E-mail", "ana@example.com")
        adicionar(tela, "Site", "ana.example")
        // At three contacts the add button goes away, and removing one brings it back.
        assertFalse(naTela(tela, "+ Adicionar contato"))
        tocar(tela, "Tirar WhatsApp")
        assertTrue(naTela(tela, "+ Adicionar contato"))
        // The remaining contacts keep their order.
        assertEquals(listOf("ana@example.com", "ana.example"),
            textos(tela).map { it.text.toString() }.filter { it == "ana@example.com" || it == "ana.example" })
        // O voltar do sistema sai sem salvar.
        @Suppress("DEPRECATION")
        tela.onBackPressed()
        assertTrue(tela.isFinishing)
        // Leaving by back saves nothing, so no edit is recorded.
        assertFalse(Cartoes.foiEditado(app, "ana"))
    }

    @Test
    fun logoDaGaleriaTirarEVoltarAoDoSite() {
        val tela = editor(meuCartao())
        // The revert button appears only once the card differs from the site's.
        assertFalse(achar(tela, "Voltar ao cartão do site").isShown)
        // Trocar asks for any image through an activity for result.
        tocar(tela, "Trocar")
        val pedido = shadowOf(tela).nextStartedActivityForResult.intent
        assertEquals("image/*", pedido.type)
        val foto = File(app.filesDir, "foto.png")
        foto.outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
        ocioso()
        // The stored logo is 48 wide, although the picked image is 64 × 48.
        assertEquals(48, Cartoes.logo(app, "ana")!!.width)
        assertTrue(achar(tela, "Voltar ao cartão do site").isShown)

        tocar(tela, "Tirar")
        assertNull(Cartoes.logo(app, "ana"))
        campos(tela)[0].setText("Outra")
        // Going back to the site's card also restores the name field and clears the edit.
        tocar(tela, "Voltar ao cartão do site")
        assertEquals("Ana Souza", campos(tela)[0].text.toString())
        assertFalse(Cartoes.foiEditado(app, "ana"))
    }
}
