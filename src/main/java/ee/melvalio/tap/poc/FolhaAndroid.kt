/*
 * Implements Folha on an Android Canvas. Each Caminho is rebuilt as a Path, and each fill or
 * stroke first sets up one shared Paint from a Pintura: a tiled trama shader, a solid color or a
 * linear gradient. Text uses a second shared Paint whose Typeface is cached per Letra in the
 * companion, across all instances. Every call overwrites the state left by the previous one, so
 * tracar sets its stroke fields after pintar. cortar wraps its block in a canvas save and restore.
 */
package ee.melvalio.tap.poc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface

/**
 * Uma [Folha] sobre android.graphics.
 *
 * A trama é feita em pixels pela classe [Trama] e espichada num [BitmapShader].
 */
class FolhaAndroid(
    private val canvas: Canvas,
    ctx: Context,
    private val logo: Bitmap?,
    /** Escala da trama. */
    private val escala: Float = 4f,
) : Folha {

    private val app = ctx.applicationContext
    private val tinta = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val escrita = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG).apply {
        hinting = Paint.HINTING_OFF
    }

    companion object {
        /**
         * Keyed by Letra, so each Typeface is built once while the class is loaded, fallback
         * included.
         */
        private val fontes = HashMap<Letra, Typeface>()

        /**
         * Loads fontes/<arquivo> from assets; if that throws, it uses the default face, normal for
         * MEDIA and bold otherwise, and caches that too, so a failed asset is not retried.
         */
        fun fonte(ctx: Context, letra: Letra): Typeface {
            return fontes.getOrPut(letra) {
                try {
                    Typeface.createFromAsset(ctx.applicationContext.assets, "fontes/${letra.arquivo}")
                } catch (e: Exception) {
                    Typeface.create(Typeface.DEFAULT, if (letra == Letra.MEDIA) Typeface.NORMAL else Typeface.BOLD)
                }
            }
        }

        /** O sombreado espichado da trama, numa escala. */
        fun carbono(escala: Float): Shader {
            // The tile is a tile-by-tile ARGB_8888 bitmap taken from Trama.pontos.
            val tile = Trama.tamanho(escala)
            val sombra = BitmapShader(
                Bitmap.createBitmap(Trama.pontos(tile), tile, tile, Bitmap.Config.ARGB_8888),
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT,
            )
            // Espicha o tile até 48px.
            val s = 48f / tile
            // s = 48 / tile, so each tile covers 48 px whatever its size; a 12 px tile gives s =
            // 4.
            sombra.setLocalMatrix(Matrix().apply { setScale(s, s) })
            return sombra
        }
    }

    /**
     * Walks ops with one cursor into pts: M and L read two values, C reads six, Z reads none, and
     * other characters are skipped without reading. For example, "MLZ" needs exactly four values.
     */
    private fun forma(c: Caminho): Path {
        val p = Path()
        var i = 0
        val pt = c.pts
        for (op in c.ops) {
            when (op) {
                'M' -> { p.moveTo(pt[i++], pt[i++]) }
                'L' -> { p.lineTo(pt[i++], pt[i++]) }
                'C' -> { p.cubicTo(pt[i++], pt[i++], pt[i++], pt[i++], pt[i++], pt[i++]) }
                'Z' -> p.close()
            }
        }
        return p
    }

    /** Aplica a pintura na tinta única do instrumento. */
    private fun pintar(p: Pintura): Paint {
        // Reset on every call so that a STROKE left by tracar does not reach preencher.
        tinta.style = Paint.Style.FILL
        // Filtering is on only for trama, whose tile is scaled up by the shader matrix.
        tinta.isFilterBitmap = p.trama
        if (p.trama) {
            // The shader supplies the colors; opaque black keeps the paint alpha from fading them.
            tinta.color = Color.BLACK
            tinta.shader = carbono(escala)
            return tinta
        }
        if (p.lisa) {
            // The shader is cleared, or a previous gradient or trama would hide the solid color,
            // which is taken from cores[0] only.
            tinta.shader = null
            tinta.color = p.cores[0]
            return tinta
        }
        tinta.color = Color.BLACK
        // CLAMP extends the end colors past (x0,y0) and (x1,y1).
        tinta.shader = LinearGradient(
            p.x0, p.y0, p.x1, p.y1, p.cores, p.paradas, Shader.TileMode.CLAMP,
        )
        return tinta
    }

    override fun preencher(c: Caminho, p: Pintura) {
        canvas.drawPath(forma(c), pintar(p))
    }

    override fun tracar(c: Caminho, espessura: Float, p: Pintura) {
        // pintar resets the style to FILL, so these stroke settings must follow it.
        val tinta = pintar(p)
        tinta.style = Paint.Style.STROKE
        tinta.strokeWidth = espessura
        tinta.strokeCap = Paint.Cap.ROUND
        tinta.strokeJoin = Paint.Join.ROUND
        canvas.drawPath(forma(c), tinta)
    }

    private fun caneta(tamanho: Float, letra: Letra) = escrita.apply {
        typeface = fonte(app, letra)
        textSize = tamanho
    }

    override fun texto(s: String, x: Float, base: Float, tamanho: Float, letra: Letra, espaco: Float, cor: Int) {
        val tinta = caneta(tamanho, letra)
        tinta.color = cor
        // A zero gap draws the string in one call, keeping the font's own spacing.
        if (espaco == 0f) {
            canvas.drawText(s, x, base, tinta)
            return
        }
        // Entre-glifo dá o passo — feito à mão, glifo a glifo.
        var cx = x
        for (ch in s) {
            val g = ch.toString()
            canvas.drawText(g, cx, base, tinta)
            cx += tinta.measureText(g) + espaco * tamanho
        }
    }

    override fun medir(s: String, tamanho: Float, letra: Letra, espaco: Float): Float {
        val tinta = caneta(tamanho, letra)
        if (espaco == 0f) return tinta.measureText(s)
        // Matches texto: there are s.length − 1 gaps, since the gap after the last glyph takes no
        // space.
        var largura = espaco * tamanho * (s.length - 1)
        for (ch in s) largura += tinta.measureText(ch.toString())
        return largura
    }

    override fun logo(cx: Float, cy: Float, raio: Float): Boolean {
        val b = logo ?: return false
        // Center-crop: the shorter side is scaled to the diameter. For a 200×100 bitmap with raio
        // 25, menor = 100 and s = 0.5. The bitmap shifts by (−50, 0), so its middle square becomes
        // 50×50 at (cx−25, cy−25).
        val menor = minOf(b.width, b.height)
        val s = raio * 2f / menor

        // Recorte circular de fato.
        val pincel = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val shader = BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val matriz = Matrix()
        matriz.setTranslate(-(b.width - menor) / 2f, -(b.height - menor) / 2f)
        matriz.postScale(s, s)
        matriz.postTranslate(cx - raio, cy - raio)
        shader.setLocalMatrix(matriz)
        pincel.shader = shader
        // Drawing a circle with the shader paints only the disc, which gives the round crop
        // without clipPath.
        canvas.drawCircle(cx, cy, raio, pincel)
        return true
    }

    override fun cortar(c: Caminho, dentro: () -> Unit) {
        // restoreToCount also undoes any saves that dentro leaves open.
        val salvo = canvas.save()
        canvas.clipPath(forma(c))
        dentro()
        canvas.restoreToCount(salvo)
    }
}
