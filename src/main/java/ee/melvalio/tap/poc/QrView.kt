/*
 * Draws a square view with a blurred gradient halo and a thinner gradient ring around a rounded
 * white card, and a grid of boolean modules painted as squares on the card. A placeholder grid is
 * built once and drawn faint until mostrar supplies a new grid. The new grid then spreads out from
 * the center, with its progress computed in onDraw from the time mostrar was called. onSizeChanged
 * must run before drawing so the ring and halo have sweep shaders centered on the view. onDraw
 * keeps requesting frames while a reveal is unfinished or while transmitindo is on, unless system
 * animators are disabled.
 */
package ee.melvalio.tap.poc

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.os.Build
import android.os.SystemClock
import android.view.View
import kotlin.math.hypot
import kotlin.math.sin

/**
 * QR Code desenhado à mão em vetores: módulos do código + cartão branco +
 * anel de gradiente + glow que respira enquanto transmite (desliga quando as
 * animações do sistema estão desligadas).
 */
class QrView(context: Context) : View(context) {

    private val density = resources.displayMetrics.density

    /**
     * The faint placeholder grid, which is also drawn beneath a new grid until that grid's reveal
     * finishes.
     */
    private val fundo: Array<BooleanArray> = QrCodigo.gerar("https://app.example")
    /**
     * Null means no real code is set, so only the placeholder is drawn.
     */
    private var atual: Array<BooleanArray>? = null

    private val cartao = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val modulo = Paint().apply { color = Color.parseColor("#0A1022") }
    private val apagado = Paint().apply { color = Color.parseColor("#0A1022"); alpha = 20 }
    private val anel = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    init {
        // Camada em software para o BlurMaskFilter do halo funcionar
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * Uptime in milliseconds of the last mostrar call; onDraw subtracts it from the current time
     * to get reveal progress.
     */
    private var inicioForma = 0L

    /** Quando true, o glow respira. */
    var transmitindo = false
        set(valor) { field = valor; invalidate() }

    /** O anel fica mais grosso e brilhante quando em destaque. */
    var destacado = false
        set(valor) { if (field != valor) { field = valor; invalidate() } }

    /**
     * Troca a forma do QR com animação que se espalha do centro pra borda, em
     * ~520ms. Passar null volta pro padrão apagado.
     */
    fun mostrar(texto: String?) {
        atual = texto?.let { QrCodigo.gerar(it) }
        inicioForma = SystemClock.uptimeMillis()
        invalidate()
    }

    /**
     * ValueAnimator.areAnimatorsEnabled does not exist below API 26, so older devices are treated
     * as having animations on.
     */
    private fun animacoesLigadas(): Boolean =
        Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()

    override fun onMeasure(larguraSpec: Int, alturaSpec: Int) {
        val lado = MeasureSpec.getSize(larguraSpec)   // quadrado com a largura disponível
        setMeasuredDimension(lado, lado)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val cores = intArrayOf(
            Color.parseColor("#FD5101"), // laranja
            Color.parseColor("#00D4FF"), // ciano
            Color.parseColor("#2F7BFF"), // azul
            Color.parseColor("#00D4FF"), // ciano
            Color.parseColor("#FD5101"), // (fecha o loop do gradiente)
        )
        val cx = w / 2f; val cy = h / 2f
        anel.shader = SweepGradient(cx, cy, cores, null)
        halo.shader = SweepGradient(cx, cy, cores, null)
        // Blur radius of 10dp, which relies on the software layer set in init to render.
        halo.maskFilter = BlurMaskFilter(10 * density, BlurMaskFilter.Blur.NORMAL)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val tam = width.toFloat()
        val margem = 14 * density       // respiro entre o anel e o cartão
        val raio = 30 * density         // arredondamento do cartão

        val agora = SystemClock.uptimeMillis()

        // Anel de gradiente + glow que respira quando transmitindo
        val folga = 7f
        // The ring rectangle extends 7dp beyond the card on every side, and its corner radius
        // grows by the same 7dp so the ring stays concentric with the card.
        val fileteAnel = RectF(
            margem - folga * density, margem - folga * density,
            tam - margem + folga * density, tam - margem + folga * density,
        )
        // A sine pulse from 0 to 1 with a 2200 ms period: at agora % 2200 = 550 it is 1, and at
        // 1650 it is 0.
        val respira = if (transmitindo && animacoesLigadas()) {
            (0.5 + 0.5 * sin(((agora % 2200).toDouble() / 2200.0) * 2 * Math.PI)).toFloat()
        } else 0f
        // Espessura do halo: maior em destaque
        val espessuraHalo = if (destacado) 11 else 6
        halo.strokeWidth = espessuraHalo * density
        // When highlighted, alpha pulses between 190 and 255 (a fixed 190 if not transmitting);
        // when idle it is 70; when transmitting it pulses between 90 and 210.
        halo.alpha = if (destacado) (190 + 65 * respira).toInt()
        else if (!transmitindo) 70 else (90 + 120 * respira).toInt()
        canvas.drawRoundRect(fileteAnel, raio + folga * density, raio + folga * density, halo)
        anel.strokeWidth = (if (destacado) 4 else 2) * density
        anel.alpha = 230
        canvas.drawRoundRect(fileteAnel, raio + folga * density, raio + folga * density, anel)

        // Cartão branco
        val cartaoRect = RectF(margem, margem, tam - margem, tam - margem)
        canvas.drawRoundRect(cartaoRect, raio, raio, cartao)

        val forma = atual
        // Reveal progress from 0 to 1; for example, 260 ms after mostrar it is 0.5. With no grid,
        // or with animations off, it is 1 at once.
        val f = if (forma == null || !animacoesLigadas()) 1f
        else ((agora - inicioForma) / 520f).coerceIn(0f, 1f)

        // The placeholder stays visible until the reveal completes, so new modules appear over it
        // rather than over a blank card.
        if (forma == null || f < 1f) desenharQr(canvas, cartaoRect, fundo, apagado, 1f)
        if (forma != null) {
            desenharQr(canvas, cartaoRect, forma, modulo, f)
            if (f < 1f) postInvalidateOnAnimation()
        }

        if (transmitindo && animacoesLigadas()) postInvalidateOnAnimation()
    }

    private fun desenharQr(canvas: Canvas, cartaoRect: RectF, q: Array<BooleanArray>, tinta: Paint, f: Float) {
        val quiet = 3
        val n = q.size
        // Cell size is the card width divided by n plus a 3-cell quiet zone on each side, floored
        // to whole pixels and at least 1; a 600px card with n = 25 gives floor(600/31) = 19px.
        val passo = kotlin.math.floor(cartaoRect.width() / (n + 2 * quiet)).coerceAtLeast(1f)
        // Centers the n*passo square on the card, so the pixels lost to flooring are split evenly
        // between both sides.
        val offX = cartaoRect.centerX() - n * passo / 2f
        val offY = cartaoRect.centerY() - n * passo / 2f
        val centro = (n - 1) / 2f
        // Distance from the center to a corner cell; a module is drawn only if its distance from
        // the center is at most maxDist * f, so every module qualifies at f = 1.
        val maxDist = hypot(centro, centro)
        for (y in 0 until n) for (x in 0 until n) {
            if (!q[y][x]) continue
            if (f < 1f) {
                val dx = x - centro; val dy = y - centro
                if (hypot(dx, dy) > maxDist * f) continue
            }
            val cx = offX + x * passo
            val cy = offY + y * passo
            canvas.drawRect(cx, cy, cx + passo, cy + passo, tinta)
        }
    }
}
