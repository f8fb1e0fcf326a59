package ee.melvalio.tap.poc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * View do cartão: desenha numa face (tamanho canónico, via [FolhaAndroid])
 * escalada para a largura da View, medindo-se pela proporção da face.
 */
class CartaoView(ctx: Context, face: Face) : View(ctx) {

    constructor(ctx: Context, emPe: Boolean) : this(ctx, if (emPe) Face.TELA else Face.FRENTE_DEITADO)

    var face: Face = face
        set(v) { if (field != v) { field = v; requestLayout(); invalidate() } }

    private var cartao: Cartao? = null
    private var logo: Bitmap? = null

    fun mostrar(c: Cartao, l: Bitmap?) {
        cartao = c; logo = l
        contentDescription = face.descricao + ": " + c.nome
        invalidate()
    }

    override fun onMeasure(larguraSpec: Int, alturaSpec: Int) {
        val ratio = face.l / face.a
        val largura = minOf(
            (if (MeasureSpec.getMode(larguraSpec) == MeasureSpec.UNSPECIFIED) 536870911 else MeasureSpec.getSize(larguraSpec)).toFloat(),
            (if (MeasureSpec.getMode(alturaSpec) == MeasureSpec.UNSPECIFIED) 536870911 else MeasureSpec.getSize(alturaSpec)) * ratio
        )
        setMeasuredDimension(largura.toInt(), (largura / ratio).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val c = cartao ?: return
        // A face é desenhada no seu tamanho canónico e escalada para a largura da View.
        val escala = width / face.l
        val save = canvas.save()
        canvas.scale(escala, escala)
        val folha = FolhaAndroid(canvas, context, logo, escala)
        face.desenhar(canvas, folha, c)
        canvas.restoreToCount(save)
    }
}
