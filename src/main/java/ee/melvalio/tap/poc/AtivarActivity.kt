/*
 * Shows a bottom sheet over the site when it is opened with a URI whose "url" query parameter
 * passes ValidadorUrl and the device supports NFC host card emulation; anything else closes it at
 * once. It then starts Transmissao with that address, or registers a wait and opens the NFC
 * settings when NFC is off. Between onStart and onStop it listens to Transmissao, and atualizar
 * redraws the sheet from that shared state. While it is in front and transmitting, it pauses NFC
 * reading once per resume via Prioridade and polls until the system routes NFC reads to this app.
 * Leaving the sheet ends the transmission unless the NFC panel covers it or the activity is being
 * recreated.
 */
package ee.melvalio.tap.poc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Folha que sobe por cima do site quando ele pede uma transmissão por
 * aproximação (NFC). O endereço recebido passa pelo ValidadorUrl antes de
 * qualquer outra coisa.
 */
class AtivarActivity : Activity() {

    /**
     * Colours for the sheet's gradient, the wave view and the state text, parsed once for every
     * instance.
     */
    companion object {
        private val AZUL_ALTO = Color.parseColor("#0B2C68")
        private val AZUL_MEIO = Color.parseColor("#061A42")
        private val AZUL_FUNDO = Color.parseColor("#020617")
        private val CIANO = Color.parseColor("#00D4FF")
        private val CIANO_CLARO = Color.parseColor("#9FDCFF")
        private val BRANCO = Color.parseColor("#F4F8FF")
        private val PEROLA = Color.parseColor("#E4EEFF")
        private val CINZA = Color.parseColor("#B4C4E0")
        private val VERDE = Color.parseColor("#34D399")
        private val AMARELO = Color.parseColor("#FBBF24")
    }

    /**
     * One main-thread handler runs both vigiarRota and tique, so the removeCallbacks calls in
     * onPause stop both loops together.
     */
    private val relogio = Handler(Looper.getMainLooper())
    private var nfc: NfcAdapter? = null
    private var emulacao: CardEmulation? = null
    /**
     * True only between onResume and onPause; vigiarRota and protegerSeTransmitindo do nothing
     * while it is false.
     */
    private var aFrente = false
    /**
     * Set by abrirNfc and turned into pausouComPainel by the next onPause, so onStop knows the
     * sheet was covered by the NFC panel and keeps the wait alive; onResume clears both on return.
     */
    private var abrindoNfc = false
    private var pausouComPainel = false
    /**
     * These three flags and inicioRota describe one protection cycle and are reset each time
     * protegerSeTransmitindo runs its body.
     */
    private var preferido = false
    private var semRota = false
    private var protegido = false
    /**
     * elapsedRealtime at the start of the current protection; the 800 ms and 6 s windows in
     * vigiarRota are measured from it.
     */
    private var inicioRota = 0L
    /**
     * Text returned by Prioridade.pausarLeitura, kept for the diagnostic line; it stays empty
     * until the first protection.
     */
    private var textoProtecao = ""

    private lateinit var ondas: OndasView
    private lateinit var titulo: TextView
    private lateinit var estado: TextView
    private lateinit var link: TextView
    private lateinit var botao: Button
    private lateinit var contagem: TextView
    private lateinit var protecao: TextView

    // Avisado pela Transmissao a cada mudança, entre onStart e onStop.
    private val aoMudar: () -> Unit = { atualizar() }

