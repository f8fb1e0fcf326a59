/*
 * Builds vector paths as two parallel lists: ops holds one command letter per segment, and pts
 * holds the flat coordinates those segments consume. Builder methods append to both lists, move
 * the current cursor x,y, and return the same instance so calls can be chained. The companion
 * factories build sharp or rounded rectangles and circles. svg tokenizes an SVG path string with
 * the private Numeros reader and lowers relative, shorthand, quadratic and arc commands to plain
 * M, L, C and Z, reading the cursor as each segment's start, so commands must be applied in order.
 */
package ee.melvalio.tap.poc

/**
 * Construtor mínimo de caminhos vetoriais. Um caminho é uma lista de comandos
 * (M, L, C, Z) onde pontos de controle e pontos finais compartilham o mesmo array
 * de coordenadas.
 *
 * Além da construção manual, aceita a notação de caminho do SVG ([Caminho.svg]).
 */
class Caminho {
    /**
     * A reader must walk ops in order and take 2 floats for M or L, 6 for C and none for Z from
     * pts to stay aligned.
     */
    val ops = ArrayList<Char>()
    /**
     * Coordinates alternate x then y, so even indices are x values and odd indices are y values,
     * which mover relies on.
     */
    val pts = ArrayList<Float>()

    /** Posição corrente do cursor do caminho (após o último comando). */
    var x = 0f
        private set
    var y = 0f
        private set
    /**
     * Start of the current subpath, set only by ir and restored into x,y by fechar so later
     * relative commands start from there.
     */
    private var sx = 0f
    private var sy = 0f

    fun ir(px: Float, py: Float): Caminho {
        ops.add('M'); ponto(px, py); sx = px; sy = py; return this
    }

    fun reta(px: Float, py: Float): Caminho {
        ops.add('L'); ponto(px, py); return this
    }

    /** Curva cúbica até (px,py) com controles (cx1,cy1),(cx2,cy2). */
    fun curva(cx1: Float, cy1: Float, cx2: Float, cy2: Float, px: Float, py: Float): Caminho {
        // Control points go straight into pts, and only the endpoint passes through ponto, so the
        // cursor ends at (px,py).
        ops.add('C'); pts.add(cx1); pts.add(cy1); pts.add(cx2); pts.add(cy2); ponto(px, py); return this
    }

    /** Copia o caminho com todas as coordenadas escaladas e deslocadas. */
    fun mover(dx: Float, dy: Float, escala: Float = 1f): Caminho {
        val novo = Caminho()
        novo.ops.addAll(ops)
        // The scale is applied before the offset, so with escala 2, dx 1 and dy 5 the point (2,3)
        // becomes (5,11).
        for (i in pts.indices) novo.pts.add(pts[i] * escala + if (i % 2 == 0) dx else dy)
        return novo
    }

    /**
     * Z stores no coordinates; it only adds the letter and moves the cursor back to the subpath
     * start.
     */
    fun fechar(): Caminho {
        ops.add('Z'); x = sx; y = sy; return this
    }

    private fun ponto(px: Float, py: Float) { pts.add(px); pts.add(py); x = px; y = py }

