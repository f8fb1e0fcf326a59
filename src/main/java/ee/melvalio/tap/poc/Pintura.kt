package ee.melvalio.tap.poc

/**
 * Como a [Folha] pinta uma forma: a trama tecida, uma cor lisa (`cores[0]`) ou um degradê
 * linear de (x0,y0) a (x1,y1) com as [cores] nas [paradas]. Cores em ARGB.
 */
class Pintura(
    val cores: IntArray,
    val paradas: FloatArray? = null,
    val x0: Float = 0f,
    val y0: Float = 0f,
    val x1: Float = 0f,
    val y1: Float = 0f,
    val trama: Boolean = false,
) {
    /** Uma cor só: pinta liso. */
    val lisa: Boolean get() = cores.size == 1
}