    /**
     * Confere, a cada 150 ms por até 6 s, se o ee-cod TAP ficou como preferido
     * e se o Android já passou a ele a leitura NFC.
     */
    private val vigiarRota = object : Runnable {
        override fun run() {
            // Returning without a repost ends the loop; it only starts again through
            // protegerSeTransmitindo after a new resume.
            if (!aFrente || !Transmissao.transmitindo) return
            if (!preferido) {
                // Asked on every tick until it succeeds; on success the observation shutdown runs
                // once, and its text is logged only when not empty.
                preferido = Prioridade.preferir(this@AtivarActivity, emulacao)
                if (preferido) {
                    Transmissao.registrar(
                            "ee-cod TAP preferido sobre outros apps NFC: sim"
                    )
                    val observador = Prioridade.desligarObservacao(this@AtivarActivity)
                    if (observador.isNotEmpty()) Transmissao.registrar(observador)
                }
            }
            val agora = android.os.SystemClock.elapsedRealtime()
            if (!Transmissao.rotaPronta) {
                // Example: at 450 ms only the preference step runs; from 800 ms each tick asks
                // rotaNoTap, and at, say, 950 ms a yes records 950 ms, gives a 45 ms vibration and
                // redraws.
                if (agora - inicioRota < 800L) {
                    // Primeira checagem só depois de 800 ms.
                } else if (Prioridade.rotaNoTap(this@AtivarActivity, emulacao)) {
                    Transmissao.marcarRotaPronta(agora - inicioRota)
                    Transmissao.vibrar(applicationContext, longArrayOf(0, 45))
                    atualizar()
                }
            }
            // The loop ends once both preference and routing are proven; otherwise it reposts
            // every 150 ms, about 40 ticks, until 6000 ms. If routing is still missing then,
            // semRota makes atualizar show the other-app warning.
            if (preferido && Transmissao.rotaPronta) return
            if (agora - inicioRota < 6000L) {
                relogio.postDelayed(this, 150)
            } else if (!Transmissao.rotaPronta) {
                semRota = true
                Transmissao.registrar(
                        "O Android não passou a leitura ao ee-cod TAP em 6 s " +
                                "(outro app NFC na frente?)."
                )
                atualizar()
            }
        }
    }

    /**
     * Redraws once per second so the countdown text moves; started and restarted from onResume.
     */
    private val tique = object : Runnable {
        override fun run() {
            atualizar()
            // The loop reposts while transmitting or waiting for NFC, so a transmission that starts
            // later still counts down. After that, updates come only from Transmissao changes.
            if (Transmissao.transmitindo || Transmissao.aguardando) relogio.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no data URI there is no request to serve, so the sheet closes before building any
        // view.
        val uri = intent?.data ?: run {
            finish()
            return
        }
        // The address comes from the "url" query parameter; a refused address is logged with its
        // reason and shown as a notice, and the sheet closes before montar runs.
        val resultado = ValidadorUrl.validar(uri.getQueryParameter("url"))
        if (resultado !is ValidadorUrl.Resultado.Valida) {
            val motivo = (resultado as ValidadorUrl.Resultado.Invalida).motivo
            Transmissao.registrar("Pedido do site recusado: $motivo")
            Transmissao.aviso(applicationContext, "ee-cod TAP: endereço recusado.")
            finish()
            return
        }

        nfc = NfcAdapter.getDefaultAdapter(applicationContext)
        // getInstance can throw; that case counts as null, the same as having no adapter, and the
        // HCE feature must also be present.
        emulacao = nfc?.let {
            try {
                CardEmulation.getInstance(it)
            } catch (e: Exception) {
                null
            }
        }
        if (emulacao == null
                || !packageManager.hasSystemFeature(
                        PackageManager.FEATURE_NFC_HOST_CARD_EMULATION
                )) {
            Transmissao.registrar("Pedido do site: este aparelho não tem NFC com emulação (HCE).")
            Transmissao.aviso(
                    applicationContext,
                    "A transmissão por aproximação não está disponível neste dispositivo."
            )
            finish()
            return
        }

        // Views must exist before the back handler, atualizar and the link text below touch them.
        montar()
        // Nesta folha o gesto voltar vale o mesmo que Cancelar.
        Bordas.aoVoltar(this) { fechar("Transmissão cancelada por você.") }

        // Um pedido novo do site substitui o anterior, só depois de confirmado
        // que este aparelho pode transmitir.
        if (Transmissao.transmitindo) {
            Transmissao.parar(
                    applicationContext,
                    "Chegou um pedido novo do site: a transmissão anterior foi encerrada."
            )
        }
        // A null adapter counts as off here; the wait path lets the sheet stay open while the user
        // turns NFC on.
        if (nfc?.isEnabled == true) {
            Transmissao.iniciar(applicationContext, resultado.url)
            Transmissao.registrar("Pedido do site: folha do app por cima do site.")
        } else {
            // Com o NFC desligado, a folha espera e abre o painel do NFC.
            Transmissao.aguardarNfc(applicationContext, resultado.url)
            abrirNfc()
        }
        link.text = resultado.url.removePrefix("https://")
        atualizar()
    }

    override fun onStart() {
        super.onStart()
        // The same lambda instance is passed to deixarDeOuvir in onStop, so the listener added
        // here is the one removed.
        Transmissao.ouvir(aoMudar)
    }

    override fun onResume() {
        super.onResume()
        aFrente = true
        Transmissao.naFrente(this, true)
        // Keeps the screen on while the sheet is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (pausouComPainel) {
            // Voltou do painel do NFC.
            abrindoNfc = false
            pausouComPainel = false
        }
        protegerSeTransmitindo()
        // Removing before posting keeps repeated resumes from running two one-second loops at
        // once.
        relogio.removeCallbacks(tique)
        relogio.post(tique)
        atualizar()
    }