    companion object {
        private const val K = 0.5522848f

        /** Retângulo com cantos arredondados opcionais (cx,cy canto sup-esquerdo). */
        fun retangulo(cx: Float, cy: Float, l: Float, a: Float, raio: Float = 0f): Caminho {
            // The radius is clamped to half the smaller side, so l=10, a=4, raio=5 gives r=2. Zero
            // or negative values take the sharp-corner branch.
            val r = minOf(raio, l / 2, a / 2)
            if (r <= 0f) {
                // Corners are visited from (cx,cy) across the width, then down the height, then
                // back.
                return Caminho().ir(cx, cy).reta(cx + l, cy).reta(cx + l, cy + a).reta(cx, cy + a).fechar()
            }
            // distância do ponto de controle até o vértice do canto
            val k = r * (1 - K)
            val c = Caminho()
            // The path starts just past the top-left rounding. Each side is a straight run
            // followed by a corner curve, and the last curve ends back at (cx+r, cy), so fechar
            // closes without a gap.
            c.ir(cx + r, cy)
            c.reta(cx + l - r, cy)
            c.curva(cx + l - k, cy, cx + l, cy + k, cx + l, cy + r)
            c.reta(cx + l, cy + a - r)
            c.curva(cx + l, cy + a - k, cx + l - k, cy + a, cx + l - r, cy + a)
            c.reta(cx + r, cy + a)
            c.curva(cx + k, cy + a, cx, cy + a - k, cx, cy + a - r)
            c.reta(cx, cy + r)
            c.curva(cx, cy + k, cx + k, cy, cx + r, cy)
            return c.fechar()
        }

        /** Círculo aproximado por quatro curvas cúbicas (cx,cy = centro). */
        fun circulo(cx: Float, cy: Float, r: Float): Caminho =
            retangulo(cx - r, cy - r, r * 2, r * 2, r)

        // ---------- notação SVG ----------

        /**
         * Interpreta um atributo `d` do SVG. Suporta M,m,L,l,H,h,V,v,C,c,S,s,Q,q,T,t,Z
         * e arcos elípticos (A/a) convertidos em cúbicas.
         */
        fun svg(d: String): Caminho {
            val c = Caminho()
            val n = Numeros(d)
            var cmd = ' '
            var pcmd = ' '
            var controleX = 0f // último ponto de controle da cúbica (para S)
            var controleY = 0f
            var qx = 0f // último ponto de controle da quadrática (para T)
            var qy = 0f
            while (n.temMais()) {
                // When no command letter is present, the previous command repeats, as in "L 1 2 3
                // 4".
                val t = n.comando() ?: cmd
                cmd = t
                val rel = t.isLowerCase()
                // Relative offsets use the cursor as it was before this command, so every number
                // pair in a command shares one base.
                val bx = if (rel) c.x else 0f
                val by = if (rel) c.y else 0f
                // After M, any implicit extra pairs are read as line-tos in the same relative or
                // absolute mode.
                when (t.uppercaseChar()) {
                    'M' -> { c.ir(bx + n.num(), by + n.num()); cmd = if (rel) 'l' else 'L' }
                    'L' -> c.reta(bx + n.num(), by + n.num())
                    'H' -> c.reta(bx + n.num(), c.y)
                    'V' -> c.reta(c.x, by + n.num())
                    'C' -> {
                        val x1 = bx + n.num(); val y1 = by + n.num()
                        val x2 = bx + n.num(); val y2 = by + n.num()
                        val x = bx + n.num(); val y = by + n.num()
                        c.curva(x1, y1, x2, y2, x, y)
                        controleX = x2; controleY = y2
                    }
                    'S' -> {
                        // The first control point reflects the previous second control point
                        // through the cursor only after C or S. For example, cursor (10,0) and
                        // previous control (8,2) give (12,-2); otherwise the cursor itself is
                        // used.
                        val x1 = if (pcmd in setOf('C', 'S')) 2 * c.x - controleX else c.x
                        val y1 = if (pcmd in setOf('C', 'S')) 2 * c.y - controleY else c.y
                        val x2 = bx + n.num(); val y2 = by + n.num()
                        val x = bx + n.num(); val y = by + n.num()
                        c.curva(x1, y1, x2, y2, x, y)
                        controleX = x2; controleY = y2
                    }
                    'Q' -> {
                        // The quadratic is converted to a cubic by placing each cubic control
                        // point two thirds of the way from an endpoint toward the quadratic
                        // control point.
                        val qcx = bx + n.num(); val qcy = by + n.num()
                        val x = bx + n.num(); val y = by + n.num()
                        // quadrática -> cúbica
                        val c1x = c.x + 2f / 3f * (qcx - c.x)
                        val c1y = c.y + 2f / 3f * (qcy - c.y)
                        val c2x = x + 2f / 3f * (qcx - x); val c2y = y + 2f / 3f * (qcy - y)
                        c.curva(c1x, c1y, c2x, c2y, x, y)
                        qx = qcx; qy = qcy
                    }
                    'T' -> {
                        val gx = c.x; val gy = c.y
                        // The quadratic control point is reflected only after Q or T. Storing
                        // qx,qy below lets a chain of T commands keep reflecting.
                        val qcx = if (pcmd in setOf('Q', 'T')) 2 * gx - qx else gx
                        val qcy = if (pcmd in setOf('Q', 'T')) 2 * gy - qy else gy
                        val x = bx + n.num(); val y = by + n.num()
                        val c1x = gx + 2f / 3f * (qcx - gx); val c1y = gy + 2f / 3f * (qcy - gy)
                        val c2x = x + 2f / 3f * (qcx - x); val c2y = y + 2f / 3f * (qcy - y)
                        c.curva(c1x, c1y, c2x, c2y, x, y)
                        qx = qcx; qy = qcy
                    }
                    'A' -> {
                        // Arco elíptico -> aproximação por cúbicas.
                        val rx = n.num(); val ry = n.num(); val rot = n.num()
                        // Each flag is one character, so packed input such as "0 11 5 5" still
                        // parses.
                        val grande = n.marca(); val varrer = n.marca()
                        val x = bx + n.num(); val y = by + n.num()
                        arco(c, rx, ry, rot, grande, varrer, x, y)
                    }
                    'Z' -> c.fechar()
                    else -> return c
                }
                // The uppercase letter is stored so the S and T checks ignore relative mode. After
                // Z, cmd is cleared, so bare numbers with no letter hit the else branch and end
                // parsing.
                pcmd = t.uppercaseChar()
                if (pcmd == 'Z') cmd = ' '
            }
            return c
        }

        /** Converte um arco elíptico SVG em uma sequência de curvas cúbicas. */
        private fun arco(
            c: Caminho, rxIn: Float, ryIn: Float, angulo: Float, grande: Boolean,
            varrer: Boolean, x: Float, y: Float,
        ) {
            // This converts the endpoint form to a centre and an angle range, then emits cubics.
            val x0 = c.x.toDouble(); val y0 = c.y.toDouble()
            val x1 = x.toDouble(); val y1 = y.toDouble()
            var rx = Math.abs(rxIn).toDouble(); var ry = Math.abs(ryIn).toDouble()
            // A zero radius degrades the arc to a straight line.
            if (rx == 0.0 || ry == 0.0) { c.reta(x, y); return }
            val phi = Math.toRadians(angulo.toDouble())
            val cosphi = Math.cos(phi); val sinphi = Math.sin(phi)
            // The half-difference vector is rotated into the ellipse's unrotated frame.
            val dx2 = (x0 - x1) / 2.0; val dy2 = (y0 - y1) / 2.0
            val x1p = cosphi * dx2 + sinphi * dy2
            val y1p = -sinphi * dx2 + cosphi * dy2
            val lam = x1p * x1p / (rx * rx) + y1p * y1p / (ry * ry)
            // When lam > 1 the radii are too small to reach both points, so they are scaled up
            // until the ellipse just passes through them.
            if (lam > 1.0) { rx *= Math.sqrt(lam); ry *= Math.sqrt(lam) }
            val den = rx * rx * y1p * y1p + ry * ry * x1p * x1p
            val num = rx * rx * ry * ry - den
            // den is zero only when the start equals the end, and then nothing is emitted.
            if (den == 0.0) return
            // Of the two possible centres, the sign picks the one that matches the flag
            // combination.
            val sig = if (grande == varrer) -1.0 else 1.0
            // The clamp to 0 absorbs rounding that would make num/den slightly negative after the
            // radii were scaled.
            val coef = sig * Math.sqrt(maxOf(0.0, num / den))
            val cxp = coef * rx * y1p / ry
            val cyp = -coef * ry * x1p / rx
            val cx = cosphi * cxp - sinphi * cyp + (x0 + x1) / 2.0
            val cy = sinphi * cxp + cosphi * cyp + (y0 + y1) / 2.0
            // Signed angle from u to v: acos gives the size, the cross product's sign gives the
            // direction, and coerceIn keeps acos inside its domain.
            val vec = { ux: Double, uy: Double, vx: Double, vy: Double ->
                val dot = ux * vx + uy * vy
                val len = Math.sqrt(ux * ux + uy * uy) * Math.sqrt(vx * vx + vy * vy)
                var ang = Math.acos((dot / len).coerceIn(-1.0, 1.0))
                if (ux * vy - uy * vx < 0) ang = -ang
                ang
            }
            val th1 = vec(1.0, 0.0, (x1p - cxp) / rx, (y1p - cyp) / ry)
            var dth = vec((x1p - cxp) / rx, (y1p - cyp) / ry, (-x1p - cxp) / rx, (-y1p - cyp) / ry)
            // The sweep flag forces the direction, adding or removing a full turn when the raw
            // angle points the other way.
            if (!varrer && dth > 0) dth -= 2 * Math.PI
            if (varrer && dth < 0) dth += 2 * Math.PI
            // Each segment spans at most a quarter turn, so dth = π gives 2 segments. The epsilon
            // keeps an exact quarter turn at 1.
            val segs = Math.ceil(Math.abs(dth) / (Math.PI / 2) - 1e-9).toInt().coerceAtLeast(1)
            val delta = dth / segs
            // Tangent handle length for a unit-circle arc of angle delta.
            val t = Math.tan(delta / 4) * (4.0 / 3.0)
            for (i in 0 until segs) {
                val a1 = th1 + i * delta
                val a2 = a1 + delta
                // Each control point lies on the tangent at its endpoint, offset by t along the
                // direction of travel.
                val k1x = Math.cos(a1) - Math.sin(a1) * t
                val k1y = Math.sin(a1) + Math.cos(a1) * t
                val k2x = Math.cos(a2) + Math.sin(a2) * t
                val k2y = Math.sin(a2) - Math.cos(a2) * t
                // curva cúbica no círculo unitário, transformada de volta por
                // escala, rotação e centro.
                val fx = { px: Double, py: Double ->
                    (cosphi * rx * px - sinphi * ry * py + cx).toFloat()
                }
                val fy = { px: Double, py: Double ->
                    (sinphi * rx * px + cosphi * ry * py + cy).toFloat()
                }
                c.curva(
                    fx(k1x, k1y), fy(k1x, k1y),
                    fx(k2x, k2y), fy(k2x, k2y),
                    fx(Math.cos(a2), Math.sin(a2)), fy(Math.cos(a2), Math.sin(a2)),
                )
            }
        }
    }

