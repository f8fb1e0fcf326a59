package ee.melvalio.tap.poc

/**
 * O desenho do cartão, só pela [Folha]: a mesma pintura serve à tela, ao PNG e aos PDFs.
 * Unidades das faces: em pé 600 x 1008, deitado 900 x 500.
 */
object CartaoDesenho {
    private const val L_PE = 600f
    private const val A_PE = 1008f
    private const val L_DEITADO = 900f
    private const val A_DEITADO = 500f
    private const val BRANCO = 0xFFFFFFFF.toInt()
    private const val ESCURO = 0xFF14181D.toInt()

    /** Frente do cartão em pé; [sobra] estende o fundo do cartão acima e abaixo (sangria). */
    fun emPe(f: Folha, c: Cartao, sobra: Float = 0f) {
        val forma = Caminho.retangulo(0f, -sobra, L_PE, A_PE + 2 * sobra, if (sobra == 0f) 36f else 0f)
        val topo = 440f
        val colorido = c.modelo == Cartao.Modelo.TOPO_ESCURO
        f.cortar(forma) {
            f.preencher(forma, Pintura(intArrayOf(BRANCO)))
            if (colorido) campo(f, c, Caminho.retangulo(0f, -sobra, L_PE, topo + sobra), 0f, -sobra, L_PE, topo)
            else campo(f, c, Caminho.retangulo(0f, topo - 14f, L_PE, 14f), 0f, topo, L_PE, topo, faixa = true)
            val letras = if (colorido) sobreCampo(c) else tintaEscura(c)
            selo(f, c, L_PE / 2, 150f, 92f, colorido)
            escrever(f, c.nome, L_PE / 2, 318f, 54f, Letra.FORTE, 540f, letras)
            escrever(f, c.profissao, L_PE / 2, 370f, 30f, Letra.MEDIA, 540f, letras)
            contatos(f, c, 56f, 500f, 488f, 62f, 28f)
            qr(f, c.url, 175f, 680f, 250f)
            escrever(f, c.url.removePrefix("https://"), L_PE / 2, 972f, 24f, Letra.NEGRITO, 540f, tintaEscura(c))
        }
    }

    /** Fundo do cartão em pé: o campo de cor, o logo (ou as iniciais) e o nome. */
    fun fundoPe(f: Folha, c: Cartao, sobra: Float = 0f) {
        val forma = Caminho.retangulo(0f, -sobra, L_PE, A_PE + 2 * sobra, if (sobra == 0f) 36f else 0f)
        campo(f, c, forma, 0f, -sobra, L_PE, A_PE + sobra)
        selo(f, c, L_PE / 2, 420f, 130f, true)
        escrever(f, c.nome, L_PE / 2, 660f, 54f, Letra.FORTE, 520f, sobreCampo(c))
    }

    /** Frente do cartão deitado; [tela] arredonda os cantos (na impressão o corte é reto). */
    fun deitado(f: Folha, c: Cartao, tela: Boolean) {
        val forma = Caminho.retangulo(0f, 0f, L_DEITADO, A_DEITADO, if (tela) 28f else 0f)
        val coluna = 320f
        val colorido = c.modelo == Cartao.Modelo.TOPO_ESCURO
        f.cortar(forma) {
            f.preencher(forma, Pintura(intArrayOf(BRANCO)))
            if (colorido) campo(f, c, Caminho.retangulo(0f, 0f, coluna, A_DEITADO), 0f, 0f, coluna, A_DEITADO)
            else campo(f, c, Caminho.retangulo(coluna - 14f, 0f, 14f, A_DEITADO), coluna, 0f, coluna, A_DEITADO, faixa = true)
            val letras = if (colorido) sobreCampo(c) else tintaEscura(c)
            selo(f, c, coluna / 2, 150f, 90f, colorido)
            escrever(f, c.nome, coluna / 2, 310f, 40f, Letra.FORTE, 280f, letras)
            escrever(f, c.profissao, coluna / 2, 355f, 24f, Letra.MEDIA, 280f, letras)
            contatos(f, c, 360f, 80f, 500f, 58f, 26f)
            qr(f, c.url, 680f, 250f, 180f)
            escrever(f, c.url.removePrefix("https://"), 770f, 470f, 20f, Letra.NEGRITO, 210f, tintaEscura(c))
        }
    }

    /** Fundo do cartão deitado. */
    fun fundoDeitado(f: Folha, c: Cartao, tela: Boolean) {
        val forma = Caminho.retangulo(0f, 0f, L_DEITADO, A_DEITADO, if (tela) 28f else 0f)
        campo(f, c, forma, 0f, 0f, L_DEITADO, A_DEITADO)
        selo(f, c, L_DEITADO / 2, 190f, 110f, true)
        escrever(f, c.nome, L_DEITADO / 2, 400f, 52f, Letra.FORTE, 800f, sobreCampo(c))
    }

    // ---- peças ----

