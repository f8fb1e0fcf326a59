package ee.melvalio.tap.poc

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import ee.melvalio.tap.poc.ValidadorUrl.Resultado

/**
 * Tela do diagnóstico: transmite o endereço por NFC (HCE), mostra o estado do aparelho
 * e lê outro celular para comparar.
 */
class MainActivity : Activity() {

    /**
     * Null on devices without an NFC adapter; every use either checks for null or goes through a
     * safe call.
     */
    private var nfc: NfcAdapter? = null
    /**
     * Stays null when there is no adapter or CardEmulation.getInstance throws; in both cases
     * iniciarTransmissao refuses to start and atualizarTela reports HCE as unavailable.
     */
    private var emulacao: CardEmulation? = null

    // Camada mostrada por cima durante a transmissão.
    private lateinit var ondas: OndasView
    /**
     * Full-screen overlay built by montarCamada and kept GONE until a transmission is running; the
     * tx fields below live inside it and are only rewritten by atualizarTela while emAndamento is
     * true.
     */
    private lateinit var camada: LinearLayout
    private lateinit var txTitulo: TextView
    private lateinit var txLink: TextView
    private lateinit var txStatus: TextView
    private lateinit var txBotao: Button
    private lateinit var txContagem: TextView
    private lateinit var txUltimos: TextView

    /**
     * Its text is revalidated on every edit through the TextWatcher and saved under CHAVE_CAMPO,
     * so an activity recreation keeps what the user typed.
     */
    private lateinit var campoUrl: EditText
    private lateinit var avisoUrl: TextView
    private lateinit var linhaAparelho: TextView
    private lateinit var linhaNfc: TextView
    private lateinit var linhaHce: TextView
    private lateinit var linhaPreferencia: TextView
    /**
     * Holds "—" whenever preferences are not applied; aplicarPreferencias(true) replaces it with
     * the preferred-service result plus the reading-pause text, and aplicarPreferencias(false)
     * resets it.
     */
    private var textoPreferencia = "—"
    private lateinit var estado: TextView
    private lateinit var contagem: TextView
    private lateinit var listaRegistros: TextView
    private lateinit var botaoIniciar: Button
    private lateinit var botaoParar: Button
    private lateinit var botaoNfc: Button

    /**
     * Main-looper handler, so aplicarDepois, vigiarRota and tique all run on the UI thread and can
     * touch views and these fields without locking.
     */
    private val relogio = Handler(Looper.getMainLooper())
    /**
     * True between aplicarPreferencias(true) and aplicarPreferencias(false); every undo path
     * checks it, so soltarPreferido runs at most once per apply.
     */
    private var preferenciasAplicadas = false
    /**
     * True only between onResume and onPause; the runnables and pausarLeituraNaFrente check it so
     * nothing is applied while the activity is not in front.
     */
    private var retomada = false
    /**
     * Records that this activity asked Prioridade to pause reading, so the pause is not requested
     * twice and is resumed on pause, on option changes and before reader mode.
     */
    private var leituraPausada = false
    /**
     * Text returned by Prioridade.pausarLeitura on the last pause; it is appended to the
     * preference line shown on screen.
     */
    private var textoLeitura = ""
    // Endereço que espera o NFC ligar para começar a transmitir.
    private var pendente: String? = null
    /**
     * Deadline on the elapsedRealtime clock, which ignores wall-clock changes; iniciarPendente
     * drops the address once this instant has passed.
     */
    private var pendenteAte = 0L
    /**
     * Start of the 6 s window that vigiarRota measures; aplicarDepois resets it each time it runs.
     */
    private var inicioRota = 0L
    /**
     * Lets vigiarRota keep retrying Prioridade.preferir on every pass until it returns true once,
     * then stops calling it.
     */
    private var preferidoRota = false
    // Espera o Android passar a leitura ao ee-cod TAP, por até 6 s.
    private val vigiarRota = object : Runnable {
        override fun run() {
            // Stops silently if the activity left the front, the transmission ended, or the route
            // is already marked ready; each of those cases means no more reposting.
            if (!retomada || !Transmissao.transmitindo || Transmissao.rotaPronta) return
            if (!preferidoRota) preferidoRota = Prioridade.preferir(this@MainActivity, emulacao)
            // Once the route reaches this app, the elapsed time since inicioRota is handed to
            // Transmissao, a short 45 ms vibration confirms it, and the screen moves from
            // "preparing" to "ready".
            if (Prioridade.rotaNoTap(this@MainActivity, emulacao)) {
                Transmissao.marcarRotaPronta(SystemClock.elapsedRealtime() - inicioRota)
                Transmissao.vibrar(applicationContext, longArrayOf(0, 45))
                atualizarTela()
            } else if (SystemClock.elapsedRealtime() - inicioRota < 6_000L) {
                // Reposts itself every 150 ms while under 6000 ms, which gives about 40 checks;
                // for example, a check 5950 ms after inicioRota reposts, while one at 6010 ms
                // falls through to the log.
                relogio.postDelayed(this, 150L)
            } else {
                // After the timeout only a log entry is written; the transmission keeps running,
                // but atualizarTela keeps showing the "preparing" state because rotaPronta never
                // became true.
                Transmissao.registrar(
                    "O Android não passou a leitura ao ee-cod TAP em 6 s (outro app NFC na frente?)."
                )
            }
        }
    }
    // Aplica as preferências depois que a tela está na frente e começa a vigiar a rota.
    private val aplicarDepois = Runnable {
        // Posted rather than called directly, so it runs after the current click or onResume has
        // returned, and it checks again that the screen is still in front and still transmitting.
        if (retomada && Transmissao.transmitindo) {
            // Preferences are applied first, then the route clock is reset; removeCallbacks before
            // post keeps at most one vigiarRota queued.
            aplicarPreferencias(true)
            inicioRota = SystemClock.elapsedRealtime()
            preferidoRota = false
            relogio.removeCallbacks(vigiarRota)
            relogio.post(vigiarRota)
        }
    }

