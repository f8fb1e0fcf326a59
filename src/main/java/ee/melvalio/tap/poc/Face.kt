/*
 * Lists the drawing surfaces, each with width l, height a and a label, and desenhar sends each one
 * to its CartaoDesenho routine on the given Folha. For standing faces the translate stays on the
 * passed canvas after the call returns.
 */
package ee.melvalio.tap.poc

import android.graphics.Canvas

enum class Face(val l: Float, val a: Float, val descricao: String) {
    TELA(600f, 1008f, "Cartão"),
    FRENTE_DEITADO(900f, 500f, "Frente do cartão deitado"),
    FUNDO_DEITADO(900f, 500f, "Fundo do cartão deitado"),
    FRENTE_PE(600f, 1080f, "Frente do cartão em pé"),
    FUNDO_PE(600f, 1080f, "Fundo do cartão em pé");

    // As faces em pé descem 36 antes de desenhar
    fun desenhar(canvas: Canvas, f: Folha, c: Cartao) = when (this) {
        TELA -> CartaoDesenho.emPe(f, c)
        FRENTE_DEITADO -> CartaoDesenho.deitado(f, c, true)
        FUNDO_DEITADO -> CartaoDesenho.fundoDeitado(f, c, true)
        FRENTE_PE -> { canvas.translate(0f, 36f); CartaoDesenho.emPe(f, c, 0f) }
        FUNDO_PE -> { canvas.translate(0f, 36f); CartaoDesenho.fundoPe(f, c, 0f) }
    }
}