    /**
     * Com a folha na frente e transmitindo, pausa a leitura NFC uma única vez
     * e recomeça a vigia da rota.
     */
    private fun protegerSeTransmitindo() {
        // protegido limits the pause to once per foreground period; onPause clears it so the next
        // resume protects again.
        val adaptador = nfc ?: return
        if (!aFrente || !Transmissao.transmitindo) return
        if (!protegido) {
            protegido = true
            textoProtecao = Prioridade.pausarLeitura(this, adaptador)
            Transmissao.registrar(
                    textoProtecao.replaceFirstChar { it.uppercase() }
            )
            // Cada proteção recomeça a prova de rota; sem reset, a contagem
            // de 6 s usaria um início antigo.
            preferido = false
            semRota = false
            inicioRota = android.os.SystemClock.elapsedRealtime()
            relogio.removeCallbacks(vigiarRota)
            relogio.post(vigiarRota)
        }
    }

    override fun onPause() {
        Transmissao.naFrente(this, false)
        // Only a pause that follows abrirNfc is marked as caused by the NFC panel.
        if (abrindoNfc) pausouComPainel = true
        aFrente = false
        relogio.removeCallbacks(vigiarRota)
        relogio.removeCallbacks(tique)
        // Solta a proteção ao sair da frente.
        Prioridade.soltar(this, nfc, emulacao)
        // Cleared so the next resume has to prove preference again instead of trusting an old
        // result.
        preferido = false
        protegido = false
        super.onPause()
    }

    override fun onStop() {
        Transmissao.deixarDeOuvir(aoMudar)
        // Sair da folha encerra a transmissão, salvo quando o painel do NFC a
        // cobre ou quando a tela está sendo recriada.
        if (!abrindoNfc && !isChangingConfigurations && !isFinishing) {
            fechar("Saiu da folha: transmissão encerrada.")
        }
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        fechar("Transmissão cancelada por você.")
    }

