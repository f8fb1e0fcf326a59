/*
 * Fills the whole view with a dark blue radial gradient, then draws two rotated arcs. Each arc is
 * drawn twice: a wide blurred stroke, then a thin sharp stroke on top. The gradient and blur
 * depend on size and density, so they are built in onSizeChanged. onDraw only sets stroke widths
 * and colors and draws. All arc geometry is a fraction of the view's larger side, so the layout
 * scales with the view.
 */
package ee.melvalio.tap.poc

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.max

/** O papel de parede do app: gradiente radial azul + lóbulos com brilho, feito à mão. */
class FundoEecodView(context: Context) : View(context) {
    private val tinta = Paint(Paint.ANTI_ALIAS_FLAG)
    private val luz = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val brilho = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val density = resources.displayMetrics.density

    init { setLayerType(LAYER_TYPE_SOFTWARE, null) } // necessário para o BlurMaskFilter

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A view with a zero side gets no shader, and tinta stays plain until a real size arrives.
        if (w == 0 || h == 0) return
        // On a 1080×1920 view, the gradient is centered at (540, 768) with a radius of 1497.6.
        // CLAMP gives the corners past that radius the last color.
        tinta.shader = RadialGradient(
            w * 0.5f, h * 0.40f, max(w, h) * 0.78f,
            intArrayOf(
                Color.parseColor("#14468F"), Color.parseColor("#0B2C68"),
                Color.parseColor("#061A42"), Color.parseColor("#030C22"),
                Color.parseColor("#020617")
            ),
            floatArrayOf(0f, 0.30f, 0.58f, 0.84f, 1f),
            Shader.TileMode.CLAMP
        )
        // The blur radius is 18 dp, slightly more than the 16 dp glow width set in onDraw.
        brilho.maskFilter = BlurMaskFilter(18 * density, BlurMaskFilter.Blur.NORMAL)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val W = width.toFloat(); val H = height.toFloat()
        canvas.drawRect(0f, 0f, W, H, tinta)

        val maior = max(W, H)
        // Arco superior: difuso pelo brilho e definido por cima.
        val arco = maior * 0.46f
        // With maior = 1920, the oval spans from (−1190.4, −307.2) to (2073.6, 883.2), reaching
        // beyond the left and top edges.
        val sup = RectF(-maior * 0.62f, -maior * 0.16f, maior * 1.08f, arco)
        canvas.save()
        // Rotates around the oval's center; the save and restore keep the rotation off the lower
        // arc.
        canvas.rotate(-26f, sup.centerX(), sup.centerY())
        brilho.strokeWidth = 16 * density
        brilho.color = Color.argb(46, 90, 170, 255)
        // Angles run clockwise from 3 o'clock, so 18° to 162° traces the bottom of the rotated
        // oval.
        canvas.drawArc(sup, 18f, 144f, false, brilho)
        luz.strokeWidth = 2 * density
        luz.color = Color.argb(84, 130, 195, 255)
        canvas.drawArc(sup, 18f, 144f, false, luz)
        canvas.restore()

        // Arco inferior-direito.
        val baseX = W + maior * 0.66f
        val baseY = H + arco
        val inf = RectF(baseX - maior * 1.5f, baseY - maior * 0.74f, baseX, baseY)
        canvas.save()
        canvas.rotate(-17f, inf.centerX(), inf.centerY())
        // The glow still has the 16 dp width set for the upper arc, and luz keeps 2 dp.
        brilho.color = Color.argb(46, 80, 160, 255)
        // 198° to 342° traces the top of this oval.
        canvas.drawArc(inf, 198f, 144f, false, brilho)
        luz.color = Color.argb(77, 120, 185, 255)
        canvas.drawArc(inf, 198f, 144f, false, luz)
        canvas.restore()
    }
}
