/*
 * Builds a QR code as a grid of booleans for a string, in byte mode at error-correction level M,
 * for versions 1 to 10 only. gerar picks the smallest version whose capacity fits the UTF-8 bytes
 * and turns them into padded data codewords. It then splits the codewords into blocks, adds
 * Reed–Solomon ECC and interleaves them. Matriz reserves and draws the function patterns before it
 * places the codeword bits, because placement skips every module flagged in funcao. Each of the
 * eight masks is then scored with penalidade, and the lowest-scoring one is applied with its
 * format bits.
 */
package ee.melvalio.tap.poc

import kotlin.math.abs
import kotlin.math.max

/**
 * Gerador de QR code (byte mode, nível M, versões 1-10): Reed–Solomon no GF(256) do QR,
 * intercalação de blocos, colocação em zigue-zague e a escolha da máscara pelo critério de
 * penalidade.
 */
object QrCodigo {

    /**
     * Shifted into the top two bits of the 5-bit format index in desenharFormato.
     */
    private const val NIVEL_M = 0 // bits de formato do nível M
    // Por versão (índice 0 = v1): [ec por bloco, nº blocos G1, dados G1, nº blocos G2, dados G2]
    private val TABELA_M = arrayOf(
        intArrayOf(10, 1, 16, 0, 0), intArrayOf(16, 1, 28, 0, 0), intArrayOf(26, 1, 44, 0, 0),
        intArrayOf(18, 2, 32, 0, 0), intArrayOf(24, 2, 43, 0, 0), intArrayOf(16, 4, 27, 0, 0),
        intArrayOf(18, 4, 31, 0, 0), intArrayOf(22, 2, 38, 2, 39), intArrayOf(22, 3, 36, 2, 37),
        intArrayOf(26, 4, 43, 1, 44)
    )
    // Centros dos padrões de alinhamento por versão (v2+).
    private val ALINHAMENTO = arrayOf(
        intArrayOf(), intArrayOf(6, 18), intArrayOf(6, 22), intArrayOf(6, 26), intArrayOf(6, 30),
        intArrayOf(6, 34), intArrayOf(6, 22, 38), intArrayOf(6, 24, 42), intArrayOf(6, 26, 46),
        intArrayOf(6, 28, 50)
    )

    /** Gera a matriz (true = módulo escuro) de um QR code em byte mode no nível M, para [texto]. */
    fun gerar(texto: String): Array<BooleanArray> {
        val bytes = texto.toByteArray(Charsets.UTF_8)
        // Versions are tried in ascending order, so the first fit is the smallest symbol. Past the
        // version-10 capacity of 213 bytes the call throws.
        val versao = (1..10).firstOrNull { capacidade(it) >= bytes.size }
            ?: throw IllegalArgumentException("texto longo demais para o QR (${bytes.size} bytes)")

        val codigos = intercalar(codigosDeDados(bytes, versao), versao)
        val m = Matriz(versao)
        // Must come before desenharCodigos, which skips every module flagged in funcao, so that
        // data never lands on finders or timing lines.
        m.desenharFuncoes()
        m.desenharCodigos(codigos)

        // Testa as 8 máscaras e fica com a de menor penalidade.
        var menorPena = Int.MAX_VALUE
        var mascara = 0
        for (i in 0 until 8) {
            // Format bits are rewritten for each candidate because they depend on the mask index
            // and count towards the penalty.
            m.aplicarMascara(i); m.desenharFormato(i)
            val pena = m.penalidade()
            if (pena < menorPena) { mascara = i; menorPena = pena }
            m.aplicarMascara(i) // desfaz a máscara (XOR)
        }
        // Ties keep the lowest index, because only a strictly smaller penalty replaces the current
        // choice.
        m.aplicarMascara(mascara); m.desenharFormato(mascara)
        // Copies the modules into a fresh array, so the caller holds no reference into Matriz.
        return Array(m.tamanho) { y -> BooleanArray(m.tamanho) { x -> m.modulos[y][x] } }
    }

    private fun totalDados(v: Int): Int {
        val t = TABELA_M[v - 1]
        // Total data codewords over both groups. For version 8 this is 2*38 + 2*39 = 154.
        return t[1] * t[2] + t[3] * t[4]
    }

    /**
     * Payload bytes left after the 4-bit mode indicator and the count field. Version 1 gives (128
     * - 4 - 8)/8 = 14, and version 10 gives (1728 - 4 - 16)/8 = 213.
     */
    fun capacidade(v: Int): Int = (totalDados(v) * 8 - 4 - bitsContagem(v)) / 8