    /**
     * Shared exit for the back key, back gesture, button and scrim tap, and for onStop: it drops a
     * pending NFC wait, stops a live transmission, then finishes with a fade-out and no enter
     * animation.
     */
    private fun fechar(motivo: String) {
        Transmissao.cancelarEspera()
        if (Transmissao.transmitindo) {
            Transmissao.parar(applicationContext, motivo)
        }
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    private fun atualizar() {
        // Pode ser chamado antes de montar(); os widgets ainda não existem.
        if (!::titulo.isInitialized) return
        val transmitindo = Transmissao.transmitindo
        // Each redraw also tries protection, so a transmission that begins after resume, such as
        // when NFC is turned on during a wait, is protected on its next change.
        protegerSeTransmitindo()
        // A pending wait keeps the sheet even with NFC on: the panel only pauses it (see naFrente).
        val semNfc = !transmitindo && Transmissao.aguardando
        // When neither transmitting nor waiting, the sheet closes itself, for example after a stop
        // triggered outside this activity.
        when {
            transmitindo || semNfc -> {}
            else -> {
                finish()
                return
            }
        }
        when {
            // Branch order sets priority: waiting for NFC, then delivered, then connected, then
            // the routing failure, then routing pending, and only then the prompt to touch phones.
            semNfc -> {
                titulo.text = "Ligue o NFC"
                estado.text = "Assim que o NFC ligar, o seu celular fica pronto para enviar."
                estado.setTextColor(CINZA)
                ondas.animando = false
                botao.text = "Cancelar"
            }
            Transmissao.fase == Transmissao.Fase.ENTREGUE -> {
                titulo.text = "Enviado"
                estado.text = "O outro celular recebeu a sua página. Pode encostar em outro, se quiser."
                estado.setTextColor(VERDE)
                ondas.cor = VERDE
                ondas.animando = false
                botao.text = "Concluir"
            }
            Transmissao.fase == Transmissao.Fase.CONECTADO -> {
                titulo.text = "Segure os celulares juntos"
                estado.text = "O outro celular encontrou o seu. Enviando…"
                estado.setTextColor(BRANCO)
                ondas.cor = CIANO
                ondas.animando = true
                botao.text = "Cancelar"
            }
            semRota && !Transmissao.rotaPronta -> {
                titulo.text = "Outro app de NFC está na frente"
                estado.text =
                        "Feche apps de pagamento ou de NFC (como o Zippi), toque em " +
                                "Cancelar e depois no selo de novo."
                estado.setTextColor(AMARELO)
                ondas.animando = false
                botao.text = "Cancelar"
            }
            !Transmissao.rotaPronta -> {
                // Rota ainda não pronta: a folha não sugere encostar.
                titulo.text = "Preparando o seu cartão…"
                estado.text = "Um instante: ainda não encoste os celulares."
                estado.setTextColor(CINZA)
                ondas.cor = CIANO
                ondas.animando = false
                botao.text = "Cancelar"
            }
            else -> {
                titulo.text = "Aproxime o celular que vai receber"
                estado.text =
                        "Encoste as costas dos dois celulares e segure. O outro celular não precisa de app."
                estado.setTextColor(CINZA)
                ondas.cor = CIANO
                ondas.animando = true
                botao.text = "Cancelar"
            }
        }
        // Rounds remaining milliseconds up: 4001 ms shows 5 s, 4000 ms shows 4 s, 1 ms shows 1 s.
        contagem.text = if (transmitindo) {
            "Termina sozinha em ${(Transmissao.restanteMs + 999) / 1000} s"
        } else {
            ""
        }
        // Diagnostic line; with routing ready, preference granted and textoProtecao "x" it reads
        // "Leitura entregue ao ee-cod TAP: sim · Preferido: sim · X".
        val prova = (if (Transmissao.rotaPronta) "Leitura entregue ao ee-cod TAP: sim · " else "") +
                if (preferido) {
                    "Preferido: sim"
                } else {
                    "Preferido: aguardando"
                }
        val congelamento = if (textoProtecao.isEmpty()) {
            ""
        } else {
            " · ${textoProtecao.replaceFirstChar { it.uppercase() }}"
        }
        protecao.text = prova + congelamento
    }

    private fun montar() {
        val contexto: Context = this

        val raiz = FrameLayout(contexto)
        // Translucent colour in ARGB form, so the site stays visible behind the sheet.
        raiz.setBackgroundColor(Color.parseColor("#73020617"))
        // Toque na neblina fora do painel cancela.
        raiz.setOnClickListener { fechar("Transmissão cancelada por você.") }

        val painel = LinearLayout(contexto)
        painel.orientation = LinearLayout.VERTICAL
        painel.gravity = Gravity.CENTER_HORIZONTAL
        painel.isClickable = true // toque no painel não atravessa para a neblina
        painel.setPadding(dp(22), dp(22), dp(22), dp(26))
        painel.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(AZUL_ALTO, AZUL_MEIO, AZUL_FUNDO)
        ).apply {
            // Four x/y radius pairs for top-left, top-right, bottom-right and bottom-left: only
            // the top corners are rounded.
            cornerRadii = floatArrayOf(
                    dp(26).toFloat(), dp(26).toFloat(),
                    dp(26).toFloat(), dp(26).toFloat(),
                    0f, 0f, 0f, 0f
            )
        }
        // A folha fica presa ao rodapé.
        Bordas.respeitar(painel, topo = false)
        raiz.addView(
                painel,
                FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM
                )
        )

