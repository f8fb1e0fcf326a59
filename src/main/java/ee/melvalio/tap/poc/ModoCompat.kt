/*
 * Keeps the user's emulation compatibility mode in shared preferences and puts it into effect
 * through the NFC adapter's discovery technology. `escolher` saves the mode and `escolhido` reads
 * it back. `efetivo` forces the default below API 35, and `aplicar` uses that result, remembering
 * the activity it applied the mode to. `restaurar` resets discovery only for that same activity,
 * so it must follow `aplicar` on the same screen. A later `aplicar` from another activity replaces
 * the remembered one.
 */
package ee.melvalio.tap.poc

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.os.Build

/**
 * Modos de compatibilidade de emulação. Por padrão o app deixa o Android escolher como responder
 * ao outro celular (modo NFC padrão). Os outros modos limitam a escuta a NFC-A, NFC-B ou às duas.
 *
 * Usa `NfcAdapter.setDiscoveryTechnology` (API 35), que também desliga a leitura do app enquanto
 * o modo estiver aplicado. `restaurar` devolve a escuta ao padrão.
 */
object ModoCompat {

    /**
     * `chave` is the value saved in preferences, and `rotulo` is the text shown in messages.
     */
    enum class Modo(val chave: String, val rotulo: String) {
        PADRAO("padrao", "Modo NFC padrão"),
        SO_A("so_a", "Emulação só NFC-A"),
        SO_B("so_b", "Emulação só NFC-B"),
        A_E_B("a_e_b", "Emulação NFC-A + NFC-B"),
    }

    private const val PREFS = "ee_tap"
    private const val CHAVE = "modo_compat"

    /** O ajuste existe do API 35 em diante. */
    fun disponivel(): Boolean = Build.VERSION.SDK_INT >= 35

    fun escolhido(ctx: Context): Modo {
        val salvo = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(CHAVE, Modo.PADRAO.chave)
        // A missing or unknown saved key falls back to PADRAO instead of failing.
        return Modo.values().firstOrNull { it.chave == salvo } ?: Modo.PADRAO
    }

    fun escolher(ctx: Context, modo: Modo) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(CHAVE, modo.chave).apply()
    }

    /** Modo que de fato vale agora: abaixo do API 35 não existe nenhum ajuste. */
    fun efetivo(ctx: Context): Modo = if (disponivel()) escolhido(ctx) else Modo.PADRAO

    /** A activity em que o modo foi aplicado, ou null se nada foi aplicado. */
    private var aplicadoEm: Activity? = null

    /**
     * Coloca o ajuste em vigor. Texto vazio se nada mudou (modo padrão ou API abaixo de 35); senão
     * o modo aplicado, ou um aviso quando o aparelho recusa o modo escolhido.
     */
    fun aplicar(tela: Activity, nfc: NfcAdapter): String {
        val modo = efetivo(tela)
        // `efetivo` already returns PADRAO below API 35; the explicit version check also keeps the
        // API 35 calls below behind a direct guard.
        if (modo == Modo.PADRAO || Build.VERSION.SDK_INT < 35) return ""
        // Bits de escuta: 1 = NFC-A, 2 = NFC-B.
        val tecnologia = when (modo) {
            // The mode maps to listen bits: SO_A gives 1, SO_B gives 2, and A_E_B combines both
            // into 3.
            Modo.SO_A -> 1
            Modo.SO_B -> 2
            else -> 3
        }
        // Desliga o modo leitor antes de trocar a escuta.
        runCatching { nfc.disableReaderMode(tela) }
        return try {
            // Leitura 0: desligada.
            nfc.setDiscoveryTechnology(tela, 0, tecnologia)
            // The activity is stored only on success, so a refused mode never makes `restaurar`
            // act.
            aplicadoEm = tela
            "Compatibilidade: ${modo.rotulo} (leitura desligada; escuta 0x${tecnologia.toString(16)})."
        } catch (e: Exception) {
            // O aparelho recusou o modo.
            "Compatibilidade: o aparelho recusou ${modo.rotulo} (${e.javaClass.simpleName}: ${e.message ?: ""})."
        }
    }

    /**
     * Devolve a escuta ao padrão. Só atua quando foi esta activity quem aplicou o modo.
     * Devolve se a escuta foi restaurada.
     */
    fun restaurar(tela: Activity, nfc: NfcAdapter?): Boolean {
        // Identity comparison: only the exact activity instance that applied the mode can restore
        // it.
        if (aplicadoEm !== tela) return false
        if (Build.VERSION.SDK_INT < 35) return false
        // The record is cleared before the reset attempt, so a failed reset returns false and is
        // not retried later. With a null adapter the method only clears the record and reports
        // true.
        aplicadoEm = null
        if (nfc != null) {
            try {
                nfc.resetDiscoveryTechnology(tela)
            } catch (e: Exception) {
                return false
            }
        }
        return true
    }
}