    private fun codigosDeDados(bytes: ByteArray, v: Int): IntArray {
        val b = ArrayList<Boolean>()
        fun bits(valor: Int, n: Int) { for (i in n - 1 downTo 0) b.add(((valor ushr i) and 1) == 1) }
        bits(0b0100, 4)                    // modo byte
        bits(bytes.size, bitsContagem(v))
        for (octeto in bytes) bits(octeto.toInt() and 0xFF, 8)
        val capacidade = totalDados(v) * 8
        // Writes up to four zero bits as the terminator. When the payload fills the capacity
        // exactly, fewer or none fit.
        bits(0, minOf(4, capacidade - b.size))      // terminador
        while (b.size % 8 != 0) b.add(false)        // completa o byte
        var pad = 0xEC
        // Pad bytes alternate between 0xEC and 0x11, since 0xEC xor 0xFD is 0x11 and 0x11 xor 0xFD
        // is 0xEC.
        while (b.size < capacidade) { bits(pad, 8); pad = pad xor 0xFD } // preenchimento
        val cod = IntArray(b.size / 8)
        for (i in cod.indices) {
            var byteVal = 0
            // Packs eight list entries per codeword, with the first entry as the most significant
            // bit.
            for (k in 0..7) byteVal = (byteVal shl 1) or (if (b[i * 8 + k]) 1 else 0)
            cod[i] = byteVal
        }
        return cod
    }

    /**
     * The character-count field widens to 16 bits from version 10 on.
     */
    private fun bitsContagem(v: Int) = if (v <= 9) 8 else 16

    /** Divide os dados em blocos, calcula o ECC de cada bloco e intercala dados e ECC. */
    private fun intercalar(dados: IntArray, v: Int): IntArray {
        val t = TABELA_M[v - 1]
        val grauEc = t[0]
        var pos = 0
        val blocosDados = ArrayList<IntArray>()
        // Group-1 blocks take the first consecutive slices. Group-2 blocks follow, each one
        // codeword longer.
        for (i in 0 until t[1]) { blocosDados.add(dados.copyOfRange(pos, pos + t[2])); pos += t[2] }
        for (i in 0 until t[3]) { blocosDados.add(dados.copyOfRange(pos, pos + t[4])); pos += t[4] }

        val divisor = rsDivisor(grauEc)
        val blocosEc = blocosDados.map { rsResto(it, divisor) }

        val tamanhoMax = blocosDados.maxOf { it.size }
        val saida = ArrayList<Int>()
        // Reads codeword i of every block in turn. For version 8, index 38 exists only in the two
        // 39-codeword blocks.
        for (i in 0 until tamanhoMax) for (d in blocosDados) if (i < d.size) saida.add(d[i])
        // All ECC blocks have length grauEc, so they interleave without gaps.
        for (i in 0 until grauEc) for (e in blocosEc) saida.add(e[i])
        return saida.toIntArray()
    }

    // ---------------- Reed–Solomon no GF(256) do QR ----------------

    private fun rsDivisor(grau: Int): IntArray {
        val c = IntArray(grau)
        // The divisor is stored without its implicit leading coefficient 1 and starts as the
        // constant polynomial 1.
        c[grau - 1] = 1
        var alfa = 1
        for (i in 0 until grau) {
            var j = 0
            while (j < grau) {
                c[j] = mult(c[j], alfa)
                // Multiplies the polynomial by (x + alfa). Each coefficient is scaled by alfa, and
                // the not-yet-updated next coefficient is added in.
                if (j + 1 < grau) c[j] = c[j] xor c[j + 1]
                j++
            }
            // alfa runs through successive powers of 2 in the field, giving roots 2^0 through
            // 2^(grau-1).
            alfa = mult(alfa, 2)
        }
        return c
    }

    private fun rsResto(dados: IntArray, divisor: IntArray): IntArray {
        val resto = IntArray(divisor.size)
        for (octeto in dados) {
            // Long division as a shift register. The incoming byte xor the leading remainder term
            // is the quotient factor; the remainder then shifts and gains divisor times that
            // factor.
            val fator = octeto xor resto[0]
            System.arraycopy(resto, 1, resto, 0, resto.size - 1)
            resto[resto.size - 1] = 0
            for (i in resto.indices) resto[i] = resto[i] xor mult(divisor[i], fator)
        }
        return resto
    }

