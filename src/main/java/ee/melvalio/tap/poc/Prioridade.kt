package ee.melvalio.tap.poc

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.os.Build

/**
 * Process-wide state shared by every screen: ultimoPreferir, oficialAplicada and
 * observacaoDesligadaPorNos are cleared only by the matching undo calls below.
 */
object Prioridade {

    /** AID do aplicativo NDEF atendido pelo ee-cod TAP. */
    const val AID_NDEF = "D2760000850101"

    /**
     * Renaming these keys drops saved choices back to their defaults: pause on, always-registered
     * off, official pause on.
     */
    private const val PREFS = "ee_tap"
    private const val CHAVE_PAUSAR = "pausar_leitura_v2"
    private const val CHAVE_SEMPRE = "servico_sempre_registrado"
    private const val CHAVE_OFICIAL = "pausa_oficial_15"

    fun pausarLeituraLigado(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CHAVE_PAUSAR, true)

    /** Diz se o Android já roteia o AID do NDEF para o serviço do ee-cod TAP. */
    fun rotaNoTap(ctx: Context, emulacao: CardEmulation?): Boolean = try {
        // A null emulacao or any exception reads as "not routed", so the watcher keeps retrying
        // instead of failing.
        if (emulacao != null) {
            emulacao.isDefaultServiceForAid(
                ComponentName(ctx, ServicoTagNdef::class.java), PROBE_AID)
        } else false
    } catch (_: Exception) { false }

    /** Liga e desliga a pausa da leitura na própria tela (chave salva). */
    fun definirPausarLeitura(ctx: Context, ligado: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(CHAVE_PAUSAR, ligado).apply()
    }
    fun servicoSempre(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CHAVE_SEMPRE, false)

    /** Salva se o serviço deve ficar sempre registrado. */
    fun definirServicoSempre(ctx: Context, ligado: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(CHAVE_SEMPRE, ligado).apply()

    /** Pausa oficial do Android 15 (SDK 35+); nasce ligada. */
    fun pausaOficial(ctx: Context): Boolean = Build.VERSION.SDK_INT >= 35 &&
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CHAVE_OFICIAL, true)

    /** No SDK 35+ a leitura só é pausada durante a transmissão. */
    fun pausaSoNaTransmissao(): Boolean = Build.VERSION.SDK_INT >= 35

