package ee.melvalio.tap.poc

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

/**
 * Textura de trama tecida: fios nos dois sentidos, com perfil senoidal, gerada pixel a pixel
 * num bitmap ARGB e guardada em cache por tamanho.
 */
object Trama {

    /** Lado base da celula em px. */
    const val LADO = 48.0f

    /** Base (N px) -> N*N pixeis ARGB, em cache por tamanho. */
    private val feitas = HashMap<Int, IntArray>()

    /**
     * Devolve (ou gera e guarda) o bitmap da trama: [n]x[n] pixeis ARGB. Cada pixel e a media
     * de quatro amostras (super-amostragem 2x2) sobre uma grade de 4x4 celulas.
     */
    @Synchronized
    fun pontos(n: Int): IntArray = feitas.getOrPut(n) {
        // Four cells per side match the phase period of 4, so the tile wraps seamlessly; n=48
        // gives 1/12 cell per pixel.
        val passo = 4.0 / n
        IntArray(n * n) { indice ->
            val cx = indice % n
            val cy = indice / n
            val cobre = fio((cx + 0.25) * passo, (cy + 0.25) * passo) +
                fio((cx + 0.75) * passo, (cy + 0.25) * passo) +
                fio((cx + 0.25) * passo, (cy + 0.75) * passo) +
                fio((cx + 0.75) * passo, (cy + 0.75) * passo)
            val cinza = cobre / 4        // brilho medio do fio
            // Channels stay below 256, so no masking is needed: the brightest thread is 86, and 86
            // * 1.06 gives 91.
            val azul = (cinza * 1.06).toInt()
            val verde = (cinza * 1.00).toInt()
            val vermelho = (cinza * 0.96).toInt()
            // alpha opaco; canais com leve tom azulado
            (0xFF shl 24) or (vermelho shl 16) or (verde shl 8) or azul
        }
    }

    /**
     * Brilho do fio da trama no ponto (x,y), em unidades de celula. A fase da celula decide o
     * sentido do fio; o brilho segue um seno ao longo do fio, escurece junto aos bordos e tem
     * uma ondulacao fina transversal.
     */
    private fun fio(x: Double, y: Double): Double {
        val celX = floor(x).toInt()
        val celY = floor(y).toInt()
        // fase da celula: 0 e 1 num sentido, 2 e 3 no outro
        val fase = (celX + celY) % 4
        // x and y are never negative here, so fase is 0..3.
        val horizontal = fase < 2
        // ciclo stays in [0,1), so seno is never negative; the phase offset carries one sine arch
        // across two neighbouring cells.
        val ciclo = (if (horizontal) y - celY + fase else x - celX + fase - 2) / 2.0
        val seno = sin(ciclo * Math.PI)
        val brilho = if (horizontal) 24.0 + 62 * seno * seno else 15.0 + 25 * seno
        val transversal = if (horizontal) x - celX else y - celY       // posicao transversal dentro da celula
        val distBordo = min(transversal, 1 - transversal)              // distancia ao bordo 0~0.5
        // Full brightness from 1/7 cell inwards; 0.55 at the edge.
        val rampa = min(1.0, 7 * distBordo)               // rampa suave junto aos bordos do fio
        val brilhoBordo = 0.55 + 0.45 * rampa
        val rugas = 0.93 + 0.07 * cos(transversal * Math.PI * 10) // ondulacao fina
        return brilho * brilhoBordo * rugas
    }

    /** Lado em px da textura para a [escala] dada: [LADO] vezes a escala, arredondado, no
     *  minimo 8px. */
    fun tamanho(escala: Float): Int = maxOf(8, (LADO * escala + 0.5f).toInt())
}