    private fun mult(x: Int, y: Int): Int {
        var z = 0
        // Walks the bits of y from the top, doubling z each step (XORing 0x11D when it would pass
        // 8 bits) and adding x where the bit is set. For example, mult(0x80, 2) gives 0x100 xor
        // 0x11D = 0x1D.
        for (i in 7 downTo 0) z = (z shl 1) xor ((z ushr 7) * 0x11D) xor (((y ushr i) and 1) * x)
        return z
    }

    /** Matriz de módulos do QR: elementos de função, bits de dados, máscara e penalidade. */
    private class Matriz(val versao: Int) {
        /**
         * The side grows by 4 per version: 21 for version 1, 57 for version 10.
         */
        val tamanho = versao * 4 + 17
        val modulos = Array(tamanho) { BooleanArray(tamanho) }
        /**
         * Both grids are indexed [y][x]. Modules flagged here are left alone by data placement and
         * masking.
         */
        val funcao = Array(tamanho) { BooleanArray(tamanho) }

        fun f(x: Int, y: Int, escuro: Boolean) {
            modulos[y][x] = escuro
            funcao[y][x] = true
        }

        fun desenharFuncoes() {
            val tam = tamanho
            // Timing lines alternate, starting dark at index 0. The finders drawn next overwrite
            // their crossings.
            for (i in 0 until tam) { f(6, i, i % 2 == 0); f(i, 6, i % 2 == 0) }
            localizador(3, 3); localizador(tam - 4, 3); localizador(3, tam - 4)
            val al = ALINHAMENTO[versao - 1]
            for (i in al.indices) for (j in al.indices) {
                // Skips the three centres that would overlap finders. Version 1 has none, and
                // version 7 with centres 6, 22, 38 draws 6 of 9.
                if (i == 0 && j == 0 || i == 0 && j == al.size - 1 || i == al.size - 1 && j == 0) continue
                alinhamento(al[i], al[j])
            }
            // It also flags the format area in funcao, so the codewords avoid it.
            desenharFormato(0) // placeholder; reescrito após a máscara
            desenharVersao()
        }

        private fun localizador(cx: Int, cy: Int) {
            for (dy in -4..4) for (dx in -4..4) {
                val x = cx + dx; val y = cy + dy
                if (x < 0 || x >= tamanho || y < 0 || y >= tamanho) continue
                val dist = maxOf(abs(dx), abs(dy))
                // Draws a 9x9 area clipped to the symbol. Distances 0, 1 and 3 are dark; distance
                // 2 is the light ring, and distance 4 is the light separator.
                f(x, y, dist != 2 && dist != 4)
            }
        }

        private fun alinhamento(cx: Int, cy: Int) {
            for (dy in -2..2) for (dx in -2..2) {
                val dist = maxOf(abs(dx), abs(dy))
                f(cx + dx, cy + dy, dist != 1)
            }
        }

        fun desenharFormato(mascara: Int) {
            var resto = mascara
            // Computes the 10-bit remainder of mascara shifted left ten places. When bit 9 is set
            // before a shift, XOR with 0x537 clears the new bit 10.
            repeat(10) { resto = (resto shl 1) xor ((resto ushr 9) * 0x537) }
            val idx = (NIVEL_M shl 3) or mascara
            // The 15-bit word is the 5-bit index followed by the 10-bit remainder.
            val bitsFormato = (idx shl 10) or resto
            val marca = bitsFormato xor 0x5412
            fun bit(i: Int) = ((marca ushr i) and 1) == 1
            // duas cópias do formato
            for (i in 0..5) f(8, i, bit(i))
            // The first copy runs down column 8 and along row 8 around the top-left finder,
            // stepping over the timing modules at (8,6) and (6,8).
            f(8, 7, bit(6)); f(8, 8, bit(7)); f(7, 8, bit(8))
            for (i in 9..14) f(14 - i, 8, bit(i))
            // The second copy puts bits 0-7 leftward from the right edge on row 8 and bits 8-14
            // down column 8 to the bottom.
            for (i in 0..7) f(tamanho - 1 - i, 8, bit(i))
            for (i in 8..14) f(8, tamanho - 15 + i, bit(i))
            f(8, tamanho - 8, true) // módulo escuro fixo
        }

        private fun desenharVersao() {
            if (versao < 7) return
            var resto = versao
            // Uses the same remainder scheme with 12 check bits, giving 6 version bits plus 12.
            repeat(12) { resto = (resto shl 1) xor ((resto ushr 11) * 0x1F25) }
            val bits = (versao shl 12) or resto
            for (i in 0..17) {
                val escuro = ((bits ushr i) and 1) == 1
                // Fills a 3-wide, 6-tall block at the top-right and its transpose at the
                // bottom-left. At version 7 (size 45) this covers columns 34 to 36.
                val a = tamanho - 11 + i % 3; val b = i / 3
                f(a, b, escuro); f(b, a, escuro)
            }
        }

