/*
 * Shows the user's own page as a card, either on screen as one upright CartaoView that starts NFC
 * sharing, or as a paper card with front and back faces in landscape or portrait, plus actions
 * that render image or PDF files. The lifecycle drives it. onCreate restores the flags and builds
 * the views once through montar. onResume reloads the main page from Cartoes and may start the
 * first Transmissao. onStop ends a transmission that belongs to this activity. The status lines
 * are redrawn by atualizar, which is called from the Transmissao listener, from the Protecao
 * callback and from tique, which reposts itself only while transmitting; file generation runs on a
 * worker thread through fazer and returns to the UI thread.
 */
package ee.melvalio.tap.poc

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File

class CartaoActivity : Activity() {

    /**
     * Null when the device has no NFC adapter; temHce then reports false and the status falls back
     * to QR-only text.
     */
    private var nfc: NfcAdapter? = null
    /**
     * Null when there is no adapter or when CardEmulation.getInstance throws; both cases count as
     * having no card emulation in temHce.
     */
    private var emulacao: CardEmulation? = null
    /**
     * Created in onCreate with a callback into atualizar; its aoRetomar, aoPausar, proteger,
     * reiniciar and aoTerminar calls are driven from the lifecycle and the sharing flow below.
     */
    private lateinit var protecao: Protecao
    /**
     * Reloaded from Cartoes on every onResume; a null value closes the activity there.
     */
    private var pagina: Favoritos.Pagina? = null
    /**
     * True while the NFC settings screen is being opened, so onStop does not end the pending
     * share; cleared in onResume or when the settings intent fails to start.
     */
    private var abrindoNfc = false
    /**
     * Main-thread handler that runs tique; every post of tique is preceded by removeCallbacks on
     * this same handler.
     */
    private val relogio = Handler(Looper.getMainLooper())

    /** O cartão fica na tela: liga o NFC uma vez, logo de cara. */
    private var jaLigou = false

    private lateinit var emPe: CartaoView
    private lateinit var frente: CartaoView
    private lateinit var fundo: CartaoView
    private lateinit var faces: LinearLayout
    private lateinit var botaoDeitado: TextView
    private lateinit var botaoEmPe: TextView
    /**
     * false means landscape 9 × 5 cm and true means portrait 5 × 9 cm; saved across recreation and
     * passed to both PDF generators.
     */
    private var papelEmPe = false   // o formato do cartão de papel
    private lateinit var estado: TextView
    private lateinit var detalhe: TextView
    private lateinit var acoes: LinearLayout
    private lateinit var lugar: FrameLayout
    private lateinit var papel: LinearLayout
    private lateinit var convite: TextView
    private lateinit var titulo: TextView
    /**
     * File and MIME type waiting for the ACTION_CREATE_DOCUMENT result; saved as a path plus a
     * type string and rebuilt in onCreate.
     */
    private var paraGuardar: Pair<File, String>? = null
    private lateinit var abaTela: TextView
    private lateinit var abaPapel: TextView

    // A aba do cartão de papel está escolhida.
    private var noPapel = false
    // Enquanto gera o arquivo, não deixa tocar de novo.
    private var fazendo = false

    /**
     * Stored as one lambda instance, so the object given to Transmissao.ouvir in onStart is the
     * same one removed in onStop.
     */
    private val aoMudar: () -> Unit = { atualizar() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nfc = NfcAdapter.getDefaultAdapter(this)
        // The catch keeps onCreate running when the card emulation lookup throws; emulacao simply
        // stays null.
        emulacao = nfc?.let { try { CardEmulation.getInstance(it) } catch (_: Exception) { null } }
        protecao = Protecao(this, nfc, emulacao) { atualizar() }
        // Restoring jaLigou prevents the automatic NFC start from firing again after a rotation.
        jaLigou = savedInstanceState?.getBoolean("ligou") ?: false
        noPapel = savedInstanceState?.getBoolean("papel") ?: false
        papelEmPe = savedInstanceState?.getBoolean("papelEmPe") ?: false
        // The file waiting for the save picker survives a rotation or a process restore.
        paraGuardar = savedInstanceState?.getString("guardar")
            ?.let { File(it) to savedInstanceState.getString("guardarTipo", "") }
        // Only a fresh launch reads the link data from the intent, so recreating the activity does
        // not store the same pages and cards a second time.
        if (savedInstanceState == null) receberDoSite(intent)
        montar()
    }

