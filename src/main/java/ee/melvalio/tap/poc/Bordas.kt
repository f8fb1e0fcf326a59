package ee.melvalio.tap.poc

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.window.OnBackInvokedDispatcher

/**
 * Respeito às bordas do sistema e ao voltar do sistema.
 */
object Bordas {

    /**
     * Soma ao padding original da view as margens das barras do sistema e do
     * recorte da tela; a do topo só se [topo], e a do teclado só se [teclado].
     */
    fun respeitar(v: View, topo: Boolean = true, teclado: Boolean = false) {
        // The original padding is captured once, so repeated inset dispatches add to it rather
        // than accumulating.
        val esquerda = v.paddingLeft
        val alto = v.paddingTop
        val direita = v.paddingRight
        val baixo = v.paddingBottom
        v.setOnApplyWindowInsetsListener { alvo, bordas ->
            if (Build.VERSION.SDK_INT >= 30) {
                val barras = WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                // The ime inset is added only when teclado is true. The bottom padding then also
                // covers the keyboard height.
                val tipos = if (teclado) barras or WindowInsets.Type.ime() else barras
                val m = bordas.getInsets(tipos)
                alvo.setPadding(
                    esquerda + m.left,
                    alto + (if (topo) m.top else 0),
                    direita + m.right,
                    baixo + m.bottom,
                )
            } else {
                // On this path the teclado flag has no effect.
                @Suppress("DEPRECATION")
                alvo.setPadding(
                    esquerda + bordas.systemWindowInsetLeft,
                    alto + (if (topo) bordas.systemWindowInsetTop else 0),
                    direita + bordas.systemWindowInsetRight,
                    baixo + bordas.systemWindowInsetBottom,
                )
            }
            // The insets are returned unconsumed, so child views still receive them.
            bordas
        }
        // This forces a dispatch so the listener runs even if insets were already applied.
        v.requestApplyInsets()
    }

    /**
     * Registra [acao] para o voltar do sistema (a partir do SDK 33).
     */
    fun aoVoltar(tela: Activity, acao: () -> Unit) {
        // Below SDK 33 nothing is registered and acao is never called.
        if (Build.VERSION.SDK_INT < 33) return
        tela.onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT
        ) { acao() }
    }
}
