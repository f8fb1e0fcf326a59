/*
 * Paints a round preview of an Especial style: an optional carbon texture, then a diagonal
 * gradient from its campo pairs drawn over the whole circle, and a thin translucent outline. One
 * Paint is reused, and its shader is swapped between passes.
 */
package ee.melvalio.tap.poc

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/**
 * Pré-visualização do estilo descrito por `Especial`: pinta a trama (quando
 * houver) e o degradê do descritor num círculo com contorno fino.
 */
class AmostraView(ctx: Context, private val estilo: Especial) : View(ctx) {
    private val tinta = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val contorno = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0x66FFFFFF
        strokeWidth = resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val tamanho = width.toFloat()
        val centro = tamanho / 2f
        if (estilo.trama) {
            // carbono desenhado em 88 unidades, escalado ao tamanho desta view
            tinta.shader = FolhaAndroid.carbono(tamanho / 88f)
            canvas.save()
            // With a width of 176 the factor is 2, so the 44-unit circle fills the view at radius
            // 88.
            canvas.scale(tamanho / 88f, tamanho / 88f)
            canvas.drawCircle(44f, 44f, 44f, tinta)
            canvas.restore()
        }
        val margem = tamanho * 0.12f
        // Colors and stops both come from campo, so the two arrays always match in length. CLAMP
        // fills the 12% margins with the end colors.
        tinta.shader = LinearGradient(
            margem, margem, tamanho - margem, tamanho - margem,
            estilo.campo.map { it.second.toInt() }.toIntArray(),
            estilo.campo.map { it.first.toFloat() }.toFloatArray(),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(centro, centro, centro, tinta)
        // The radius shrinks by half the stroke width so the ring stays inside the view bounds.
        canvas.drawCircle(centro, centro, centro - contorno.strokeWidth / 2f, contorno)
    }
}