    /**
     * O link do site (`eecodtap://cartao?d=…&k=…`) traz a lista de páginas e os cartões das
     * páginas próprias: guarda as duas coisas antes de procurar a página principal.
     */
    private fun receberDoSite(pedido: Intent?) {
        val dados = pedido?.data ?: return
        // Returns early when the intent has no data URI or when Favoritos.doLink yields null for
        // the d parameter, leaving stored pages untouched.
        val paginas = Favoritos.doLink(dados.getQueryParameter("d")) ?: return
        Favoritos.gravar(this, paginas)
        // Slugs of the pages marked minha are collected into a set and passed with the k parameter
        // to Cartoes.doLink.
        val minhas = paginas.filter { it.minha }.map { it.slug }.toSet()
        Cartoes.receber(this, Cartoes.doLink(dados.getQueryParameter("k"), minhas))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("ligou", jaLigou)
        outState.putBoolean("papel", noPapel)
        outState.putBoolean("papelEmPe", papelEmPe)
        // Written only while a file is pending; with nothing pending, onCreate finds no "guardar"
        // key and paraGuardar stays null.
        paraGuardar?.let { (arquivo, mime) ->
            outState.putString("guardar", arquivo.path)
            outState.putString("guardarTipo", mime)
        }
    }

    override fun onStart() {
        super.onStart()
        Transmissao.ouvir(aoMudar)
    }

    override fun onResume() {
        super.onResume()
        // Any resume, including the return from NFC settings, clears the flag, so a later stop can
        // end the transmission again.
        abrindoNfc = false
        pagina = Cartoes.principal(this)
        // Without a main page there is nothing to show, so the activity closes before any view is
        // filled.
        if (pagina == null) { finish(); return }
        mostrarCartao()
        protecao.aoRetomar()
        // Ao abrir o cartão, já começa a compartilhar por aproximação.
        if (!jaLigou && !noPapel) {
            jaLigou = true
            aproximar(aoMexer = false)
        }
        // Removing before posting keeps only one tique chain alive when onResume and aproximar
        // both post it.
        relogio.removeCallbacks(tique)
        relogio.post(tique)
    }

    override fun onPause() {
        // The tick stops while paused, and onResume posts it again.
        protecao.aoPausar()
        relogio.removeCallbacks(tique)
        super.onPause()
    }

    override fun onStop() {
        Transmissao.deixarDeOuvir(aoMudar)
        // Saiu do cartão sem desligar: encerra. Voltar ao menu não mantém
        // uma transmissão invisível correndo.
        if (!abrindoNfc && !isChangingConfigurations && Transmissao.eDe(this)) {
            Transmissao.cancelarEspera()
            if (Transmissao.transmitindo) {
                Transmissao.parar(applicationContext, "Saiu do cartão: transmissão encerrada.")
            }
        }
        super.onStop()
    }