        val centro = FrameLayout(contexto).apply {
            ondas = OndasView(contexto)
            addView(ondas, FrameLayout.LayoutParams(dp(170), dp(170)))
            // Resource looked up by name at run time; 0 means it does not exist, and then only the
            // wave view fills the centre.
            val logo = resources.getIdentifier("logo_tap", "drawable", packageName)
            if (logo != 0) {
                addView(
                        ImageView(contexto).apply { setImageResource(logo) },
                        FrameLayout.LayoutParams(dp(70), dp(70), Gravity.CENTER)
                )
            }
        }
        painel.addView(centro, LinearLayout.LayoutParams(dp(170), dp(170)))

        titulo = texto(21f, BRANCO, negrito = true).apply {
            setPadding(0, dp(6), 0, dp(4))
            painel.addView(this, largura())
        }

        link = texto(15f, CIANO_CLARO, negrito = true).apply {
            painel.addView(this, largura())
        }

        estado = texto(13.5f, CINZA).apply {
            setPadding(dp(8), dp(12), dp(8), 0)
            painel.addView(this, largura())
        }

        botao = Button(contexto).apply {
            isAllCaps = false
            textSize = 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(AZUL_FUNDO)
            stateListAnimator = null
            background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.WHITE, PEROLA)
            ).apply { cornerRadius = dp(15).toFloat() }
            // Wording depends on whether the page was delivered; both paths close through fechar.
            setOnClickListener {
                fechar(
                        if (Transmissao.fase == Transmissao.Fase.ENTREGUE) {
                            "Transmissão concluída por você."
                        } else {
                            "Transmissão cancelada por você."
                        }
                )
            }
        }
        painel.addView(
                botao,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(52)
                ).apply { topMargin = dp(18) }
        )

        contagem = texto(12.5f, CINZA).apply {
            setPadding(0, dp(10), 0, 0)
            painel.addView(this, largura())
        }

        protecao = texto(10.5f, Color.parseColor("#7F93B8")).apply {
            setPadding(0, dp(6), 0, 0)
            painel.addView(this, largura())
        }

        setContentView(raiz)
    }

    /**
     * Abre o painel do NFC (API 29 ou mais) ou os ajustes de NFC; se nada
     * disso abrir, tenta os ajustes de rede sem fio.
     */
    private fun abrirNfc() {
        // Set before startActivity so the pause the panel causes is recognised in onPause.
        abrindoNfc = true
        // Settings.Panel.ACTION_NFC exists only from API 29; older versions open the full NFC
        // settings screen.
        val painel = if (Build.VERSION.SDK_INT >= 29) {
            Intent(Settings.Panel.ACTION_NFC)
        } else {
            Intent(Settings.ACTION_NFC_SETTINGS)
        }
        try {
            startActivity(painel)
        } catch (e: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            } catch (e2: Exception) {
                // não há onde abrir; a folha segue esperando um NFC ligado
            }
        }
    }

    /**
     * Full-width, wrap-height parameters used for every text row of the sheet.
     */
    private fun largura() = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    )

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(22) = 60.5, which becomes 60.
     */
    private fun dp(valor: Int): Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            valor.toFloat(),
            resources.displayMetrics
    ).toInt()

    /**
     * Centred text row in sp with 1.15 line spacing; bold only when asked.
     */
    private fun texto(sp: Float, cor: Int, negrito: Boolean = false): TextView {
        return TextView(this).apply {
            textSize = sp
            setTextColor(cor)
            gravity = Gravity.CENTER
            if (negrito) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setLineSpacing(0f, 1.15f)
        }
    }
}
