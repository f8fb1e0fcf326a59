/*
 * Draws a pulsing-ring indicator. Each `onDraw` computes the ring positions from the uptime clock
 * and then schedules the next frame, for as long as animation is allowed and the view is attached.
 * Setting `cor` or `animando` invalidates the view, which restarts the loop or leaves the rings
 * frozen in fixed positions.
 */
package ee.melvalio.tap.poc

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * Três anéis que saem de um disco translúcido no centro em direção à borda, apagando-se
 * pelo caminho, num ciclo que se repete.
 */
class OndasView(context: android.content.Context) : View(context) {
    var cor: Int = android.graphics.Color.parseColor("#00D4FF")
        set(valor) { field = valor; invalidate() }

    private val anel = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fundo = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val densidade = resources.displayMetrics.density

    var animando: Boolean = true
        set(valor) { field = valor; invalidate() }

    /** Anima só se `animando` estiver ligado e o sistema não tiver desligado as animações. */
    private fun podeAnimar(): Boolean =
        animando && (android.os.Build.VERSION.SDK_INT < 26 || android.animation.ValueAnimator.areAnimatorsEnabled())

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The outer radius leaves 2 dp inside the smaller half-dimension so the stroke is not
        // clipped; with a 100 px outer radius the inner one is 34 px.
        val raioFora = minOf(cx, cy) - 2f * densidade
        val raioDentro = raioFora * 0.34f

        anel.strokeWidth = 2f * densidade
        // Disco translúcido no centro, na cor dos anéis.
        fundo.color = android.graphics.Color.argb(
            40, android.graphics.Color.red(cor), android.graphics.Color.green(cor), android.graphics.Color.blue(cor),
        )
        // The disk uses alpha 40 of 255 and is slightly larger than the inner radius, so the rings
        // emerge from under its edge.
        canvas.drawCircle(cx, cy, raioDentro * 1.05f, fundo)

        val agora = android.os.SystemClock.uptimeMillis()
        for (i in 0 until ONDAS) {
            // Cada onda deslocada de um terço do ciclo; parada, cada uma fica numa posição fixa.
            val t = if (podeAnimar()) {
                ((agora + CICLO_MS * i / ONDAS) % CICLO_MS).toFloat() / CICLO_MS
            } else {
                (i + 1f) / 4f
            }
            // t moves the ring linearly from the inner radius to the outer one; t 0.5 with radii
            // 34 and 100 gives 67.
            val raio = raioDentro + (raioFora - raioDentro) * t
            // Alpha drops from 150 to 0 as t grows, so t 0.89 gives about 16; coerceIn keeps the
            // value within the valid range.
            anel.color = android.graphics.Color.argb(
                (150 * (1f - t)).toInt().coerceIn(0, 255),
                android.graphics.Color.red(cor), android.graphics.Color.green(cor), android.graphics.Color.blue(cor),
            )
            canvas.drawCircle(cx, cy, raio, anel)
        }
        // Redrawing requests the next frame only while animating and attached, so a detached or
        // frozen view stops the loop by itself.
        if (podeAnimar() && isAttachedToWindow) postInvalidateOnAnimation()
    }

    companion object {
        private const val ONDAS = 3
        private const val CICLO_MS = 1800L
    }
}