    /**
     * Both a CardEmulation instance and the host card emulation system feature are required.
     */
    private fun temHce(): Boolean =
        emulacao != null && packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)

    /**
     * Começa a compartilhar a página pelo cartão (NFC), se o celular puder e o
     * endereço for válido.
     *
     * aoMexer: o usuário pediu agora (tocou no cartão). Só então, com o NFC
     * desligado, abre o ajuste do NFC.
     */
    private fun aproximar(aoMexer: Boolean) {
        // Stops silently when there is no page, no card emulation, or a URL that ValidadorUrl does
        // not report as Valida.
        val pag = pagina ?: return
        if (!temHce()) return
        if (ValidadorUrl.validar(pag.url) !is ValidadorUrl.Resultado.Valida) return
        val adapter = nfc
        if (adapter == null || !adapter.isEnabled) {
            if (!aoMexer) return   // entrada automática não incomoda ninguém
            // Before opening the settings, the URL goes to Transmissao.aguardarNfc and this
            // activity becomes dono, tying the pending share to it.
            Transmissao.aguardarNfc(applicationContext, pag.url)
            Transmissao.dono = this
            abrindoNfc = true
            try {
                // On Android 10 (API 29) and later the NFC settings panel opens; older versions
                // open the full NFC settings screen.
                startActivity(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        Intent(Settings.Panel.ACTION_NFC) else Intent(Settings.ACTION_NFC_SETTINGS)
                )
            } catch (_: Exception) {
                abrindoNfc = false
            }
            return
        }
        // A running transmission is stopped with its own message first, so each start goes through
        // parar, cancelarEspera and protecao.reiniciar before iniciar.
        if (Transmissao.transmitindo) {
            Transmissao.parar(applicationContext, "Cartão aberto: a transmissão anterior foi encerrada.")
        }
        Transmissao.cancelarEspera()
        protecao.reiniciar()
        Transmissao.iniciar(applicationContext, pag.url)
        Transmissao.dono = this
        Transmissao.registrar("Compartilhando pelo cartão.")
        // Keeps the screen on while sharing; atualizar clears the flag once
        // Transmissao.transmitindo turns false.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        protecao.proteger()
        // Restarts the tick so the countdown is drawn from the moment sharing begins.
        relogio.removeCallbacks(tique)
        relogio.post(tique)
    }

    /** Atualiza a tela a cada segundo enquanto transmite. */
    private val tique = object : Runnable {
        override fun run() {
            atualizar()
            // Reposts every 1000 ms only while transmitting; the first run after sharing stops
            // redraws once more and the chain ends.
            if (Transmissao.transmitindo) relogio.postDelayed(this, 1000)
        }
    }

    private fun atualizar() {
        // Protecao is created in onCreate before montar builds the views, so an early callback
        // into atualizar must return here.
        if (!::estado.isInitialized) return
        protecao.proteger()
        val transmitindo = Transmissao.transmitindo
        // While nothing is transmitting, every call runs protecao.aoTerminar and clears the
        // keep-screen-on flag.
        if (!transmitindo) {
            protecao.aoTerminar()
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // The paper tab shows only the size and the printing hint and skips the NFC status.
        if (noPapel) {
            estado.text = if (papelEmPe) "5 × 9 cm, frente e fundo" else "9 × 5 cm, frente e fundo"
            detalhe.text = "Em casa saem 10 numa folha A4: página 1 a frente, página 2 o fundo"
            return
        }
        // The first matching case wins. No card emulation overrides everything, then the ENTREGUE
        // phase, then a route that is not ready, then semPedido (checked even when not
        // transmitting), then the countdown, then the idle text, which depends on whether NFC is
        // on.
        val (linha1, linha2) = when {
            !temHce() -> "Peça para escanear o QR" to "Este celular não compartilha por aproximação"
            transmitindo && Transmissao.fase == Transmissao.Fase.ENTREGUE ->
                "Enviado" to "Pode aproximar outro celular"
            transmitindo && !Transmissao.rotaPronta ->
                "Preparando…" to "O QR já funciona"
            Transmissao.semPedido ->
                "Não chegou?" to "Peça para escanear o QR do cartão"
            // Rounds the remaining time up to whole seconds. For example, restanteMs 1001 gives
            // (1001 + 999) / 1000 = 2 s, 1000 gives 1 s, and 1 gives 1 s.
            transmitindo ->
                "Aproxime ou escaneie" to "${(Transmissao.restanteMs + 999) / 1000} s"
            nfc?.isEnabled == true -> "Escaneie o QR" to "Toque no cartão para aproximar de novo"
            else -> "Escaneie o QR" to "Toque no cartão para ligar o NFC"
        }
        estado.text = linha1
        detalhe.text = linha2
    }

    // ---- montagem ----

    private fun montar() {
        val raiz = FrameLayout(this)
        // In these layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        raiz.addView(FundoEecodView(this), FrameLayout.LayoutParams(-1, -1))

        val conteudo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(16), dp(4), dp(16), dp(14))
        }
        Bordas.respeitar(conteudo)
        raiz.addView(conteudo, FrameLayout.LayoutParams(-1, -1))

        // The back action finishes the activity; the title view is kept so mostrarCartao can turn
        // it into a page picker.
        val (top, titulo) = Pecas.topo(this, "Meu cartão") { finish() }
        this.titulo = titulo
        conteudo.addView(top, LinearLayout.LayoutParams(-1, -2))

        // Os dois jeitos de mostrar, sempre o mesmo cartão.
        val abas = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            val p = dp(3); setPadding(p, p, p, p)
            background = Pecas.caixa(this@CartaoActivity, Color.parseColor("#59020A1C"), Pecas.BORDA, 21)
        }
        abaTela = rotulo("Na tela") { trocarAba(false) }
        abaPapel = rotulo("No papel") { trocarAba(true) }
        abas.addView(abaTela, LinearLayout.LayoutParams(0, -1, 1f))
        abas.addView(abaPapel, LinearLayout.LayoutParams(0, -1, 1f))
        conteudo.addView(abas, LinearLayout.LayoutParams(dp(240), dp(42)))

        convite = Pecas.texto(this, "Trazer contatos e logo da minha página", 14f, Pecas.CIANO, true)
            .apply { gravity = Gravity.CENTER; setPadding(0, dp(12), 0, 0)
                setOnClickListener { Pecas.abrirSite(this@CartaoActivity) } }
        conteudo.addView(convite, LinearLayout.LayoutParams(-1, -2))

        // Onde fica o cartão: na tela (em pé) ou o de papel.
        lugar = FrameLayout(this)
        // Tapping the on-screen card counts as a user request, so with NFC off it may open the NFC
        // settings; atualizar then redraws the status at once.
        emPe = CartaoView(this, true).apply {
            setOnClickListener { aproximar(aoMexer = true); atualizar() }
        }
        papel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }

        val formatos = LinearLayout(this)
        formatos.orientation = LinearLayout.HORIZONTAL
        botaoDeitado = rotulo("Deitado") { trocarFormato(false) }
        botaoEmPe = rotulo("Em pé") { trocarFormato(true) }
        formatos.addView(botaoDeitado, LinearLayout.LayoutParams(dp(100), -1))
        formatos.addView(botaoEmPe, LinearLayout.LayoutParams(dp(100), -1)
            .apply { leftMargin = dp(8) })
        papel.addView(formatos, LinearLayout.LayoutParams(-2, dp(40)))

        faces = LinearLayout(this).apply { gravity = Gravity.CENTER }
        frente = CartaoView(this, Face.FRENTE_DEITADO)
        fundo = CartaoView(this, Face.FUNDO_DEITADO)
        // Height 0 with weight 1 lets the faces fill whatever height the format buttons leave.
        papel.addView(faces, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(12) })

        // emPe and papel overlap in the same frame; mostrarAba passes opposite values to
        // Pecas.mostrar for the two of them.
        lugar.addView(emPe, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        lugar.addView(papel, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        conteudo.addView(lugar, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(12) })

        estado = Pecas.texto(this, "", 18f, Pecas.BRANCO, true).apply { gravity = Gravity.CENTER; maxLines = 1 }
        conteudo.addView(estado, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        detalhe = Pecas.texto(this, "", 13f, Color.parseColor("#E0E9FA")).apply { gravity = Gravity.CENTER; maxLines = 2 }
        conteudo.addView(detalhe, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) })

        acoes = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        conteudo.addView(acoes, LinearLayout.LayoutParams(-1, dp(68)).apply { topMargin = dp(12) })

        setContentView(raiz)
        Pecas.barras(this)
        // Runs last because it touches every view built above, including acoes, frente and fundo.
        mostrarAba()
    }

    private fun rotulo(nome: String, aoTocar: () -> Unit) = Pecas.texto(this, nome, 14.5f, Pecas.BRANCO, true).apply {
        gravity = Gravity.CENTER; setOnClickListener { aoTocar() }
    }

    private fun trocarFormato(emPe: Boolean) {
        // Choosing the format that is already active does nothing.
        if (papelEmPe == emPe) return
        papelEmPe = emPe
        mostrarFormato()
        atualizar()
    }

    private fun mostrarFormato() {
        for ((botao, ativo) in listOf(botaoDeitado to !papelEmPe, botaoEmPe to papelEmPe)) {
            Pecas.marcar(this, botao, ativo)
        }
        frente.face = if (papelEmPe) Face.FRENTE_PE else Face.FRENTE_DEITADO
        fundo.face = if (papelEmPe) Face.FUNDO_PE else Face.FUNDO_DEITADO
        // The faces are rebuilt on each call. Each CartaoView is detached from its previous
        // wrapper FrameLayout before being added to a new one, because Android throws when a view
        // is added while it still has a parent.
        faces.removeAllViews()
        faces.orientation = if (papelEmPe) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        val folga = dp(12)
        for ((i, antiga) in listOf(frente, fundo).withIndex()) {
            val caixa = FrameLayout(this)
            (antiga.parent as? FrameLayout)?.removeView(antiga)
            // Gravity pushes the two faces toward each other. In portrait they sit side by side,
            // front to END and back to START; in landscape they are stacked, front to the bottom
            // and back to the top.
            caixa.addView(antiga, FrameLayout.LayoutParams(
                -1, -1,
                if (papelEmPe) (if (i == 0) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
                else (if (i == 0) Gravity.BOTTOM else Gravity.TOP) or Gravity.CENTER_HORIZONTAL,
            ))
            // Weight 1 splits the space equally along the orientation axis; only the second face
            // gets the 12 dp gap.
            val f = if (papelEmPe) LinearLayout.LayoutParams(0, -1, 1f)
                    else LinearLayout.LayoutParams(-1, 0, 1f)
            if (i > 0) if (papelEmPe) f.leftMargin = folga else f.topMargin = folga
            faces.addView(caixa, f)
        }
    }

    private fun trocarAba(emPapel: Boolean) {
        if (noPapel == emPapel) return
        noPapel = emPapel
        // Switching to paper stops a running share and resets Protecao; switching back to the
        // screen tab does not restart sharing by itself.
        if (emPapel && Transmissao.transmitindo) {
            Transmissao.parar(applicationContext, "Cartão de papel aberto: transmissão encerrada.")
            protecao.reiniciar()
        }
        mostrarAba()
        atualizar()
    }

    private fun mostrarAba() {
        for ((rotulo, ativo) in listOf(abaTela to !noPapel, abaPapel to noPapel)) {
            rotulo.background = if (ativo) Pecas.caixa(this, Pecas.BRANCO, 0, 18) else null
            rotulo.setTextColor(if (ativo) Color.parseColor("#0B2C68") else Pecas.BRANCO)
        }
        Pecas.mostrar(emPe, !noPapel)
        Pecas.mostrar(papel, noPapel)
        // Places the paper faces even when the screen tab is the one showing.
        mostrarFormato()
        // The action buttons are rebuilt per tab: paper gets Editar, Imprimir and Para gráfica;
        // screen gets Editar, Baixar and Enviar, with equal widths and a 10 dp gap.
        acoes.removeAllViews()
        val fazer = if (noPapel) {
            listOf(
                Pecas.acao(this, "ms_edit", "Editar") { editar() },
                Pecas.acao(this, "ms_print", "Imprimir") { imprimir() },
                Pecas.acao(this, "ms_download", "Para gráfica") { grafica() },
            )
        } else {
            listOf(
                Pecas.acao(this, "ms_edit", "Editar") { editar() },
                Pecas.acao(this, "ms_download", "Baixar") { baixar() },
                Pecas.acao(this, "ms_share", "Enviar") { enviar() },
            )
        }
        for ((i, botao) in fazer.withIndex()) {
            val lp = LinearLayout.LayoutParams(0, -1, 1f)
            if (i > 0) lp.leftMargin = dp(10)
            acoes.addView(botao, lp)
        }
    }

    private fun mostrarCartao() {
        val pag = pagina ?: return
        // Card and logo are read from Cartoes on every call, and onResume calls this, so edits
        // made in EditarCartaoActivity appear on return.
        val cartao = Cartoes.ler(this, pag)
        val logo = Cartoes.logo(this, pag.slug)
        emPe.mostrar(cartao, logo)
        frente.mostrar(cartao, logo)
        fundo.mostrar(cartao, logo)
        // The invite appears only when Cartoes.temBase is false for the slug and the card has no
        // contacts.
        Pecas.mostrar(convite, !Cartoes.temBase(this, pag.slug) && cartao.contatos.isEmpty())
        val minhas = Cartoes.minhas(this)
        // With more than one own page, the title becomes a picker that lists them, with the
        // current page preselected.
        if (minhas.size > 1) {
            titulo.text = "${pag.nome}  ▾"
            titulo.setOnClickListener {
                val nomes = minhas.map { it.nome }.toTypedArray()
                val atual = minhas.indexOfFirst { it.slug == pag.slug }
                AlertDialog.Builder(this).setTitle("Cartão de qual página?")
                    .setSingleChoiceItems(nomes, atual) { dialogo, i ->
                        dialogo.dismiss()
                        // Picking the current page only closes the dialog. A different page
                        // becomes principal, is redrawn and starts sharing again unless the paper
                        // tab is chosen.
                        if (minhas[i].slug != pag.slug) {
                            Cartoes.escolherPrincipal(this, minhas[i].slug)
                            pagina = minhas[i]
                            mostrarCartao()
                            if (!noPapel) aproximar(aoMexer = false)
                            atualizar()
                        }
                    }
                    .setNegativeButton("Fechar", null).show()
            }
        } else {
            // With a single page, the listener is removed and clickability turned off, so an
            // earlier picker does not linger.
            titulo.text = "Meu cartão"
            titulo.setOnClickListener(null)
            titulo.isClickable = false
        }
    }

    // ---- o que dá pra fazer com ele ----

    private fun editar() = startActivity(Intent(this, EditarCartaoActivity::class.java))

    /** Gera o arquivo numa thread e entrega o resultado na tela. */
    private fun fazer(criar: (Cartao, Bitmap?) -> File, depois: (Cartao, File) -> Unit) {
        val pag = pagina ?: return
        // While a file is being made, further taps are ignored until the result is back on the UI
        // thread.
        if (fazendo) return
        fazendo = true
        // Card and logo are read on the UI thread before the worker starts; only criar runs off
        // the main thread.
        val cartao = Cartoes.ler(this, pag)
        val logo = Cartoes.logo(this, pag.slug)
        Thread {
            val arquivo = try {
                criar(cartao, logo)
            } catch (t: Throwable) {
                // Pega Throwable: um OutOfMemoryError não é Exception.
                Transmissao.registrarDeFora("Cartão: não deu para gerar o arquivo ($t)")
                null
            }
            runOnUiThread {
                fazendo = false
                // When the activity is finishing or destroyed, the result is dropped; fazendo has
                // already been reset.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Exceptions thrown by depois, for example when starting another app, are logged
                // and shown as a toast instead of crashing.
                try {
                    if (arquivo != null) depois(cartao, arquivo)
                    else avisar("Não deu para gerar o arquivo agora. Veja se há espaço no celular e tente de novo.")
                } catch (e: Exception) {
                    Transmissao.registrar("Cartão: $e")
                    avisar("Este celular não abriu essa opção.")
                }
            }
        }.start()
    }

    /** PNG na galeria; se não der, o usuário escolhe onde guardar. */
    private fun baixar() = fazer({ c, l -> Saidas.imagem(this, c, l) }) { _, arquivo ->
        if (Saidas.baixar(this, arquivo, "image/png")) {
            avisar("Pronto: o cartão está na sua galeria, no álbum ee-cod.")
        } else escolherLugar(arquivo, "image/png")
    }

    private fun enviar() {
        val pag = pagina ?: return
        AlertDialog.Builder(this).setTitle("Enviar o cartão")
            .setItems(arrayOf("Cartão que abre, com os botões funcionando", "Imagem, para o status e os stories")) { _, i ->
                if (i == 1) fazer({ c, l -> Saidas.imagem(this, c, l) }) { c, a ->
                    Saidas.enviar(this, c, a, "image/png")
                }
                else {
                    val atual = Cartoes.ler(this, pag)
                    // When Cartoes.faltaLevar reports pending changes, the user chooses between
                    // opening Cartoes.linkLevar in the browser and sending the current link
                    // anyway.
                    if (!Cartoes.faltaLevar(this, atual)) Saidas.enviarLink(this, atual)
                    else AlertDialog.Builder(this).setTitle("Levar as mudanças antes?")
                        .setMessage("Você mudou o cartão aqui no celular. Quem abrir o link ainda vê o anterior. No site, é só conferir e tocar em Salvar.")
                        .setPositiveButton("Levar agora") { _, _ ->
                            Pecas.abrirNavegador(this, Cartoes.linkLevar(this, atual))
                        }
                        .setNegativeButton("Enviar assim mesmo") { _, _ -> Saidas.enviarLink(this, atual) }
                        .show()
                }
            }
            .setNegativeButton("Fechar", null).show()
    }

    /**
     * The PDF follows the chosen paper format through papelEmPe.
     */
    private fun imprimir() = fazer({ c, l -> Saidas.pdfA4(this, c, l, papelEmPe) }) { _, arquivo ->
        Saidas.imprimir(this, arquivo)
    }

    /** Arquivo para a gráfica: frente e fundo, com sangria. */
    private fun grafica() = fazer({ c, l -> Saidas.pdfGrafica(this, c, l, papelEmPe) }) { cartao, arquivo ->
        AlertDialog.Builder(this).setTitle("Arquivo para a gráfica")
            .setMessage(
                (if (papelEmPe) "PDF de 5 × 9 cm" else "PDF de 9 × 5 cm") +
                    ", frente e fundo, com 3 mm de sangria em volta. É o que a gráfica costuma pedir."
            )
            .setPositiveButton("Baixar") { _, _ ->
                if (Saidas.baixar(this, arquivo, "application/pdf"))
                    avisar("Pronto: o PDF está em Downloads, na pasta ee-cod.")
                else escolherLugar(arquivo, "application/pdf")
            }
            .setNeutralButton("Enviar") { _, _ -> Saidas.enviar(this, cartao, arquivo, "application/pdf") }
            .setNegativeButton("Fechar", null).show()
    }

    /** Fallback quando o álbum não recebe: o usuário escolhe onde guardar. */
    private fun escolherLugar(arquivo: File, mime: String) {
        // The pair is stored before the picker opens, so onActivityResult still finds it after the
        // activity is recreated.
        paraGuardar = arquivo to mime
        try {
            startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_TITLE, arquivo.name),
                GUARDAR,
            )
        } catch (e: Exception) { avisar("Este celular não deixou guardar. Use o Enviar.") }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns when nothing is pending or the result has no URI; the request code and RESULT_OK
        // are checked after that.
        val (arquivo, _) = paraGuardar ?: return
        val destino = data?.data ?: return
        if (requestCode != GUARDAR || resultCode != Activity.RESULT_OK) return
        try {
            // Copies the generated file into the document the user chose; use closes both streams
            // even when the copy throws.
            contentResolver.openOutputStream(destino)?.use { saida ->
                arquivo.inputStream().use { it.copyTo(saida) }
            }
            avisar("Pronto: cartão guardado.")
        } catch (e: Exception) {
            avisar("Não deu para guardar. Use o Enviar.")
        }
    }

    private fun avisar(texto: String) =
        Toast.makeText(this, texto, Toast.LENGTH_LONG).show()

    private fun dp(v: Int): Int = Pecas.dp(this, v)

    /**
     * The request code shared by escolherLugar and onActivityResult.
     */
    companion object { private const val GUARDAR = 51 }
}
