package ee.melvalio.tap.poc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Estado da transmissão NFC do app: a tag emulada, o prazo de 60 s, o serviço
 * do cartão, a espera pelo NFC ligar e o registro de eventos que as telas leem.
 */
object Transmissao {
    const val DURACAO_MS = 60_000L

    /** Tempo com a rota pronta sem nenhum pedido até considerar que ninguém está lendo. */
    const val AVISO_QR_MS = 8_000L

    enum class Fase { AGUARDANDO, CONECTADO, ENTREGUE }

    class Registro(val hora: String, val texto: String) {
        /** Vezes seguidas que este texto se repetiu. */
        var vezes: Int = 1
    }

    private val principal = Handler(Looper.getMainLooper())
    private val formatoHora = SimpleDateFormat("HH:mm:ss", Locale.US)

    private const val MAX_REGISTROS = 80
    private val registros = ArrayList<Registro>()

    private val ouvintes = LinkedHashSet<() -> Unit>()

    private var contexto: Context? = null

    private var tag: Type4Tag? = null

    /** Quem controla a transmissão atual; null deixa qualquer um agir (ver eDe). */
    var dono: Any? = null

    fun eDe(quem: Any): Boolean = dono == null || dono === quem

    private var receptorDesligar: android.content.BroadcastReceiver? = null

