package ee.melvalio.tap.poc

/** "Folha" de desenho 2D: a API de pintura usada pelo CartaoDesenho. */
interface Folha {
    /**
     * Colours throughout are ARGB ints. Only cortar limits drawing to a region, and only for the
     * duration of its block.
     */
    fun preencher(c: Caminho, p: Pintura)
    fun tracar(c: Caminho, espessura: Float, p: Pintura)

    /** Escreve `s` na posição `x`, com linha de base em `base`. */
    fun texto(s: String, x: Float, base: Float, tamanho: Float, letra: Letra, espaco: Float, cor: Int)

    /** Mede a largura do texto na folha. */
    fun medir(s: String, tamanho: Float, letra: Letra, espaco: Float): Float

    /** Recorta pelo caminho `c` tudo que for desenhado em `dentro`. */
    fun cortar(c: Caminho, dentro: () -> Unit)

    /** Desenha o logo num círculo de raio `raio` centrado em (cx, cy); devolve se desenhou. */
    fun logo(cx: Float, cy: Float, raio: Float): Boolean
}
