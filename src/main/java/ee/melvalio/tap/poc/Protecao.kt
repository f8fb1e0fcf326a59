/*
 * Protecao pauses system tag reading and claims NFC routing for one Activity while Transmissao
 * reports a transmission in progress. aoRetomar and aoPausar follow the screen's resume and pause.
 * proteger starts the vigia runnable on the main looper, which retries setPreferredService and
 * checks the AID route every 150 ms until both succeed or 6 s pass, calling aoMudar when the route
 * becomes ready or is given up. aoTerminar and reiniciar release the preference and, on SDK 35+,
 * the reading pause, then clear the flags so the next transmission starts fresh.
 */
package ee.melvalio.tap.poc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class Protecao(
    private val tela: Activity,
    private val nfc: NfcAdapter?,
    private val emulacao: CardEmulation?,
    private val aoMudar: () -> Unit,
) {
    /**
     * Set only when vigia reaches 6 s without a route; proteger and reiniciar clear it.
     */
    var semRota = false
        private set
    private var protegido = false
    private var leituraPausada = false
    private var preferido = false
    private var aFrente = false
    private val relogio = Handler(Looper.getMainLooper())
    private var inicio = 0L
    private var textoLeitura = ""

    fun aoRetomar() {
        aFrente = true
        Transmissao.naFrente(tela, true)
        // No Android 15+ a pausa só acontece durante a transmissão; nos demais vale sempre.
        if (!Prioridade.pausaSoNaTransmissao()) pausarLeitura()
        proteger()
    }

    fun aoPausar() {
        Transmissao.naFrente(tela, false)
        aFrente = false
        relogio.removeCallbacks(vigia)
        // Prioridade.soltar releases the preferred service and restores reading, so every flag is
        // cleared and the next aoRetomar applies everything again.
        Prioridade.soltar(tela, nfc, emulacao)
        leituraPausada = false
        protegido = false
        preferido = false
    }

    /** Pausa a leitura do sistema uma vez enquanto a tela está à frente. */
    fun pausarLeitura() {
        val adapter = nfc ?: return
        // leituraPausada keeps Prioridade.pausarLeitura to at most one call per foreground stay;
        // with the adapter disabled the flag stays false, so a later call can still pause.
        if (aFrente && !leituraPausada && adapter.isEnabled) {
            leituraPausada = true
            textoLeitura = Prioridade.pausarLeitura(tela, adapter)
        }
    }

    /** Começa a proteção da transmissão: pausa a leitura e inicia o vigia da rota. */
    fun proteger() {
        if (nfc == null) return
        // Once protegido is set, repeated calls do nothing until aoPausar or reiniciar clears it.
        if (!aFrente || !Transmissao.transmitindo || protegido) return
        pausarLeitura()
        protegido = true
        if (textoLeitura.isNotEmpty())
            Transmissao.registrar(textoLeitura.replaceFirstChar { it.uppercase() })
        semRota = false
        inicio = SystemClock.elapsedRealtime()
        // Removing before posting keeps a single vigia chain even if proteger runs again after a
        // reset.
        relogio.removeCallbacks(vigia)
        relogio.post(vigia)
    }

    private val vigia = object : Runnable {
        override fun run() {
            if (!aFrente || !Transmissao.transmitindo) return
            if (!preferido) {
                preferido = Prioridade.preferir(tela, emulacao)
                if (preferido) {
                    Transmissao.registrar("ee-cod TAP preferido sobre outros apps NFC: sim")
                    Prioridade.desligarObservacao(tela).takeIf { it.isNotEmpty() }
                        ?.let { Transmissao.registrar(it) }
                }
            }
            // For example, at 950 ms with the route ready and preferido true, the run stops below;
            // with preferido still false it keeps retrying.
            val tempo = SystemClock.elapsedRealtime() - inicio
            // A rota só é conferida depois de 800 ms.
            if (!Transmissao.rotaPronta && tempo >= 800 && Prioridade.rotaNoTap(tela, emulacao)) {
                Transmissao.marcarRotaPronta(tempo)
                Transmissao.vibrar(tela.applicationContext, longArrayOf(0, 45))
                aoMudar()
            }
            // Para só quando o serviço é preferido e a rota está pronta; senão tenta a cada 150 ms por até 6 s.
            if (preferido && Transmissao.rotaPronta) return
            if (tempo < 6000) {
                relogio.postDelayed(this, 150)
            } else if (!Transmissao.rotaPronta) {
                semRota = true
                Transmissao.registrar("O Android não passou a leitura ao ee-cod TAP em 6 s (outro app NFC na frente?).")
                aoMudar()
            }
        }
    }

    fun aoTerminar() { if (protegido || preferido) reiniciar() }

    fun reiniciar() {
        relogio.removeCallbacks(vigia)
        if (protegido || preferido) Prioridade.soltarPreferido(tela, emulacao)
        // Below SDK 35 the pause lasts the whole foreground stay, so only aoPausar undoes it.
        if (Prioridade.pausaSoNaTransmissao() && leituraPausada) {
            Prioridade.retomarLeitura(tela, nfc)
            leituraPausada = false
        }
        protegido = false; preferido = false; semRota = false
    }
}