    // Leitura de outro celular.
    private var botaoAbrir: Button? = null
    /**
     * These views are nullable because montarTela creates them inside a try block; if that block
     * fails they stay null and the safe calls that use them do nothing.
     */
    private var resultadoLeitura: TextView? = null
    private var botaoLer: Button? = null
    /**
     * True only after enableReaderMode has succeeded in lerOutro; pararLeituraOutro clears it, and
     * onPause uses it to turn reader mode off.
     */
    private var lendoOutro = false
    /**
     * The link from the last reading of another phone, or null; abrirLinkRecebido opens it and
     * does nothing when it is null.
     */
    private var linkRecebido: String? = null

    // Atualiza a tela sempre que a transmissão muda.
    private val aoMudar = { atualizarTela() }
    /**
     * Redraws once a second and reposts itself only while transmitting, so the countdown updates
     * and the loop ends on its own when the transmission stops; onStop also removes it.
     */
    private val tique = object : Runnable {
        override fun run() {
            atualizarTela()
            if (Transmissao.transmitindo) relogio.postDelayed(this, 1000)
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so it only hears adapter changes while the
     * activity is visible.
     */
    private val mudancaNfc = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val estado = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)
            // Any state other than ON, including the turning-off state, ends a running
            // transmission.
            if (estado != NfcAdapter.STATE_ON && Transmissao.transmitindo) {
                pararTransmissao("NFC desligado no aparelho. Transmissão encerrada.")
            }
            // The pause flag is cleared only once the adapter is fully off, so the next ON can
            // request the pause again.
            if (estado == NfcAdapter.STATE_OFF) leituraPausada = false
            // When NFC comes on, reading is paused again unless the pause is limited to
            // transmissions, and any pending address from receberUrlDe gets a chance to start.
            if (estado == NfcAdapter.STATE_ON) {
                if (!Prioridade.pausaSoNaTransmissao()) pausarLeituraNaFrente()
                iniciarPendente()
            }
            atualizarTela()
        }
    }

    /**
     * Order matters: the adapter and CardEmulation are looked up before montarTela, and montarTela
     * must assign campoUrl before the intent or the saved field text is used.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nfc = NfcAdapter.getDefaultAdapter(this)
        // Any exception from CardEmulation.getInstance leaves emulacao null instead of crashing
        // the screen.
        emulacao = nfc?.let {
            @Suppress("TooGenericExceptionCaught")
            try { CardEmulation.getInstance(it) } catch (e: Exception) { null }
        }
        montarTela()
        // Only a fresh start reads the launching intent; on recreation the saved text is restored
        // instead, so the same intent cannot stop or restart a transmission a second time.
        if (savedInstanceState == null)
            receberUrlDe(intent)
        else
            savedInstanceState.getString(CHAVE_CAMPO)?.let { campoUrl.setText(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The field text is saved on its own; transmission state lives in Transmissao and is not
        // stored here.
        outState.putString(CHAVE_CAMPO, campoUrl.text?.toString())
    }

    /**
     * setIntent makes later getIntent calls return this newest intent, then it goes through the
     * same handling as the first one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        receberUrlDe(intent)
    }

    /**
     * Subscribes to Transmissao changes and adapter state; onStop undoes both with the same
     * aoMudar instance and receiver.
     */
    override fun onStart() {
        super.onStart()
        Transmissao.ouvir(aoMudar)
        val filtro = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
        // From API 33 a runtime receiver must declare whether it is exported; older versions use
        // the call without flags.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(mudancaNfc, filtro, RECEIVER_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(mudancaNfc, filtro)
    }

    override fun onResume() {
        super.onResume()
        // Set before the calls below, because pausarLeituraNaFrente, iniciarPendente and the
        // posted aplicarDepois all refuse to act unless retomada is true.
        retomada = true
        Transmissao.naFrente(this, true)
        if (!Prioridade.pausaSoNaTransmissao()) pausarLeituraNaFrente()
        iniciarPendente()
        // A transmission survives onPause, and onStop only ends it when the activity really
        // leaves, so on return the flag, the preferences, the route watch and the tick are set up
        // again.
        if (Transmissao.transmitindo) {
            // Mantém a tela acesa durante a transmissão.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            relogio.removeCallbacks(aplicarDepois)
            relogio.post(aplicarDepois)
            relogio.removeCallbacks(tique)
            relogio.post(tique)
        }
        atualizarTela()
    }

    override fun onPause() {
        // Reader mode is turned off first; pararLeituraOutro may pause reading again because
        // retomada is still true, and retomarLeitura further down undoes that.
        if (lendoOutro) pararLeituraOutro()
        Transmissao.naFrente(this, false)
        retomada = false
        // Removing both runnables prevents preferences from being applied or the route from being
        // watched while the screen is not in front.
        relogio.removeCallbacks(aplicarDepois)
        relogio.removeCallbacks(vigiarRota)
        // Fora da tela não ficam preferido nem leitura pausada.
        if (preferenciasAplicadas) aplicarPreferencias(false)
        // Reading is resumed without checking leituraPausada, and nfc may be null here.
        Prioridade.retomarLeitura(this, nfc)
        leituraPausada = false
        super.onPause()
    }

    // ── Link recebido de outro celular ──────────────────────────────────────────

    private fun mostrarLinkRecebido(link: String?) {
        linkRecebido = link
        botaoAbrir?.text = "Abrir ${link.orEmpty().removePrefix("https://")}"
        botaoAbrir?.visibility = if (link != null) View.VISIBLE else View.GONE
    }

    /**
     * Does nothing without a received link; any failure starting the viewer, such as having no app
     * to handle it, falls back to a message asking the user to open it by hand.
     */
    private fun abrirLinkRecebido() {
        val link = linkRecebido ?: return
        @Suppress("TooGenericExceptionCaught")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: Exception) {
            Transmissao.aviso(this, "Abra $link no navegador.")
        }
    }

    // ── Leitor do outro celular ─────────────────────────────────────────────────

    private fun lerOutro() {
        // Works as a toggle: without an enabled adapter it only shows a message, and a second tap
        // while reading cancels instead of starting again.
        val adaptador = nfc
        if (adaptador == null || !adaptador.isEnabled) {
            resultadoLeitura?.text = "Ligue o NFC deste celular para ler o outro."
            return
        }
        if (lendoOutro) {
            pararLeituraOutro()
            resultadoLeitura?.text = "Leitura cancelada."
            return
        }
        // A transmissão deste celular é encerrada antes de ler o outro.
        if (Transmissao.transmitindo) {
            // A running transmission is stopped through the full stop path, so preferences and the
            // screen flag are undone before reader mode starts.
            pararTransmissao("Ler outro celular: a transmissão deste foi encerrada.")
        }
        // This activity's reading pause is cleared before enabling reader mode, and the flag is
        // reset to match.
        Prioridade.retomarLeitura(this, adaptador)
        leituraPausada = false
        // Sets a 1000 ms presence-check delay for the tag while in reader mode.
        val opcoes = Bundle().apply { putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000) }
        @Suppress("TooGenericExceptionCaught", "InstanceOfCheck")
        try {
            adaptador.enableReaderMode(
                this,
                { tag ->
                    val leitura = try { LeitorDiagnostico.ler(tag) } catch (e: Throwable) {
                        LeitorDiagnostico.Leitura("Erro na leitura: $e", null)
                    }
                    // The tag callback is not on the UI thread, so every view change and the stop
                    // go through runOnUiThread.
                    runOnUiThread {
                        resultadoLeitura?.text = leitura.texto
                        mostrarLinkRecebido(leitura.link)
                        if (leitura.link != null)
                            // The longer vibration pattern plays only when a link came back; a
                            // reading without a link just shows its text.
                            Transmissao.vibrar(applicationContext, longArrayOf(0, 90, 80, 180))
                        Transmissao.registrar(
                            "Leitura de outro celular feita: o resultado está em " +
                                "\"Comparar com outro celular\"."
                        )
                        // Reader mode is turned off after the first tag, so each tap of the button
                        // yields one reading.
                        pararLeituraOutro()
                    }
                },
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                opcoes
            )
            // State and labels change only after enableReaderMode returned; if it throws,
            // lendoOutro stays false and only the exception class name is shown.
            lendoOutro = true
            mostrarLinkRecebido(null)
            botaoLer?.text = "Cancelar a leitura"
            resultadoLeitura?.text =
                "Lendo… Encoste o outro celular (costas com costas, câmera com câmera) " +
                "e segure 2 segundos. No outro celular, a transmissão do ee-cod TAP " +
                "precisa estar ligada."
        } catch (e: Exception) {
            resultadoLeitura?.text = "O aparelho não deixou ler (${e.javaClass.simpleName})."
        }
    }

    /**
     * Clears the flag and label before turning reader mode off; any exception from
     * disableReaderMode is ignored.
     */
    private fun pararLeituraOutro() {
        lendoOutro = false
        botaoLer?.text = "Ler outro celular"
        @Suppress("TooGenericExceptionCaught")
        try { nfc?.disableReaderMode(this) } catch (_: Exception) {}
        // Reading is paused again only while in front and only when the pause is not limited to
        // transmissions.
        if (retomada && !Prioridade.pausaSoNaTransmissao()) pausarLeituraNaFrente()
    }

    // Pausa a leitura NFC deste celular enquanto a tela está na frente.
    private fun pausarLeituraNaFrente() {
        // Idempotent: returns without acting when there is no adapter, the screen is not in front,
        // reading is already paused, or the adapter is off; the flag is set before calling
        // Prioridade.
        val adaptador = nfc ?: return
        if (!retomada || leituraPausada || !adaptador.isEnabled) return
        leituraPausada = true
        textoLeitura = Prioridade.pausarLeitura(this, adaptador)
    }

    override fun onStop() {
        // Saiu de vez da tela: encerra a transmissão.
        if (!isChangingConfigurations && Transmissao.transmitindo) {
            pararTransmissao("Saiu do Diagnóstico: transmissão encerrada.")
        }
        Transmissao.deixarDeOuvir(aoMudar)
        @Suppress("TooGenericExceptionCaught")
        try { unregisterReceiver(mudancaNfc) } catch (_: IllegalArgumentException) {}
        relogio.removeCallbacks(tique)
        super.onStop()
    }

    // ── Iniciar e parar ─────────────────────────────────────────────────────────

    private fun iniciarTransmissao() {
        // The field is validated again at tap time; an invalid address, a missing or disabled
        // adapter, or a missing CardEmulation only redraws, and the redraw shows the reason.
        val resultado = ValidadorUrl.validar(campoUrl.text?.toString())
        if (resultado !is Resultado.Valida) {
            atualizarTela()
            return
        }
        if (nfc == null || nfc?.isEnabled != true || emulacao == null) {
            atualizarTela()
            return
        }
        // The normalized URL from the validator is written back into the field, which fires the
        // TextWatcher and redraws.
        campoUrl.setText(resultado.url)
        // Transmissao.iniciar runs before aplicarDepois is posted, because aplicarDepois does
        // nothing unless Transmissao.transmitindo is already true when it runs.
        Transmissao.iniciar(this, resultado.url)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Each runnable is removed before being posted, so repeated starts never leave two copies
        // of the same loop queued.
        relogio.removeCallbacks(aplicarDepois)
        relogio.removeCallbacks(vigiarRota)
        relogio.post(aplicarDepois)
        relogio.removeCallbacks(tique)
        relogio.post(tique)
        atualizarTela()
    }

    private fun pararTransmissao(motivo: String) {
        // The pending address is dropped so a later NFC ON or resume cannot start it again after
        // an explicit stop.
        pendente = null
        // Runnables are removed before Transmissao.parar so neither can apply preferences or mark
        // the route after the stop.
        relogio.removeCallbacks(aplicarDepois)
        relogio.removeCallbacks(vigiarRota)
        Transmissao.parar(this, motivo)
        // Preferences are undone only if applied; the keep-screen-on flag is cleared in every
        // case.
        if (preferenciasAplicadas) aplicarPreferencias(false)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        atualizarTela()
    }

    private fun aplicarPreferencias(ligar: Boolean) {
        // Without an adapter nothing changes, not even preferenciasAplicadas.
        val adaptador = nfc ?: return
        if (ligar) {
            val preferido = Prioridade.preferir(this, emulacao)
            // The message from desligarObservacao is logged only when preferir succeeded and the
            // message is not empty.
            if (preferido) {
                Prioridade.desligarObservacao(this)
                    .takeIf { it.isNotEmpty() }
                    ?.let(Transmissao::registrar)
            }
            // The pause comes before the summary so textoLeitura holds the result of this pause;
            // if reading was already paused, the text from the earlier pause is reused.
            pausarLeituraNaFrente()
            textoPreferencia = (if (preferido)
                "ee-cod TAP preferido: sim" else "ee-cod TAP preferido: não aplicado") +
                " · $textoLeitura"
            Transmissao.registrar(textoPreferencia)
            preferenciasAplicadas = true
        } else {
            Prioridade.soltarPreferido(this, emulacao)
            // With the adapter off, any earlier pause no longer needs resuming, so only the flag
            // is cleared.
            if (!adaptador.isEnabled) leituraPausada = false
            // Reading is resumed here only when the pause is limited to transmissions; otherwise
            // the pause stays for as long as the screen is in front and onPause resumes it.
            if (Prioridade.pausaSoNaTransmissao() && leituraPausada) {
                Prioridade.retomarLeitura(this, adaptador)
                leituraPausada = false
            }
            textoPreferencia = "—"
            preferenciasAplicadas = false
        }
    }

    // ── URL recebida de outro app ───────────────────────────────────────────────

    private fun receberUrlDe(pedido: Intent?) {
        if (pedido == null) return
        // VIEW takes the "url" query parameter of the data URI; SEND takes the first https link
        // found in EXTRA_TEXT; any other action, or no address, returns without changing anything.
        val url: String? = when (pedido.action) {
            Intent.ACTION_VIEW -> pedido.data?.getQueryParameter("url")
            Intent.ACTION_SEND -> pedido.getStringExtra(Intent.EXTRA_TEXT)?.primeiroLink()
            else -> null
        } ?: return

        // Outro app mandou um endereço novo: o que estava no ar é encerrado.
        if (Transmissao.transmitindo) {
            // A new address always ends the current transmission first, even if the new one later
            // turns out invalid.
            pararTransmissao("Chegou um endereço novo: a transmissão anterior foi encerrada.")
        }
        campoUrl.setText(url)
        val resultado = ValidadorUrl.validar(url)

        // Only a VIEW intent whose "iniciar" query parameter equals "1" asks to start
        // automatically; SEND only fills the field.
        val pediuIniciar = pedido.action == Intent.ACTION_VIEW &&
            pedido.data?.getQueryParameter("iniciar") == "1"
        // The checks run in order, so the NFC checks only apply to a valid address that asked to
        // start.
        when {
            resultado is Resultado.Invalida ->
                Transmissao.registrar("Endereço recebido de outro app e recusado: ${resultado.motivo}")
            !pediuIniciar ->
                Transmissao.registrar("Endereço recebido de outro app. Toque em Iniciar para transmitir.")
            nfc == null || emulacao == null ->
                Transmissao.registrar("A transmissão por aproximação não está disponível neste dispositivo.")
            nfc?.isEnabled != true -> {
                // Com o NFC desligado, a transmissão fica pendente por até 2 minutos.
                pendente = (resultado as Resultado.Valida).url
                // 120 000 ms is 2 minutes; for example, an address received at elapsed time 10 000
                // ms stays pending until 130 000 ms.
                pendenteAte = SystemClock.elapsedRealtime() + 120_000L
                Transmissao.registrar(
                    "Ligue o NFC: a transmissão começa sozinha assim que ele ligar."
                )
            }
            else -> iniciarTransmissao()
        }
        atualizarTela()
    }

    /**
     * Called from onResume and when NFC turns on; an expired address is discarded, for example one
     * due at 130 000 ms and checked at 140 000 ms.
     */
    private fun iniciarPendente() {
        val url = pendente ?: return
        if (SystemClock.elapsedRealtime() > pendenteAte) { pendente = null; return }
        // Starts only when NFC is on and nothing is transmitting; iniciarTransmissao validates the
        // field again, so it can still refuse.
        if (nfc?.isEnabled == true && !Transmissao.transmitindo) {
            pendente = null
            campoUrl.setText(url)
            iniciarTransmissao()
        }
    }

    private fun String.primeiroLink(): String? {
        val inicio = indexOf("https://", ignoreCase = true)
        // Without an https link, the whole trimmed text is returned, or null when blank, so the
        // validator decides whether it is usable.
        if (inicio < 0) return trim().ifEmpty { null }
        var fim = inicio
        while (fim < length && !this[fim].isWhitespace()) fim++
        return substring(inicio, fim)
    }

    // ── Tela ────────────────────────────────────────────────────────────────────

    private fun atualizarTela() {
        // Called after each field edit, Transmissao change, tick and NFC state change; it reads
        // current state each time and keeps no derived state of its own.
        val adaptador = nfc
        val temNfc = adaptador != null
        val nfcLigado = adaptador?.isEnabled == true
        // HCE counts as available only when a CardEmulation instance exists and the package
        // manager reports the host card emulation feature.
        val temHce = emulacao != null &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
        val emAndamento = Transmissao.transmitindo

        // Sem transmissão, não deixa preferência ligada nem a tela acesa.
        if (!emAndamento) {
            if (preferenciasAplicadas) aplicarPreferencias(false)
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        linhaAparelho.text =
            "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

        when {
            !temNfc -> indicador(linhaNfc, VERMELHO, "NFC: este aparelho não tem")
            nfcLigado -> indicador(linhaNfc, VERDE, "NFC: presente e ligado")
            else -> indicador(linhaNfc, AMARELO, "NFC: presente, mas desligado (ligue nas configurações rápidas)")
        }
        if (temHce) indicador(linhaHce, VERDE, "HCE (virar tag): disponível")
        else indicador(linhaHce, VERMELHO, "HCE (virar tag): indisponível neste aparelho")
        linhaPreferencia.text = textoPreferencia

        val analise = ValidadorUrl.validar(campoUrl.text?.toString())
        val urlValida = analise is Resultado.Valida
        when (analise) {
            is Resultado.Valida -> { avisoUrl.text = "Endereço público do ee-cod: pode transmitir." ; avisoUrl.setTextColor(VERDE) }
            is Resultado.Invalida -> { avisoUrl.text = analise.motivo ; avisoUrl.setTextColor(AMARELO) }
        }

        // Start needs all five conditions: no transmission running, an adapter present, NFC on,
        // HCE available and a valid address.
        val podeIniciar = !emAndamento && temNfc && nfcLigado && temHce && urlValida
        botaoIniciar.isEnabled = podeIniciar
        botaoIniciar.alpha = if (podeIniciar) 1f else 0.4f

        botaoParar.isEnabled = emAndamento
        botaoParar.alpha = if (emAndamento) 1f else 0.4f
        campoUrl.isEnabled = !emAndamento

        estado.text = when {
            emAndamento -> "Transmitindo. Encoste as costas dos dois celulares e segure."
            temNfc && temHce && !nfcLigado -> "Ligue o NFC para transmitir."
            temNfc && temHce -> "Parado."
            else -> "A transmissão por aproximação não está disponível neste dispositivo."
        }
        val endereco = Transmissao.url
        contagem.text = when {
            // Rounds the remaining milliseconds up to whole seconds: 1 ms and 1000 ms both show 1
            // s, 1001 ms shows 2 s, and 0 shows 0 s.
            emAndamento -> "Termina sozinha em ${(Transmissao.restanteMs + 999) / 1000} s · lido inteiro " +
                "${Transmissao.entregas} vez(es)"
            // After a transmission ends, the last address and its read count stay visible while
            // Transmissao.url is not null.
            endereco != null -> "Última transmissão: $endereco · lido inteiro ${Transmissao.entregas} vez(es)"
            else -> ""
        }

        // The log is shown newest first, and an entry repeated more than once gets a "(×n)"
        // suffix.
        listaRegistros.text = Transmissao.registros().asReversed().joinToString("\n") { r ->
            r.hora + "  " + r.texto + if (r.vezes > 1) " (×${r.vezes})" else ""
        }

        // The shortcut to the NFC settings appears only when an adapter exists but is off.
        botaoNfc.visibility = if (temNfc && !nfcLigado) View.VISIBLE else View.GONE

        // A camada do cartão aparece enquanto a transmissão está ativa.
        camada.visibility = if (emAndamento) View.VISIBLE else View.GONE
        // The waves stop once delivery happened, and also in the waiting phase until the route is
        // ready, so the user is not invited to touch too early.
        ondas.animando = emAndamento && Transmissao.fase != Transmissao.Fase.ENTREGUE
        if (emAndamento) {
            txLink.text = (Transmissao.url ?: "").removePrefix("https://")
            when (Transmissao.fase) {
                Transmissao.Fase.AGUARDANDO -> {
                    if (Transmissao.rotaPronta) {
                        txTitulo.text = "Aproxime o aparelho que vai receber o seu ee-cod"
                        txStatus.text = "Pronto. Esperando o outro celular encostar…"
                    } else {
                        txTitulo.text = "Preparando o seu cartão…"
                        txStatus.text = "Um instante: ainda não encoste os celulares."
                        ondas.animando = false
                    }
                    txStatus.setTextColor(CINZA); ondas.cor = CIANO; txBotao.text = "Cancelar"
                }
                Transmissao.Fase.CONECTADO -> {
                    txTitulo.text = "Segure os celulares juntos"
                    txStatus.text = "O outro celular encontrou o seu. Enviando…"
                    txStatus.setTextColor(BRANCO); ondas.cor = CIANO; txBotao.text = "Cancelar"
                }
                Transmissao.Fase.ENTREGUE -> {
                    txTitulo.text = "Enviado"
                    txStatus.text = "O outro celular recebeu o endereço. Pode encostar em outro, se quiser."
                    txStatus.setTextColor(VERDE); ondas.cor = VERDE; txBotao.text = "Concluir"
                }
            }
            txContagem.text = "Termina sozinha em ${(Transmissao.restanteMs + 999) / 1000} s"
            // The overlay shows only the last three log entries, newest first, without repeat
            // counts.
            txUltimos.text = Transmissao.registros().takeLast(3).asReversed()
                .joinToString("\n") { r -> r.hora + "  " + r.texto }
        }
    }

    // ── Construção da tela (sem XML) ────────────────────────────────────────────

    private fun montarTela() {
        // Builds every view in code and assigns all lateinit views that atualizarTela reads, so it
        // must finish before any redraw; optional sections sit in try blocks that log a failure
        // and let the rest of the screen still build.
        val raiz = ScrollView(this).apply {
            isFillViewport = true
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(AZUL_ALTO, AZUL_MEIO, AZUL_FUNDO)
            )
        }
        val coluna = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(24), dp(22), dp(28))
        }
        raiz.addView(coluna)
        Bordas.respeitar(raiz, topo = true)

        coluna.addView(texto(12f, CIANO, negrito = true).apply {
            text = "EE-COD TAP BETA · DIAGNÓSTICO"
            letterSpacing = 0.10f
        })
        coluna.addView(texto(24f, BRANCO, negrito = true).apply {
            text = "Aproxime. Conecte. Compartilhe."
            setPadding(0, dp(6), 0, dp(6))
        })
        coluna.addView(texto(13.5f, CINZA).apply {
            text = "Prova de conceito: este celular vira uma tag NFC com o " +
                "endereço abaixo, por até 60 segundos, só quando você tocar em " +
                "Iniciar ou no selo \"Compartilhe via TAP NFC\" do site."
        })

        coluna.addView(titulo("Este aparelho"))
        linhaAparelho = texto(13f, CINZA)
        coluna.addView(linhaAparelho)
        @Suppress("TooGenericExceptionCaught")
        try {
            // A null versionName, or any exception from getPackageInfo, shows "?".
            val versaoApp = try {
                packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
            } catch (e: Exception) { "?" }
            coluna.addView(texto(13f, CINZA).apply {
                text = "ee-cod TAP $versaoApp"
                setPadding(0, dp(4), 0, 0)
            })
            // Abre o download da versão nova no navegador.
            coluna.addView(
                botao("Atualizar o app", primario = false) {
                    @Suppress("TooGenericExceptionCaught")
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.tap.example/eecod_tap.php?baixar=1")))
                        Transmissao.registrar("Atualizar: baixando a versão mais nova pelo navegador. Depois, abra o arquivo e toque em Atualizar.")
                    } catch (e: Exception) {
                        Transmissao.aviso(this, "Abra tap.example/eecod_tap.php?baixar=1 no navegador.")
                    }
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(-1, dp(46)).apply { topMargin = dp(8) }
                }
            )
        } catch (e: Throwable) {
            Transmissao.registrar("Erro no Diagnóstico (versão e Atualizar): $e")
        }
        linhaNfc = texto(15f, BRANCO).apply { setPadding(0, dp(8), 0, 0) }
        coluna.addView(linhaNfc)
        linhaHce = texto(15f, BRANCO).apply { setPadding(0, dp(4), 0, 0) }
        coluna.addView(linhaHce)
        linhaPreferencia = texto(12.5f, CINZA).apply { setPadding(0, dp(4), 0, 0) }
        coluna.addView(linhaPreferencia)

        coluna.addView(CheckBox(this).apply {
            text = "Pausar a leitura deste celular com o ee-cod TAP aberto (recomendado)"
            setTextColor(BRANCO)
            textSize = 13.5f
            isChecked = Prioridade.pausarLeituraLigado(this@MainActivity)
            // A change is stored and logged, then reading is resumed and paused again, so the new
            // setting takes effect at once; the new pause only happens while the screen is in
            // front.
            setOnCheckedChangeListener { _, ligado ->
                Prioridade.definirPausarLeitura(this@MainActivity, ligado)
                Transmissao.registrar(
                    if (ligado) "Opção: pausar a leitura com o app aberto."
                    else "Opção: NÃO pausar a leitura com o app aberto."
                )
                Prioridade.retomarLeitura(this@MainActivity, nfc)
                leituraPausada = false
                pausarLeituraNaFrente()
            }
            setPadding(dp(4), dp(8), 0, dp(4))
        })

        @Suppress("TooGenericExceptionCaught")
        try {
            coluna.addView(CheckBox(this).apply {
                text = "Manter o serviço do cartão registrado (teste para Android 15)"
                setTextColor(BRANCO)
                textSize = 13.5f
                isChecked = Prioridade.servicoSempre(this@MainActivity)
                // Turning the option on registers the service at once; turning it off unregisters
                // it only when nothing is transmitting, otherwise the running transmission keeps
                // it.
                setOnCheckedChangeListener { _, ligado ->
                    Prioridade.definirServicoSempre(this@MainActivity, ligado)
                    if (ligado) {
                        Transmissao.ligarServico(applicationContext, true)
                        Transmissao.registrar(
                            "Opção: serviço sempre registrado. Fora dos 60 s ele responde " +
                                "\"não encontrado\"."
                        )
                    } else {
                        if (!Transmissao.transmitindo) Transmissao.ligarServico(applicationContext, false)
                        Transmissao.registrar("Opção: serviço registrado só durante a transmissão.")
                    }
                }
                setPadding(dp(4), dp(4), 0, dp(4))
            })
            // Escolhe entre a pausa oficial do Android 15 e o modo leitor sem tecnologia.
            if (Build.VERSION.SDK_INT >= 35) {
                coluna.addView(CheckBox(this).apply {
                    text = "Pausar pelo jeito oficial do Android 15 (como na 0.7)"
                    setTextColor(BRANCO)
                    textSize = 13.5f
                    isChecked = Prioridade.pausaOficial(this@MainActivity)
                    setOnCheckedChangeListener { _, ligado ->
                        Prioridade.definirPausaOficial(this@MainActivity, ligado)
                        Transmissao.registrar(
                            if (ligado) "Opção: pausa pelo jeito oficial do Android 15."
                            else "Opção: pausa pelo modo leitor sem tecnologia."
                        )
                        Prioridade.retomarLeitura(this@MainActivity, nfc)
                        leituraPausada = false
                        pausarLeituraNaFrente()
                    }
                    setPadding(dp(4), dp(4), 0, dp(4))
                })
            }
        } catch (e: Throwable) {
            Transmissao.registrar("Erro no Diagnóstico (opções do Android 15): $e")
        }

        // ── Compatibilidade deste celular (experimental) ────────────────────────
        // Escolhe a tecnologia de rádio para a próxima transmissão. Onde não há o que
        // escolher, aparece uma linha dizendo isto.
        @Suppress("TooGenericExceptionCaught")
        try {
            coluna.addView(titulo("Compatibilidade (experimental)"))
            // The mode choice is offered only when ModoCompat reports it as available; otherwise
            // one line explains that the default NFC mode applies.
            if (ModoCompat.disponivel()) {
            coluna.addView(texto(13f, CINZA).apply {
                text = "Escolhe em qual tecnologia de rádio este celular atende enquanto " +
                    "transmite (a leitura fica desligada). Vale na próxima transmissão e " +
                    "é desfeito ao terminar."
            })
            val escolha = RadioGroup(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(6), 0, 0)
            }
            val atual = ModoCompat.escolhido(this)
            // Each radio button gets id 7100 plus its index in Modo.values(), and the listener
            // maps the id back; for example, id 7102 selects the mode at index 2.
            for ((indice, modo) in ModoCompat.Modo.values().withIndex()) {
                escolha.addView(RadioButton(this).apply {
                    id = 7100 + indice
                    text = modo.rotulo
                    setTextColor(BRANCO)
                    textSize = 13.5f
                    isChecked = modo == atual
                })
            }
            escolha.setOnCheckedChangeListener { _, id ->
                val novo = ModoCompat.Modo.values().getOrNull(id - 7100) ?: return@setOnCheckedChangeListener
                ModoCompat.escolher(this, novo)
                Transmissao.registrar("Opção: ${novo.rotulo} (vale na próxima transmissão).")
            }
            coluna.addView(escolha)
            } else {
                coluna.addView(texto(13f, CINZA).apply {
                    text = "Só no Android 15 ou mais novo. Neste aparelho vale o modo NFC padrão."
                })
            }
            // CC que este app emite, ao lado do de um Motorola com o NFC desligado, para comparar.
            val cc = Transmissao.hex(Transmissao.ccDoApp(NdefUri.mensagem("https://tap.example/well")))
            coluna.addView(texto(12.5f, BRANCO).apply {
                typeface = Typeface.MONOSPACE
                setTextIsSelectable(true)
                setPadding(0, dp(10), 0, 0)
                text = "CC do ee-cod TAP (tap.example/well):\n$cc\n" +
                    LeitorDiagnostico.descreverCC(cc) +
                    "\n\nCC do Motorola desligado:\n" +
                    "000F20000F000F0406E104015E00FF\n" +
                    LeitorDiagnostico.descreverCC("000F20000F000F0406E104015E00FF")
            })
        } catch (e: Throwable) {
            Transmissao.registrar("Erro no Diagnóstico (compatibilidade): $e")
        }

        // ── Comparar com outro celular: lê a outra etiqueta e mostra a conversa ──
        @Suppress("TooGenericExceptionCaught")
        try {
            coluna.addView(titulo("Comparar com outro celular"))
            coluna.addView(texto(13f, CINZA).apply {
                text = "Este celular lê o outro e mostra a conversa inteira da etiqueta. " +
                    "Faça dos dois lados e compare: onde a lista parar é onde o celular " +
                    "emissor falha. Primeiro tenta a porta própria do ee-cod TAP, depois a padrão."
            })
            // The button toggles through lerOutro; its label switches between starting and
            // cancelling as reader mode changes.
            val ler = botao("Ler outro celular", primario = false) { lerOutro() }.apply {
                layoutParams = LinearLayout.LayoutParams(-1, dp(46)).apply { topMargin = dp(10) }
            }
            botaoLer = ler
            coluna.addView(ler)
            // O link lido vira um botão que o usuário toca para abrir.
            val abrir = botao("Abrir", primario = true) { abrirLinkRecebido() }.apply {
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(-1, dp(46)).apply { topMargin = dp(10) }
            }
            botaoAbrir = abrir
            coluna.addView(abrir)
            val resultado = texto(12.5f, BRANCO).apply {
                typeface = Typeface.MONOSPACE
                setTextIsSelectable(true)
                setPadding(0, dp(10), 0, 0)
                text = "Nenhuma leitura ainda."
            }
            resultadoLeitura = resultado
            coluna.addView(resultado)
        } catch (e: Throwable) {
            Transmissao.registrar("Erro no Diagnóstico (comparar): $e")
        }

        coluna.addView(titulo("Endereço a transmitir"))
        // The initial text is set before the TextWatcher is attached, so building the field does
        // not call atualizarTela before the later views exist; after montarTela, every edit
        // redraws.
        campoUrl = EditText(this).apply {
            setText(URL_INICIAL)
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_DONE
            setTextColor(BRANCO)
            setHintTextColor(CINZA)
            hint = "https://tap.example"
            textSize = 16f
            background = caixa(VIDRO, BORDA)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
                override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
                override fun afterTextChanged(s: Editable?) { atualizarTela() }
            })
        }
        coluna.addView(campoUrl)

        avisoUrl = texto(12.5f, CINZA).apply { setPadding(dp(2), dp(6), 0, 0) }
        coluna.addView(avisoUrl)

        val linhaBotoes = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(18), 0, 0)
        }
        botaoIniciar = botao("Iniciar transmissão", primario = true) { iniciarTransmissao() }
        botaoParar = botao("Parar", primario = false) { pararTransmissao("Transmissão parada por você.") }
        // The two buttons share the row by weight 1.6 to 1 around a 10 dp spacer, so Start takes
        // about 62 % of the remaining width.
        linhaBotoes.addView(botaoIniciar, LinearLayout.LayoutParams(0, dp(52), 1.6f))
        linhaBotoes.addView(View(this), LinearLayout.LayoutParams(dp(10), 1))
        linhaBotoes.addView(botaoParar, LinearLayout.LayoutParams(0, dp(52), 1f))
        coluna.addView(linhaBotoes)

        coluna.addView(titulo("Estado"))
        estado = texto(18f, BRANCO, negrito = true)
        coluna.addView(estado)
        contagem = texto(13f, CINZA).apply { setPadding(0, dp(4), 0, 0) }
        coluna.addView(contagem)

        botaoNfc = botao("Ligar o NFC", primario = false) { abrirConfiguracoesNfc() }
        coluna.addView(
            botaoNfc,
            LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(12) }
        )

        coluna.addView(titulo("O que aconteceu (o mais novo em cima)"))
        listaRegistros = texto(12.5f, CINZA).apply {
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
        }
        coluna.addView(listaRegistros)

        // The FrameLayout stacks the overlay above the scrolling screen, both filling the window,
        // so the overlay covers everything while visible.
        val raizAlvo = android.widget.FrameLayout(this).apply {
            addView(raiz, android.widget.FrameLayout.LayoutParams(-1, -1))
            // Camada do cartão por cima, sobre a tela inteira.
            addView(montarCamada(), android.widget.FrameLayout.LayoutParams(-1, -1))
        }
        setContentView(raizAlvo)
        // Bar colors are set only below API 35.
        if (Build.VERSION.SDK_INT < 35) {
            @Suppress("DEPRECATION")
            window.statusBarColor = AZUL_ALTO
            @Suppress("DEPRECATION")
            window.navigationBarColor = AZUL_FUNDO
        }
    }

    // A camada do cartão, mostrada por cima da tela durante a transmissão.
    private fun montarCamada(): View {
        // Starts GONE; atualizarTela shows it only while transmitting.
        camada = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true // Engole os toques para não furar para a tela de baixo.
            visibility = View.GONE
            setPadding(dp(24), dp(28), dp(24), dp(24))
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(AZUL_ALTO, AZUL_MEIO, AZUL_FUNDO)
            )
        }
        Bordas.respeitar(camada)

        camada.addView(texto(12f, CIANO, negrito = true).apply {
            text = "EE-COD TAP"; letterSpacing = 0.16f; gravity = Gravity.CENTER
        })
        // This spacer and the one below both have weight 1, so the space left over is split evenly
        // above and below the central block.
        camada.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f)) // espaço flexível

        val quadro = android.widget.FrameLayout(this)
        ondas = OndasView(this)
        quadro.addView(ondas, android.widget.FrameLayout.LayoutParams(dp(250), dp(250)))
        // A marca centralizada dentro das ondas.
        val idLogo = resources.getIdentifier("logo_tap", "drawable", packageName)
        if (idLogo != 0) quadro.addView(
            ImageView(this).apply { setImageResource(idLogo) },
            android.widget.FrameLayout.LayoutParams(dp(84), dp(84), Gravity.CENTER)
        )
        camada.addView(quadro, LinearLayout.LayoutParams(dp(250), dp(250)))

        txTitulo = texto(23f, BRANCO, negrito = true).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(18), 0, dp(6))
        }
        camada.addView(txTitulo, LinearLayout.LayoutParams(-1, -2))

        txLink = texto(16f, CIANO, negrito = true).apply { gravity = Gravity.CENTER }
        camada.addView(txLink, LinearLayout.LayoutParams(-1, -2))

        txStatus = texto(14.5f, CINZA).apply { gravity = Gravity.CENTER; setPadding(0, dp(14), 0, 0) }
        camada.addView(txStatus, LinearLayout.LayoutParams(-1, -2))

        camada.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f)) // empurra para baixo

        // The same button cancels or finishes; only the log message differs, depending on whether
        // the phase was ENTREGUE when it was tapped.
        txBotao = botao("Cancelar", primario = true) {
            pararTransmissao(if (Transmissao.fase == Transmissao.Fase.ENTREGUE)
                "Transmissão concluída por você." else "Transmissão cancelada por você.")
        }
        camada.addView(txBotao, LinearLayout.LayoutParams(-1, dp(54)))

        txContagem = texto(13f, CINZA).apply { gravity = Gravity.CENTER; setPadding(0, dp(10), 0, 0) }
        camada.addView(txContagem, LinearLayout.LayoutParams(-1, -2))

        // Últimos eventos.
        txUltimos = texto(11f, Color.parseColor("#7F93B8")).apply {
            typeface = Typeface.MONOSPACE; setPadding(0, dp(12), 0, 0)
        }
        camada.addView(txUltimos, LinearLayout.LayoutParams(-1, -2))

        return camada
    }

    /**
     * If the NFC settings screen cannot be opened, the general wireless settings screen is opened
     * instead.
     */
    private fun abrirConfiguracoesNfc() {
        try {
            startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        } catch (e: Exception) {
            startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    // ── Pequenas fábricas de visual ─────────────────────────────────────────────

    private fun dp(valor: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valor.toFloat(), resources.displayMetrics).toInt()

    /**
     * Shared factory for every label: size in sp, color, optional bold, and 1.15 line spacing.
     */
    private fun texto(tamanhoSp: Float, cor: Int, negrito: Boolean = false): TextView =
        TextView(this).apply {
            textSize = tamanhoSp
            setTextColor(cor)
            if (negrito) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setLineSpacing(0f, 1.15f)
        }

    private fun titulo(rotulo: String): TextView =
        texto(12f, CIANO, negrito = true).apply {
            text = rotulo.uppercase()
            letterSpacing = 0.10f
            setPadding(0, dp(24), 0, dp(8))
        }

    /**
     * Rounded panel with a 1 dp border, used for the field and the secondary buttons.
     */
    private fun caixa(fundo: Int, contorno: Int): GradientDrawable = GradientDrawable().apply {
        setColor(fundo)
        setStroke(dp(1), contorno)
        cornerRadius = dp(14).toFloat()
    }

    /**
     * Colors only the first character, the dot, so the sentence keeps the view's own text color.
     */
    private fun indicador(alvo: TextView, cor: Int, frase: String) {
        val conteudo = SpannableString("●  $frase")
        conteudo.setSpan(ForegroundColorSpan(cor), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        alvo.text = conteudo
    }

    /**
     * Primary buttons get a white-to-pearl gradient with dark text; secondary ones use the
     * translucent panel; stateListAnimator is set to null so there is no press elevation
     * animation.
     */
    private fun botao(rotulo: String, primario: Boolean, acao: () -> Unit): Button =
        Button(this).apply {
            text = rotulo
            isAllCaps = false
            textSize = 15f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(if (primario) AZUL_FUNDO else BRANCO)
            background = if (primario)
                GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.WHITE, PEROLA)
                ).apply { cornerRadius = dp(14).toFloat() }
            else caixa(VIDRO, BORDA)
            stateListAnimator = null
            setOnClickListener { acao() }
        }

    // ── Cores ───────────────────────────────────────────────────────────────────

    companion object {
        private const val URL_INICIAL = "https://tap.example"
        // Chave do campo de endereço no estado salvo.
        private const val CHAVE_CAMPO = "campo_url"
        private val AZUL_ALTO = Color.parseColor("#0B2C68")
        private val AZUL_MEIO = Color.parseColor("#061A42")
        private val AZUL_FUNDO = Color.parseColor("#020617")
        private val CIANO = Color.parseColor("#00D4FF")
        private val BRANCO = Color.parseColor("#F4F8FF")
        private val PEROLA = Color.parseColor("#E4EEFF")
        private val CINZA = Color.parseColor("#B4C4E0")
        /**
         * Eight-digit values are read by Color.parseColor as alpha first, so VIDRO and BORDA are
         * translucent over the gradient.
         */
        private val VIDRO = Color.parseColor("#14FFFFFF")
        private val BORDA = Color.parseColor("#33A0C8FF")
        private val VERDE = Color.parseColor("#34D399")
        private val AMARELO = Color.parseColor("#FBBF24")
        private val VERMELHO = Color.parseColor("#FF7777")
    }
}