    /** Leitor tolerante de números/comandos do atributo `d`. */
    private class Numeros(private val texto: String) {
        /**
         * Read position in texto, shared by all readers and only ever moving forward.
         */
        private var i = 0

        private fun pular() {
            // Commas count as whitespace, so "1,2" and "1 2" parse the same.
            while (i < texto.length && (texto[i].isWhitespace() || texto[i] == ',')) i++
        }

        fun temMais(): Boolean { pular(); return i < texto.length }

        /**
         * Returns null without consuming anything when a number comes next, so the caller repeats
         * the last command.
         */
        fun comando(): Char? {
            pular()
            // Um símbolo que não começa número é lido como comando desconhecido e encerra a leitura.
            return if (i < texto.length && !texto[i].isDigit() && texto[i] !in "+-.") texto[i++] else null
        }

        /** Bandeira do arco (um dígito só, sem separador obrigatório). */
        fun marca(): Boolean { pular(); return i < texto.length && texto[i++] == '1' }

        /**
         * Reads the longest number-like run. A second '.' ends the number, so "1.5.5" yields 1.5
         * and then .5.
         */
        fun num(): Float {
            pular()
            val ini = i
            if (i < texto.length && (texto[i] == '-' || texto[i] == '+')) i++
            var ponto = false
            while (i < texto.length) {
                val ch = texto[i]
                when {
                    ch.isDigit() -> i++
                    ch == '.' && !ponto -> { ponto = true; i++ }
                    ch == 'e' || ch == 'E' -> {
                        // expoente só vale depois de algo já lido
                        if (i <= ini) break
                        i++; if (i < texto.length && (texto[i] == '-' || texto[i] == '+')) i++
                    }
                    else -> break
                }
            }
            // An empty or malformed run, including reading past the end of the input, yields 0f.
            return texto.substring(ini, i).toFloatOrNull() ?: 0f
        }
    }
}