    /** Encerra a transmissão se o NFC do aparelho for desligado. */
    private fun vigiarNfcDesligado(app: Context) {
        if (receptorDesligar != null) return
        val receptor = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val estado = intent.getIntExtra(android.nfc.NfcAdapter.EXTRA_ADAPTER_STATE,
                        android.nfc.NfcAdapter.STATE_ON)
                if (estado == android.nfc.NfcAdapter.STATE_OFF || estado == android.nfc.NfcAdapter.STATE_TURNING_OFF) {
                    if (tag != null) parar(app, "NFC desligado no aparelho. Transmissão encerrada.")
                }
            }
        }
        val filtro = android.content.IntentFilter(android.nfc.NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(receptor, filtro, android.content.Context.RECEIVER_EXPORTED)
            } else {
                app.registerReceiver(receptor, filtro)
            }
            receptorDesligar = receptor
        } catch (_: Exception) {
            // Sem o vigia, a transmissão segue até o prazo.
        }
    }

    private fun pararVigiaNfc() {
        val receptor = receptorDesligar ?: return
        receptorDesligar = null
        try { contexto?.unregisterReceiver(receptor) } catch (_: IllegalArgumentException) { }
    }

    /**
     * Quantas telas do app estão na frente agora. Contagem, não booleano:
     * a nova tela pode abrir antes de a anterior sair.
     */
    private var telasNaFrente: Int = 0

    /**
     * Conta a tela que entra ou sai. Ao entrar, se havia um pedido esperando
     * o NFC e ele já está ligado, a transmissão começa.
     */
    fun naFrente(ctx: Context, sim: Boolean) {
        telasNaFrente = (telasNaFrente + if (sim) 1 else -1).coerceAtLeast(0)
        if (sim && esperando != null) {
            val app = ctx.applicationContext
            val adaptador = android.nfc.NfcAdapter.getDefaultAdapter(app)
            if (adaptador?.isEnabled == true) {
                val adiada = esperando!!
                cancelarEspera()
                iniciar(app, adiada)
                registrar("NFC ligado: transmitindo.")
                vibrar(app, longArrayOf(0, 45))
            }
        }
    }

    private var prazo = 0L

    var url: String? = null
        private set
    var fase: Fase = Fase.AGUARDANDO
        private set
    var entregas = 0
        private set

    var rotaPronta = false
        private set
    private var pediram = false
    /** Momento (elapsedRealtime) em que a rota ficou pronta. */
    private var rotaProntaEm = 0L

    val semPedido: Boolean
        get() = transmitindo && rotaPronta && !pediram &&
            SystemClock.elapsedRealtime() - rotaProntaEm >= AVISO_QR_MS

    fun marcarRotaPronta(ms: Long) {
        if (rotaPronta) return
        rotaPronta = true
        rotaProntaEm = SystemClock.elapsedRealtime()
        registrar("Pronto para enviar: o Android entrega a leitura ao ee-cod TAP (em $ms ms).")
        val app = contexto ?: return
        val ce = try {
            android.nfc.NfcAdapter.getDefaultAdapter(app)?.let {
                android.nfc.cardemulation.CardEmulation.getInstance(it)
            }
        } catch (_: Exception) { null }
        registrar(Prioridade.descreverRegistro(app, ce))
    }

    /** Lê o arquivo CC de uma tag com esta mensagem e o devolve sem os dois bytes de status. */
    fun ccDoApp(mensagem: ByteArray): ByteArray {
        val simulada = Type4Tag(mensagem)
        // SELECT da aplicação NDEF, SELECT E103 e READ BINARY dos 15 bytes do CC.
        simulada.processar(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x07) + Type4Tag.AID_NDEF + byteArrayOf(0x00))
        simulada.processar(byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x0C, 0x02, 0xE1.toByte(), 0x03))
        val bytes = simulada.processar(byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x0F)).bytes
        return if (bytes.size >= 2) bytes.copyOfRange(0, bytes.size - 2) else bytes
    }

    fun hex(b: ByteArray?, max: Int = 48): String {
        if (b == null) return "-"
        val s = b.take(max).joinToString("") { String.format("%02X", it.toInt() and 0xff) }
        return if (b.size > max) s + "… (" + b.size + " bytes)" else s
    }

    private val fimAutomatico = Runnable {
        contexto?.let { parar(it, "Tempo esgotado (60 s). Transmissão encerrada.") }
    }

    val transmitindo: Boolean get() = tag != null && SystemClock.elapsedRealtime() < prazo
    val restanteMs: Long get() = if (tag == null) 0 else (prazo - SystemClock.elapsedRealtime()).coerceAtLeast(0)

    fun iniciar(ctx: Context, urlValida: String) {
        dono = null
        val app = ctx.applicationContext.also { contexto = it }
        tag = Type4Tag(NdefUri.mensagem(urlValida), urlValida)
        url = urlValida
        entregas = 0
        fase = Fase.AGUARDANDO
        rotaPronta = false
        pediram = false

        prazo = SystemClock.elapsedRealtime() + DURACAO_MS

        val servicoJaLigado = servicoLigado(app)
        ligarServico(app, true)
        vigiarNfcDesligado(app)
        principal.removeCallbacks(fimAutomatico)
        principal.postDelayed(fimAutomatico, DURACAO_MS)

        registrar("Transmissão iniciada: $urlValida")
        val ndef = NdefUri.mensagem(urlValida)
        registrar("Mensagem NDEF: ${ndef.size} bytes (arquivo NDEF: ${ndef.size + 2} bytes com o NLEN).")
        registrar("CC do app: " + hex(ccDoApp(ndef)) + " · CC lido no Motorola desligado: 000F20000F000F0406E104015E00FF")
        registrar(if (servicoJaLigado) "Serviço do cartão: já estava registrado no sistema."
                  else "Serviço do cartão: ligado agora.")

        Prioridade.estadoObservacao(app).takeIf { it.isNotEmpty() }?.let { registrar(it) }
    }

    fun parar(ctx: Context, motivo: String) {
        val estavaAtiva = tag != null
        principal.removeCallbacks(fimAutomatico)
        tag = null
        dono = null
        prazo = 0L
        if (!Prioridade.servicoSempre(ctx)) ligarServico(ctx.applicationContext, false)
        pararVigiaNfc()

        if (estavaAtiva) registrar(motivo) else avisar()
    }

    /** A tag em transmissão, ou null; encerra a transmissão se o prazo passou. */
    fun tagAtiva(): Type4Tag? {
        val t = tag ?: return null
        if (SystemClock.elapsedRealtime() >= prazo) {
            contexto?.let { parar(it, "Tempo esgotado (60 s). Transmissão encerrada.") }
            return null
        }
        return t
    }

    fun aoEvento(evento: Type4Tag.Evento) {
        when (evento) {
            Type4Tag.Evento.APLICACAO_SELECIONADA -> {
                pediram = true
                if (fase == Fase.AGUARDANDO) fase = Fase.CONECTADO
                registrar("Outro aparelho achou a tag e pediu o endereço.")
            }
            Type4Tag.Evento.CC_LIDO -> registrar("Leu o índice da tag (arquivo CC).")
            Type4Tag.Evento.ENDERECO_ENTREGUE -> entregou("Endereço lido inteiro pelo outro aparelho.")
            Type4Tag.Evento.ENTREGUE_PORTA_PROPRIA -> {
                pediram = true
                entregou("Endereço pedido pela porta própria: outro ee-cod TAP recebeu o link.")
            }
            Type4Tag.Evento.ESCRITA_RECUSADA -> registrar("O outro aparelho tentou gravar na tag: recusado.")
            Type4Tag.Evento.COMANDO_RECUSADO -> registrar("Comando que a tag não atende: recusado.")
        }
    }

    private fun entregou(texto: String) {
        entregas++
        fase = Fase.ENTREGUE
        registrar(texto)
        contexto?.let {
            vibrar(it, longArrayOf(0, 90, 80, 180))
            // Sem nenhuma tela ouvindo, o toast é o único aviso da entrega.
            if (ouvintes.isEmpty()) {
                aviso(it, "Enviado: o outro celular recebeu ${url.orEmpty().removePrefix("https://")}")
            }
        }
    }

    fun aoPerderContato(motivo: Int) {
        if (tag == null) return // transmissão parada não ouve nem registra
        if (fase == Fase.CONECTADO) fase = Fase.AGUARDANDO
        registrar(
            if (motivo == 0) "Contato encerrado (aparelhos afastados)."
            else "O outro aparelho saiu da tag."
        )
    }

    fun aoPedidoSemTransmissao() {
        registrar("Um leitor tentou ler, mas a transmissão está parada: nada foi enviado.")
    }

    fun registrar(texto: String) {
        val atual = registros.lastOrNull()
        if (atual != null && atual.texto == texto) atual.vezes++
        else {
            registros.add(Registro(formatoHora.format(Date()), texto))
            while (registros.size > MAX_REGISTROS) registros.removeAt(0)
        }
        avisar()
    }

    /** Registra a partir de outra thread, passando pela thread principal. */
    fun registrarDeFora(texto: String) {
        principal.post { registrar(texto) }
    }

    fun registros(): List<Registro> = ArrayList(registros)

    /** Registra e junta os avisos às telas num único post na thread principal. */
    fun registrarRapido(texto: String) {
        val atual = registros.lastOrNull()
        if (atual != null && atual.texto == texto) atual.vezes++
        else {
            registros.add(Registro(formatoHora.format(Date()), texto))
            while (registros.size > MAX_REGISTROS) registros.removeAt(0)
        }
        if (avisoPendente) return
        avisoPendente = true
        principal.post(avisarDepois)
    }
    private var avisoPendente = false
    private val avisarDepois = Runnable { avisoPendente = false; avisar() }

    fun ouvir(ouvinte: () -> Unit) { ouvintes.add(ouvinte) }
    fun deixarDeOuvir(ouvinte: () -> Unit) { ouvintes.remove(ouvinte) }
    private fun avisar() { ArrayList(ouvintes).forEach { it() } }

    // ---- NFC desligado: guardar o pedido até o NFC ligar ----

    private var esperando: String? = null
    private var receptorNfc: android.content.BroadcastReceiver? = null
    private val fimDaEspera = Runnable {
        cancelarEspera()
        registrar("O NFC não foi ligado em 2 minutos: pedido cancelado.")
    }

    val aguardando: Boolean get() = esperando != null

    /** Guarda a URL com o NFC desligado e começa a transmitir quando ele ligar (até 2 min). */
    fun aguardarNfc(ctx: Context, urlValida: String) {
        val app = ctx.applicationContext.also { contexto = it }
        cancelarEspera()
        esperando = urlValida

        val receptor = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val estado = intent.getIntExtra(android.nfc.NfcAdapter.EXTRA_ADAPTER_STATE,
                                                android.nfc.NfcAdapter.STATE_OFF)
                if (estado != android.nfc.NfcAdapter.STATE_ON) return
                val adiada = esperando ?: return
                // Sem tela do app na frente, espera ela voltar (ver naFrente).
                if (telasNaFrente == 0) {
                    this@Transmissao.registrar("NFC ligado: a transmissão começa quando a tela do ee-cod TAP voltar.")
                    return
                }
                cancelarEspera()
                iniciar(app, adiada)
                this@Transmissao.registrar("NFC ligado: transmitindo.")
                vibrar(app, longArrayOf(0, 45))
            }
        }
        val filtro = android.content.IntentFilter(android.nfc.NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receptor, filtro, android.content.Context.RECEIVER_EXPORTED)
        } else {
            app.registerReceiver(receptor, filtro)
        }
        receptorNfc = receptor

        principal.postDelayed(fimDaEspera, 2 * 60_000L)
        registrar("NFC desligado: a transmissão começa quando o NFC ligar (até 2 min).")
    }

    fun cancelarEspera() {
        principal.removeCallbacks(fimDaEspera)
        esperando = null
        val receptor = receptorNfc ?: return
        receptorNfc = null
        try { contexto?.unregisterReceiver(receptor) } catch (_: IllegalArgumentException) { }
    }

    fun aviso(ctx: Context, texto: String) {
        Toast.makeText(ctx.applicationContext, texto, Toast.LENGTH_LONG).show()
    }

    /** Vibra com o padrão dado, se o aparelho tiver vibrador; falhas são ignoradas. */
    fun vibrar(ctx: Context, padrao: LongArray) {
        try {
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION") ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            } ?: return
            if (!v.hasVibrator()) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(padrao, -1))
            } else {
                @Suppress("DEPRECATION") v.vibrate(padrao, -1)
            }
        } catch (_: Exception) {
            // vibrador é opcional: falha aqui não interrompe quem chamou
        }
    }

    // ---- serviço do cartão: liga/desliga explícito ----

    fun servicoLigado(ctx: Context): Boolean {
        val pm = ctx.packageManager
        val cn = ComponentName(ctx, ServicoTagNdef::class.java)
        val estado = pm.getComponentEnabledSetting(cn)
        return estado == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }

    fun ligarServico(ctx: Context, ligar: Boolean) {
        val pm = ctx.packageManager
        val cn = ComponentName(ctx, ServicoTagNdef::class.java)
        val novo = if (ligar) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                   else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        if (pm.getComponentEnabledSetting(cn) != novo) {
            // DONT_KILL_APP: trocar o estado do componente não mata o processo.
            pm.setComponentEnabledSetting(cn, novo, PackageManager.DONT_KILL_APP)
        }
    }
}