    /**
     * Pinta [forma] com a cor do cartão: lisa, ou o degradê do estilo especial (sobre a trama,
     * quando houver). O degradê corre de (x0,y0) a (x1,y1); o que "sobe" vai do pé ao topo, e a
     * [faixa] usa os passos da faixa.
     */
    private fun campo(f: Folha, c: Cartao, forma: Caminho, x0: Float, y0: Float, x1: Float, y1: Float,
                      faixa: Boolean = false) {
        val e = Especial.de(c.cor) ?: return f.preencher(forma, Pintura(intArrayOf(cor(c))))
        if (e.trama && !faixa) f.preencher(forma, Pintura(intArrayOf(), trama = true))
        val passos = if (faixa) e.faixa else e.campo
        val tinta = { a: Float, b: Float, cc: Float, d: Float ->
            Pintura(passos.map { it.second }.toIntArray(), passos.map { it.first }.toFloatArray(), a, b, cc, d)
        }
        f.preencher(forma, if (e.sobe && !faixa) tinta(x0, y1, x0, y0) else tinta(x0, y0, x1, y1))
    }

    /** O logo num círculo; sem logo, as iniciais. Sobre o campo o círculo é branco. */
    private fun selo(f: Folha, c: Cartao, cx: Float, cy: Float, r: Float, sobreOCampo: Boolean) {
        val circulo = Caminho.circulo(cx, cy, r)
        if (sobreOCampo) f.preencher(circulo, Pintura(intArrayOf(BRANCO)))
        else campo(f, c, circulo, cx - r, cy - r, cx + r, cy + r)
        if (f.logo(cx, cy, r)) return
        val cor = if (sobreOCampo) marca(c) else sobreCampo(c)
        escrever(f, Cartao.iniciais(c.nome), cx, cy + r * 0.36f, r, Letra.FORTE, r * 1.6f, cor)
    }

    /** Os contatos, um por linha: uma marca do tipo e o valor. */
    private fun contatos(f: Folha, c: Cartao, x: Float, y: Float, largura: Float, passo: Float, tamanho: Float) {
        val r = tamanho * 0.75f
        for ((i, k) in c.contatos.withIndex()) {
            val cy = y + i * passo
            f.preencher(Caminho.circulo(x + r, cy, r), Pintura(intArrayOf(marca(c))))
            escrever(f, sigla(k.tipo), x + r, cy + r * 0.4f, r * 1.1f, Letra.FORTE, r * 1.5f, contraste(marca(c)))
            escrever(f, k.valor, x + 2 * r + 14f, cy + tamanho * 0.36f, tamanho, Letra.MEDIA,
                largura - 2 * r - 14f, tintaEscura(c), centro = false)
        }
    }

    private fun sigla(t: Cartao.Tipo) = when (t) {
        Cartao.Tipo.WHATSAPP -> "W"
        Cartao.Tipo.INSTAGRAM -> "I"
        Cartao.Tipo.EMAIL -> "@"
        Cartao.Tipo.TELEFONE -> "T"
        Cartao.Tipo.SITE -> "S"
        Cartao.Tipo.ENDERECO -> "E"
    }

    /** O QR do [texto] num quadrado de [lado], em módulos escuros (cada trecho de linha, uma forma). */
    private fun qr(f: Folha, texto: String, x: Float, y: Float, lado: Float) {
        val m = QrCodigo.gerar(texto)
        val passo = lado / m.size
        val forma = Caminho()
        for (i in m.indices) {
            var j = 0
            while (j < m.size) {
                if (!m[i][j]) { j++; continue }
                val ini = j
                while (j < m.size && m[i][j]) j++
                forma.ir(x + ini * passo, y + i * passo).reta(x + j * passo, y + i * passo)
                    .reta(x + j * passo, y + (i + 1) * passo).reta(x + ini * passo, y + (i + 1) * passo).fechar()
            }
        }
        f.preencher(forma, Pintura(intArrayOf(ESCURO)))
    }

    /**
     * Escreve [s] com a base em [base], centrado em [x] (ou começando em x). O texto longo
     * encolhe até pouco mais da metade do tamanho e, se ainda não couber, é cortado com "…".
     */
    private fun escrever(f: Folha, s: String, x: Float, base: Float, tamanho: Float, letra: Letra,
                         largura: Float, cor: Int, centro: Boolean = true) {
        if (s.isEmpty()) return
        var t = tamanho
        while (f.medir(s, t, letra, 0f) > largura && t > tamanho * 0.55f) t *= 0.94f
        var texto = s
        while (texto.length > 1 && f.medir(texto, t, letra, 0f) > largura) texto = texto.dropLast(2) + "…"
        val w = f.medir(texto, t, letra, 0f)
        f.texto(texto, if (centro) x - w / 2 else x, base, t, letra, 0f, cor)
    }

    // ---- cores ----

    private fun cor(c: Cartao): Int = (0xFF shl 24) or c.cor.substring(1, 7).toInt(16)

    private fun claro(cor: Int): Boolean =
        0.299 * ((cor shr 16) and 0xFF) + 0.587 * ((cor shr 8) and 0xFF) + 0.114 * (cor and 0xFF) > 170

    private fun contraste(cor: Int) = if (claro(cor)) ESCURO else BRANCO

    /** O texto sobre o campo de cor: escuro nos metais e nas cores claras. */
    private fun sobreCampo(c: Cartao): Int =
        Especial.de(c.cor)?.let { if (it.metal) it.tinta else BRANCO } ?: contraste(cor(c))

    /** A cor das marcas e das iniciais sobre o branco. */
    private fun marca(c: Cartao): Int = Especial.de(c.cor)?.media ?: cor(c)

    /** O texto sobre o branco. */
    private fun tintaEscura(c: Cartao): Int = Especial.de(c.cor)?.escura ?: ESCURO
}