    /**
     * Only takes effect on SDK 35+, because pausaOficial checks the SDK before reading the key.
     */
    fun definirPausaOficial(ctx: Context, ligado: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(CHAVE_OFICIAL, ligado).apply()

    /**
     * Same value as AID_NDEF. Route checks probe with it.
     */
    private const val PROBE_AID = AID_NDEF

    /** Último resultado de setPreferredService, para só registrar quando muda. */
    private var ultimoPreferir: Boolean? = null

    /**
     * True only when setPreferredService returned true. A null emulacao or an exception counts as
     * false.
     */
    fun preferir(tela: Activity, emulacao: CardEmulation?): Boolean {
        val ok = try {
            emulacao?.setPreferredService(tela, ComponentName(tela, ServicoTagNdef::class.java)) == true
        } catch (_: Exception) { false }
        // Logs only when the result changes, so the 150 ms retries don't flood the log. The first
        // call always logs, since ultimoPreferir starts null.
        if (ok != ultimoPreferir) {
            ultimoPreferir = ok
            Transmissao.registrar(
                "setPreferredService → ${if (ok) "true" else "false (o Android ainda não aceitou)"}")
        }
        return ok
    }

    /** Resumo do registro do serviço por AID, para diagnóstico. */
    fun descreverRegistro(ctx: Context, emulacao: CardEmulation?): String {
        val nos = ComponentName(ctx, ServicoTagNdef::class.java)
        return try {
            val aids = emulacao?.getAidsForService(nos, CardEmulation.CATEGORY_OTHER)
                ?.joinToString(", ") ?: "nenhum dinâmico, é o normal"
            // All queries share one try, so any failure replaces the whole summary with the
            // exception name.
            val temPorta = emulacao?.isDefaultServiceForAid(
                nos, "F04545434F44544150") == true
            "Registro do AID: categoria other = [$aids] · rota do $PROBE_AID no ee-cod TAP: " +
            "${emulacao?.isDefaultServiceForAid(nos, PROBE_AID) == true} · porta própria F04545434F44544150: $temPorta · preferência de tela aceita: " +
            "${emulacao?.categoryAllowsForegroundPreference(CardEmulation.CATEGORY_OTHER) == true}"
        } catch (e: Exception) {
            "Registro do AID: não deu para ler (${e.javaClass.simpleName})"
        }
    }

    /** Se a pausa oficial do Android 15 foi aplicada e precisa ser desfeita. */
    private var oficialAplicada = false

    /**
     * Pausa a leitura de tags do sistema e devolve o texto do que foi feito, para a tela exibir.
     */
    fun pausarLeitura(tela: Activity, nfc: NfcAdapter): String {
        val modo = ModoCompat.efetivo(tela)
        // A non-standard compatibility mode takes over. Its text gets a lowercase first letter to
        // match the other results, and proteger capitalises it again before logging.
        if (modo != ModoCompat.Modo.PADRAO) return ModoCompat.aplicar(tela, nfc)
            .replaceFirstChar { it.lowercase() }
        if (!pausarLeituraLigado(tela))
            return "leitura deste celular: ligada (opção desligada no Diagnóstico)"
        if (Build.VERSION.SDK_INT >= 35 && pausaOficial(tela)) {
            // Primeiro derruba o modo leitor, se a tela tinha um.
            try { nfc.disableReaderMode(tela) } catch (_: Exception) {}
            return try {
                // Sem tecnologia de leitura; a escuta fica como está.
                nfc.setDiscoveryTechnology(tela, 0, Int.MIN_VALUE)
                // Set only after the call succeeds, so retomarLeitura never resets a change that
                // didn't happen.
                oficialAplicada = true
                "leitura deste celular: pausada (jeito oficial do Android 15)"
            } catch (e: Exception) {
                "leitura deste celular: o aparelho recusou pausar (${e.javaClass.simpleName})"
            }
        }
        // The official pause may be left over from when the option was on. Undo it before falling
        // back, so both pauses don't stack.
        if (oficialAplicada && Build.VERSION.SDK_INT >= 35) {
            try { nfc.resetDiscoveryTechnology(tela) } catch (_: Exception) {}
            oficialAplicada = false
        }
        return try {
            // No technology flag is passed, so reader mode polls nothing and the empty callback
            // never has a tag.
            nfc.enableReaderMode(tela, { _ -> },
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null)
            "leitura deste celular: pausada (modo leitor sem tecnologia, Android " +
                "${Build.VERSION.RELEASE})"
        } catch (e: Exception) {
            "leitura deste celular: o aparelho recusou pausar (${e.javaClass.simpleName})"
        }
    }

    /** Linha de estado do modo de observação do NFC para a tela mostrar (vazia abaixo do SDK 35). */
    fun estadoObservacao(ctx: Context): String {
        // Empty means nothing to show; the same holds when there is no adapter.
        if (Build.VERSION.SDK_INT < 35) return ""
        return try {
            val adapter = NfcAdapter.getDefaultAdapter(ctx) ?: return ""
            if (!adapter.isObserveModeSupported())
                "Modo de observação do NFC: não existe neste aparelho."
            else if (adapter.isObserveModeEnabled())
                "Modo de observação do NFC: LIGADO (o chip só escuta)."
            else "Modo de observação do NFC: desligado (normal)."
        } catch (e: Exception) {
            "Modo de observação do NFC: não deu para ler (${e.javaClass.simpleName})."
        }
    }

    /** Desliga o modo de observação se estiver ligado e devolve o que fez (vazio se nada). */
    fun desligarObservacao(ctx: Context): String {
        if (Build.VERSION.SDK_INT < 35) return ""
        return try {
            val adapter = NfcAdapter.getDefaultAdapter(ctx) ?: return ""
            // Empty when unsupported or already off, so callers log only real changes.
            if (!adapter.isObserveModeSupported() || !adapter.isObserveModeEnabled()) return ""
            val ok = adapter.setObserveModeEnabled(false)
            // Set only on success, so restaurarObservacao re-enables only what this object turned
            // off.
            if (ok) { observacaoDesligadaPorNos = true
                      "Modo de observação do NFC estava ligado: desligado durante a transmissão." }
            else { "Modo de observação do NFC está ligado e o aparelho não deixou desligar." }
        } catch (e: Exception) { "Modo de observação do NFC: erro ao desligar (${e.javaClass.simpleName})." }
    }

    private var observacaoDesligadaPorNos = false
    fun restaurarObservacao(ctx: Context) {
        if (!observacaoDesligadaPorNos || Build.VERSION.SDK_INT < 35) return
        // Cleared before the call, so a failed re-enable is not retried.
        observacaoDesligadaPorNos = false
        try { NfcAdapter.getDefaultAdapter(ctx)?.setObserveModeEnabled(true) } catch (_: Exception) {}
    }

    /** Devolve a leitura de tags do sistema à tela. */
    fun retomarLeitura(tela: Activity, nfc: NfcAdapter?) {
        // Without an adapter nothing is undone, and oficialAplicada keeps its value.
        if (nfc == null) return
        if (ModoCompat.restaurar(tela, nfc))
            Transmissao.registrar("Compatibilidade: NFC devolvido como estava (resetDiscoveryTechnology).")
        // Always dropped, covering the reader-mode pause path.
        try { nfc.disableReaderMode(tela) } catch (_: Exception) {}
        // Devolve o que a pausa oficial do Android 15 cortou.
        if (oficialAplicada && Build.VERSION.SDK_INT >= 35) {
            oficialAplicada = false
            try { nfc.resetDiscoveryTechnology(tela) } catch (_: Exception) {}
        }
    }

    /** Restaura o modo de observação e solta o serviço preferido da tela. */
    fun soltarPreferido(tela: Activity, emulacao: CardEmulation?) {
        restaurarObservacao(tela)
        try { emulacao?.unsetPreferredService(tela) } catch (_: Exception) {}
    }

    /**
     * Releases the preference first, then gives reading back.
     */
    fun soltar(tela: Activity, nfc: NfcAdapter?, emulacao: CardEmulation?) {
        soltarPreferido(tela, emulacao)
        retomarLeitura(tela, nfc)
    }
}