        fun desenharCodigos(codigos: IntArray) {
            val totalBits = codigos.size * 8
            var bitIdx = 0
            var direita = true
            var x = tamanho - 1
            // Walks two-column strips from the right edge. Once column 6 is skipped, the strips
            // are 5-4, 3-2 and 1-0, so the loop ends after x = 1.
            while (x >= 1) {
                if (x == 6) x-- // pula a coluna de sincronismo
                for (vert in 0 until tamanho) {
                    val y = if (direita) tamanho - 1 - vert else vert
                    for (dx in 0..1) {
                        val xx = x - dx
                        if (funcao[y][xx]) continue
                        // Once the bits run out, the remaining data modules stay light until
                        // masking.
                        if (bitIdx < totalBits) {
                            // bitIdx/8 picks the codeword, and the most significant bit comes
                            // first.
                            val bit = (codigos[bitIdx ushr 3] ushr (7 - (bitIdx and 7))) and 1
                            modulos[y][xx] = bit == 1
                            bitIdx++
                        }
                    }
                }
                direita = !direita
                x -= 2
            }
        }

        /**
         * Flips only non-function modules, so two calls with the same m restore the grid; gerar
         * relies on this.
         */
        fun aplicarMascara(m: Int) {
            for (y in 0 until tamanho) for (x in 0 until tamanho) {
                if (funcao[y][x]) continue
                val inverte = when (m) {
                    0 -> (x + y) % 2 == 0
                    1 -> y % 2 == 0
                    2 -> x % 3 == 0
                    3 -> (x + y) % 3 == 0
                    4 -> (x / 3 + y / 2) % 2 == 0
                    5 -> ((x * y) % 2 + (x * y) % 3) == 0
                    6 -> (((x * y) % 2 + (x * y) % 3) % 2) == 0
                    else -> (((x + y) % 2 + (x * y) % 3) % 2) == 0
                }
                if (inverte) modulos[y][x] = !modulos[y][x]
            }
        }

        fun penalidade(): Int {
            var pena = 0
            val tam = tamanho
            // sequências da mesma cor em linhas/colunas
            for (a in 0 until 2) for (l in 0 until tam) {
                var corRun = -1; var run = 0
                for (t in 0 until tam) {
                    val escuro = if (a == 0) modulos[l][t] else modulos[t][l]
                    // A run reaching 5 costs 3, and each further module costs 1. Because corRun
                    // starts at -1, a leading light module counts as a light run of 1.
                    if (escuro == (corRun == 1)) { run++; if (run == 5) pena += 3 else if (run > 5) pena++ }
                    else { corRun = if (escuro) 1 else 0; run = 1 }
                }
            }
            // blocos 2x2 da mesma cor
            for (y in 0 until tam - 1) for (x in 0 until tam - 1) {
                val c = modulos[y][x]
                // Each one-coloured 2x2 window costs 3, and overlapping windows count separately.
                if (c == modulos[y][x + 1] && c == modulos[y + 1][x] && c == modulos[y + 1][x + 1]) pena += 3
            }
            // proporção escuro/claro
            val escuros = modulos.sumOf { row -> row.count { it } }
            val total = tam * tam
            // Costs 10 per whole 5% step the dark share lies from half. For 250 of 441 dark
            // modules, (590 + 440)/441 = 2, minus 1, gives 10.
            pena += max(0, (abs(escuros * 20 - total * 10) + total - 1) / total - 1) * 10
            // padrões 1:1:3:1:1 com 4 módulos claros (penalidade 40 cada)
            val p1 = booleanArrayOf(true, false, true, true, true, false, true, false, false, false, false)
            // p1 is a finder-like 1:1:3:1:1 run followed by four light modules, and p2 is its
            // mirror. Every 11-module window of each row and column is checked against both.
            val p2 = booleanArrayOf(false, false, false, false, true, false, true, true, true, false, true)
            for (a in 0 until 2) for (l in 0 until tam) for (t in 0..tam - 11) for (pad in listOf(p1, p2)) {
                var igual = true
                for (k in 0..10) {
                    val escuro = if (a == 0) modulos[l][t + k] else modulos[t + k][l]
                    if (escuro != pad[k]) { igual = false; break }
                }
                if (igual) pena += 40
            }
            return pena
        }
    }
}
